package com.selravel.visu.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.selravel.visu.R

// Helpers for the settings tab: permission checks, the checkbox state accessors,
// and the button and location-result handlers.
private fun Context.hasFineLocation() =
    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

// Background location needs no separate grant before Android 10 (API 29).
private fun Context.hasBackgroundLocation() =
    Build.VERSION.SDK_INT < 29 ||
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Plain alias for value, so the handlers read as checkbox updates.
 */
private var MutableState<Boolean>.isChecked: Boolean
    get() = value
    set(v) {
        value = v
    }

@Composable
private fun ClosePermissionButton(checked: MutableState<Boolean>) {
    val onCloseButtonClick =
        remember {
            {
                checked.isChecked = false
            }
        }
    TextButton(onClick = onCloseButtonClick) {
        Text(text = stringResource(id = R.string.close).uppercase())
    }
}

@Composable
private fun GrantButton(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    checked: MutableState<Boolean>,
) {
    val onPermissionGrantButtonClick =
        remember(context, permissionLauncher) {
            {
                // Cleared first, so below Android 10, where neither branch runs, the click still
                // resets checked.
                checked.isChecked = false
                // From Android 11 background location can only be granted in the app's system settings.
                if (Build.VERSION.SDK_INT >= 30) {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                } else if (Build.VERSION.SDK_INT >= 29) {
                    permissionLauncher.launch(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }
        }
    TextButton(onClick = onPermissionGrantButtonClick) {
        Text(
            text =
                stringResource(
                    id = R.string.settings_location_rationale_positive_action,
                ).uppercase(),
        )
    }
}

/**
 * Handles a location permission result. On failure the option is unchecked, with fine location it
 * is checked, and otherwise fine location is requested.
 */
private fun onLocationResult(
    isChecked: (Boolean) -> Unit,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    checked: MutableState<Boolean>,
    success: Boolean,
) {
    if (!success) {
        isChecked(false)
    } else if (context.hasFineLocation()) {
        isChecked(true)
        // The option stays checked even when background location is missing. Only checked is
        // raised then, and the close and grant buttons set it back to false.
        if (!context.hasBackgroundLocation()) {
            checked.isChecked = true
        }
    } else {
        // A successful result without fine location asks for that permission again.
        permissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
