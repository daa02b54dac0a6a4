package com.selravel.visu.widgets

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class ObjectInfo(
    @SerialName("")
    val _id:    String      = "",
    val type:   String      = "",
    val common: JsonElement? = null,
) {
    /**
     * Returns a human-readable display name for this object.
     * Checks common.name in this priority order:
     *   1. name[locale]   — locale-specific (e.g. "de", "en")
     *   2. name[""]       — only when name[locale] is absent
     *   3. id-based fallback (see idBasedFallback)
     */
    fun displayName(locale: String = ""): String {
        val common = this.common as? JsonObject
            ?: return idBasedFallback()
        val nameEl = common["name"] ?: return idBasedFallback()
        return when (nameEl) {
            is JsonPrimitive -> nameEl.contentOrNull?.takeIf { it.isNotBlank() } ?: idBasedFallback()
            is JsonObject -> {
                val text = (nameEl[locale] ?: nameEl[""])?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                text ?: idBasedFallback()
            }
            else -> idBasedFallback()
        }
    }

    /**
     * Fallback display name when common.name is absent.
     * If the id contains exactly one dot (e.g. "0_userdata.0"), the full id is returned.
     * Otherwise it falls back to the last segment (e.g. "Desk" for
     * "alias.0.Sensors.LivingRoom.Desk").
     */
    private fun idBasedFallback(): String {
        val dotCount = _id.count { it == '.' }
        return if (dotCount == 1) _id else lastSegment()
    }

    fun lastSegment(): String = _id.substringAfterLast('.', _id)

    fun commonType(): String? =
        (common as? JsonObject)?.get("type")?.jsonPrimitive?.contentOrNull

    fun commonRole(): String? =
        (common as? JsonObject)?.get("role")?.jsonPrimitive?.contentOrNull

    fun commonMin(): Double? =
        (common as? JsonObject)?.get("min")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()

    fun commonMax(): Double? =
        (common as? JsonObject)?.get("max")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()

    /** Whether the object is writable. Defaults to true when absent. */
    fun commonWrite(): Boolean =
        (common as? JsonObject)?.get("write")?.jsonPrimitive?.contentOrNull
            ?.equals("true", ignoreCase = true) ?: true

    /** Unit string from common.unit (e.g. "°C", "%"). Empty string if absent. */
    fun commonUnit(): String =
        (common as? JsonObject)?.get("unit")?.jsonPrimitive?.contentOrNull ?: ""

    /** Icon from common.icon, or null if absent. */
    fun commonIcon(): String? =
        (common as? JsonObject)?.get("icon")?.jsonPrimitive?.contentOrNull

    /** States list parsed from common.states. Handles both object and encoded-string formats. */
    fun commonStates(): List<StateOption> {
        val statesEl = (common as? JsonObject)?.get("states") ?: return emptyList()
        return when (statesEl) {
            is JsonObject -> statesEl.entries.map { (k, v) ->
                StateOption(k, (v as? JsonPrimitive)?.contentOrNull ?: k)
            }
            is JsonPrimitive -> {
                val text = statesEl.contentOrNull ?: return emptyList()
                text.split(*charArrayOf()).mapNotNull { part ->
                    val kv = part.split(*charArrayOf())
                    if (kv.size == 2) StateOption(kv[0].trim(), kv[1].trim()) else null
                }
            }
            else -> emptyList()
        }
    }
}
