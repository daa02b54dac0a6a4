/*
 * One notification button decoded from the actions JSON; missing fields take the defaults.
 */
package com.selravel.visu.Notifications

import kotlinx.serialization.Serializable

@Serializable
data class NotificationAction(
    var buttonTitle: String = "Action",
    val identifier: String = "default"
)
