package com.selravel.visu.Notifications

// Datenklasse für die Notification-spezifischen Daten
data class NotificationSettings(
    val username: String? = null,
    val password: String? = null
)
