/*
 * Pairs an IP address with its subnet, both kept as plain strings.
 */
package com.selravel.visu.settings

data class IpAddress(
    val ip: String,
    val subnet: String
)
