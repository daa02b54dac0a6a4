/*
 * Provides text slots for a widget confirmation's title, OK and cancel labels, each resolved from
 * string resources during composition.
 */
package com.selravel.visu.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selravel.visu.R

val widgetConfirmTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.widget_confirm_title))
}

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons.
 */
val widgetConfirmOkText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ok))
}

val widgetConfirmCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_cancel))
}
