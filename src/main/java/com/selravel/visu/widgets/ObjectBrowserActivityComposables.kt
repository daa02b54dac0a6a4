/*
 * Supplies a reusable back-arrow composable for the object browser.
 */
package com.selravel.visu.widgets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Null content description leaves the icon unlabelled for accessibility services.
 */
val objectBrowserBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
}
