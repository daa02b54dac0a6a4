/*
 * Two serializable options with no string conversion of their own.
 */
package com.selravel.visu.settings

import kotlinx.serialization.Serializable

@Serializable
enum class CloudType {
    PRO, CUSTOM
}
