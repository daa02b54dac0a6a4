/*
 * Carries the outcome of startup; the optional fields default to null when not given.
 */
package com.selravel.visu

data class StartupResult(
    val isReady: Boolean,
    val isLicenseValid: Boolean? = null,
    val errorMessage: String? = null,
    val isLocalCommunication: Boolean? = null,
    val showSettings: Boolean? = null
)
