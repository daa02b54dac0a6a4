/*
 * Holds a login check outcome, a cookie that defaults to empty, and an invalid-login flag.
 */
package com.selravel.visu

data class CheckLoginReturn(
    val valid: Boolean,
    val cookie: String = "",
    val isInvalidLogin: Boolean = false,
)
