/*
 * Converts each app type to a fixed storage string and back, so settings can persist the choice as
 * text.
 */
package com.selravel.visu.settings

import kotlinx.serialization.Serializable

@Serializable
enum class AppType {
    VIS_2, LOVELACE, VIS, DEVICES, IQONTROL, HABPANEL, JARVIS, MATERIAL;

    fun toStorageString(): String = when(this) {
        VIS_2 -> "vis-2"
        LOVELACE -> "lovelace"
        DEVICES -> "devices"
        VIS -> "vis"
        IQONTROL -> "iQontrol"
        HABPANEL -> "habpanel"
        JARVIS -> "jarvis"
        MATERIAL -> "material"
    }

    companion object {
        /**
         * Matching is case-sensitive, but both "jarvis" and "Jarvis" give JARVIS. Any unknown
         * string falls back to VIS_2, and every output of toStorageString maps back to its own
         * constant.
         */
        fun fromString(value: String): AppType = when(value) {
            "vis-2" -> VIS_2
            "lovelace" -> LOVELACE
            "devices" -> DEVICES
            "vis" -> VIS
            "iQontrol" -> IQONTROL
            "habpanel" -> HABPANEL
            "jarvis" -> JARVIS
            "Jarvis" -> JARVIS
            "material" -> MATERIAL
            else -> VIS_2
        }
    }
}
