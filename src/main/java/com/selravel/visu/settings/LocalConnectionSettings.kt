/*
 * Groups a local URL, an auth flag and cloud credentials, defaulting to empty or false.
 */
package com.selravel.visu.settings

data class LocalConnectionSettings(
    val localAuthRequired: Boolean = false,
    val localUrl: String = "",
    val cloudUsername: String = "",
    val cloudPassword: String = ""
)
