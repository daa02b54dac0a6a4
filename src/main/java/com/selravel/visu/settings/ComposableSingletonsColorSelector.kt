package com.selravel.visu.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.selravel.visu.R

/**
 * Each property holds one composable lambda built once and shared, so callers reuse it instead of
 * creating a new one per composition.
 */
internal object ComposableSingletonsColorSelector {
    /**
     * The key identifies this group to the Compose runtime and must stay unique here; tracked =
     * false because the block reads no changing state.
     */
    val lambda_806636819: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 806636819,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text( // line 178
                text = stringResource(id = android.R.string.cancel),
            )
        },
    ) as @Composable RowScope.() -> Unit

    val lambda_100040213: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 100040213,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text( // line 167
                text = stringResource(id = R.string.button_save),
            )
        },
    ) as @Composable RowScope.() -> Unit

    val lambda_1111649063: @Composable () -> Unit = composableLambdaInstance(
        key = 1111649063,
        tracked = false,
        block = @Composable {
            Text( // line 75
                text = stringResource(id = R.string.status_bar_color),
            )
        },
    ) as @Composable () -> Unit

    /**
     * Backticks are required because the name contains the minus sign of the negative key.
     */
    val `lambda_-1951679533`: @Composable () -> Unit = composableLambdaInstance(
        key = -1951679533,
        tracked = false,
        block = @Composable {
            Text( // line 96
                text = stringResource(id = R.string.hex_color),
            )
        },
    ) as @Composable () -> Unit

    val lambda_825555285: @Composable () -> Unit = composableLambdaInstance(
        key = 825555285,
        tracked = false,
        block = @Composable {
            // A null description marks the arrow as decorative, so accessibility services skip it.
            Icon( // line 236
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
            )
        },
    ) as @Composable () -> Unit
}
