/*
 * Keeps reusable composable lambdas as fields of one object, so each piece of content is created
 * once and passed by reference into slots. Lambdas with a RowScope receiver fit Row-scoped content
 * slots such as Material3 button content, while plain lambdas fit title or text slots; no state is
 * shared and call order does not matter.
 */
package com.selravel.visu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Stateless composable contents shared by the VPN dialog, the permission buttons and the pro badge.
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons {
    /**
     * Text is looked up in string resources at composition, so it follows the device locale.
     */
    val vpnUseLocalLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.vpn_use_local))
    }
    val vpnUseCloudLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.vpn_use_cloud))
    }
    val vpnDetectedTitle: @Composable (() -> Unit) = {
        Text(stringResource(R.string.vpn_detected_title))
    }
    val vpnDetectedText: @Composable (() -> Unit) = {
        Text(stringResource(R.string.vpn_detected_text))
    }
    /**
     * Unlike the VPN texts, these labels are fixed literals and are not localized.
     */
    val allowLabel: @Composable (RowScope.() -> Unit) = {
        Text("Allow")
    }
    val laterLabel: @Composable (RowScope.() -> Unit) = {
        Text("Later")
    }

    /**
     * Color is fixed white whatever the theme, so contrast depends on the background the caller
     * draws behind it; typography comes from the current MaterialTheme.
     */
    @Suppress("ktlint:standard:max-line-length")
    val proBadge: @Composable (() -> Unit) = {
        Text(
            text = ".pro",
            modifier =
                Modifier.padding(
                    horizontal = 6.dp,
                    vertical = 0.dp,
                ),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
