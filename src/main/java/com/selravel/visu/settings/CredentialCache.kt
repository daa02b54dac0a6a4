/*
 * Holds a username, a validity flag and a timestamp; defaults are empty, invalid and zero.
 */
package com.selravel.visu.settings

data class CredentialCache(
    val username: String = "",
    val isValid: Boolean = false,
    val timestamp: Long = 0
)
