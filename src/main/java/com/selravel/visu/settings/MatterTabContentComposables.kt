/*
 * Keeps the Matter tab's button labels and prompts as private composable lambdas, each reading a
 * string resource when it composes, so the text follows the current locale. The RowScope receiver
 * gives a lambda the shape of a Material 3 button content slot, while the receiverless ones fit
 * slots such as a title or placeholder.
 */
package com.selravel.visu.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selravel.visu.R

private val matterAddDeviceTextButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.matter_add_device)) }
private val cancelTextButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.button_cancel)) }
private val selectInstanceText: @Composable () -> Unit = { Text(stringResource(R.string.matter_select_instance)) }

private val okTextButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }
private val addDeviceTextButtonAlt: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.matter_add_device)) }
private val cancelTextButtonAlt: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.button_cancel)) }
private val selectInstanceTextAlt: @Composable () -> Unit = { Text(stringResource(R.string.matter_select_instance)) }
/**
 * The arrow is a fixed prefix joined before the localized cancel text, so translators never see or
 * change it.
 */
private val backCancelTextButton: @Composable RowScope.() -> Unit = { Text("← " + stringResource(R.string.button_cancel)) }
private val setupCodePlaceholderText: @Composable () -> Unit = { Text(stringResource(R.string.matter_setup_code_placeholder)) }
private val addDeviceButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.matter_add_device)) }
