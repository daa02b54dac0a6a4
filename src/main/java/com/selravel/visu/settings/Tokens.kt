package com.selravel.visu.settings

/**
 * Access and refresh token of the push relay, kept in tokensStore by SettingsManager.
 */
data class Tokens(
    val accessToken: String,
    val refreshToken: String
)
