/*
 * Holds a license check outcome: validity, optional error text and an optional validTill value.
 */
package com.selravel.visu

data class CheckLicenseResult(
    val valid: Boolean,
    val error: String? = null,
    val validTill: Long?,
)
