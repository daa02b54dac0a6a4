package com.selravel.visu.settings

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.selravel.visu.MainActivity
import com.selravel.visu.R

/**
 * One launcher shortcut per project, replacing the earlier ones. Each opens MainActivity with the
 * project id in com.selravel.visu.EXTRA_PROJECT_ID, which applyProjectFromIntent switches to.
 */
fun syncProjectShortcuts(context: Context, settings: UserSettings) {
    val shortcuts = settings.projects.keys.map { projectId ->
        ShortcutInfoCompat.Builder(context, "project_$projectId")
            .setShortLabel(projectId)
            .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
            .setIntent(
                Intent(context, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("com.selravel.visu.EXTRA_PROJECT_ID", projectId)
            )
            .build()
    }
    ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
}
