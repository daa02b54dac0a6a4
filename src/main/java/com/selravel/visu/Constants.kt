/*
 * Holds app-wide constants: task identifiers, preference keys, a minimum radius, the sync
 * interval, default coordinates, a service URL and a group id.
 */
package com.selravel.visu

object Constants {
    const val BACKGROUND_TASK_IDENTIFIER    = "background-task"
    const val BACKGROUND_GEOFENCE_TASK      = "background-geofence"
    const val SHARED_PREFERENCE_TOKEN_KEY   = "access_token"
    const val SHARED_PREFERENCE_INSTANCE_KEY = "matter_instance"
    const val MIN_RADIUS = 100.0
    /**
     * 5 * 60 * 1000 = 300,000 ms, which is five minutes, held as a Long.
     */
    const val DATA_SYNC_INTERVAL_MS = 5 * 60 * 1000L
    const val DEFAULT_LATITUDE              = 51.17214985952695
    const val DEFAULT_LONGITUDE             = 7.085272723369008
    const val PRO_BASE_URL = "https://cloud-service.example"
    const val APP_GROUP_ID = "group.selravel.data"
}
