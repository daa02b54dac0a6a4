/*
 * Builds minus and plus icons for a number stepper as composable lambdas; the public DecrementIcon
 * and IncrementIcon functions invoke the first pair directly.
 */
package com.selravel.visu.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Content descriptions are fixed English strings rather than resources, so accessibility services
 * read them untranslated.
 */
private val decreaseIcon: @Composable () -> Unit       = { Icon(Icons.Default.Remove, "Decrease") }
private val increaseIcon: @Composable () -> Unit       = { Icon(Icons.Default.Add,    "Increase") }
private val decreaseIconAlt: @Composable () -> Unit    = { Icon(Icons.Default.Remove, "Decrease") }
private val increaseIconAlt: @Composable () -> Unit    = { Icon(Icons.Default.Add,    "Increase") }

@Composable
fun DecrementIcon() = decreaseIcon()

@Composable
fun IncrementIcon() = increaseIcon()
