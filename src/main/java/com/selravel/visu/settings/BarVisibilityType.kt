/*
 * Converts bar visibility to a lowercase storage string and back.
 */
package com.selravel.visu.settings

import kotlinx.serialization.Serializable

@Serializable
enum class BarVisibilityType {
    SHOW, HIDDEN, TRANSPARENT;

    fun toStorageString(): String = when(this) {
        SHOW -> "show"
        HIDDEN -> "hidden"
        TRANSPARENT -> "transparent"
    }

    companion object {
        /**
         * "transparent" has no branch of its own and reaches TRANSPARENT through else, as any
         * unknown string does.
         */
        fun fromString(value: String): BarVisibilityType = when(value) {
            "show" -> SHOW
            "hidden" -> HIDDEN
            else -> TRANSPARENT
        }
    }
}
