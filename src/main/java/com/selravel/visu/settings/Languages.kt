/*
 * Converts languages to two-letter storage codes and back.
 */
package com.selravel.visu.settings

import kotlinx.serialization.Serializable

@Serializable
enum class Languages {
    EN, DE, RU;

    fun toStorageString(): String = when(this) {
        EN -> "en"
        DE -> "de"
        RU -> "ru"
    }

    companion object {
        /**
         * Any unrecognised code, such as "fr", falls back to EN.
         */
        fun fromString(value: String): Languages = when(value) {
            "en" -> EN
            "de" -> DE
            "ru" -> RU
            else -> EN
        }
    }
}
