/*
 * Holds the user's settings as one kotlinx-serializable data class, whose defaults give a single
 * project stored under the key "default".
 */
package com.selravel.visu.settings

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so an unset value stays distinct from false or zero, and
 * selectedProject defaults to the same "default" key that the projects map holds.
 */
@Serializable
data class UserSettings(
    var projects: Map<String, Project> = mapOf(
        "default" to Project(
            localUrl = "192.168.1.10:8082"
        )
    ),
    val darkMode: Boolean? = null,
    val locale: Languages? = null,
    val selectedProject: String = "default",
    val isValid: Boolean = false,
    val cookie: String = "",
    val protectSettings: Boolean = false,
    val protectStartup: Boolean = false,
    val suppressOpenSettingsInfo: Boolean? = null,
    val settingsTab: Int? = null,
    val deviceName: String = "",
    )
