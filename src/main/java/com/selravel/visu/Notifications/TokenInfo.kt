/*
 * Bundles both tokens; expiry and type are optional and default to null.
 */
package com.selravel.visu.Notifications

data class TokenInfo(
    val access_token: String,
    val refresh_token: String,
    val expires_in: Int? = null,
    val token_type: String? = null
)
