/*
 * Holds composable lambdas for two button labels, a title, a field label and a dropdown arrow,
 * each built once in a singleton so callers reuse one instance instead of creating a new lambda on
 * each composition.
 */
package com.selravel.visu.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selravel.visu.R

internal object ComposableSingletonsColorSelector {
    /**
     * The RowScope receiver lets this lambda be passed directly as content of a row-based slot
     * such as a button's.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(id = android.R.string.cancel),
            )
    }

    val saveButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(id = R.string.button_save),
            )
    }

    val statusBarColorTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(id = R.string.status_bar_color),
            )
    }

    val hexColorLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(id = R.string.hex_color),
            )
    }

    val dropDownArrowIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
            )
    }
}
