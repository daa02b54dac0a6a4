/*
 * Holds one project's local, cloud, app and display settings as a single serializable value with a
 * default for every setting, and the two helpers below read its cloud fields to choose a base URL
 * and judge whether cloud access is complete. Both helpers branch only on whether cloudType is
 * CUSTOM, so any other cloud type uses the PRO rules.
 */
package com.selravel.visu.settings

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding can omit any field and Project() builds a usable
 * value. For example, Project() has type PRO with blank credentials, so isCloudConfigured is
 * false, and its effective URL is PRO_BASE_URL. Only the status bar color and orientation may be
 * null.
 */
@Serializable
data class Project(
    val localUsername: String = "",
    val localPassword: String = "",
    val localUrl: String = "",

    val cloudUsername: String = "",
    val cloudPassword: String = "",
    val cloudWlanSsids: String = "",
    val cloudType: CloudType = CloudType.PRO,
    val cloudUrl: String = "",

    val appType: AppType = AppType.VIS_2,
    val appProjectName: String = "main",
    val appPostfix: String = "",

    val othersZoomAllowed: Boolean = true,
    val othersScrollAllowed: Boolean = true,
    val othersStatusBarActive: BarVisibilityType = BarVisibilityType.SHOW,
    val othersStatusBarColor: String? = null,
    val othersNavBarActive: BarVisibilityType = BarVisibilityType.SHOW,
    val othersOrientation: Orientation? = null,
    val othersDeviceName: String = "unknown",
    val othersReloadOrientation: Boolean = true,
    val othersInitialScale: Float = 1f,
    val othersInitialScaleLandscape: Float = 1f,
    val othersShowProLogo: Boolean = true,
    val othersInstanceId: String = "5f.e5718",
    val othersReloadIfGetActive: Boolean = false,
    val othersKeepAwake: Boolean = false,
    val othersForceFullscreen: Boolean = false,
    val othersAutoZoom: Boolean = true,
    val othersBatteryActive: Boolean = false,
    val othersStatusBarLightContent: Boolean = false,
    val othersLocationActive: Boolean = false,
    val othersSyncBrightness: Boolean = false,
    val othersDeviceNameActive: Boolean = false,
    val othersDimAfterSec: Int = 0,
    val othersDimToLevel: Int = 100,
    val othersStartPageAfterSec: Int = 0,
    val othersVpnDetection: Boolean = false,
    val othersVpnAutoConfirm: Boolean = false,
    val othersTwoFingerReload: Boolean = true,
    val othersAllowSelfSignedCerts: Boolean = false,
)

/**
 * Base URL of the cloud: the custom URL as entered for CUSTOM, the PRO service otherwise.
 */
fun effectiveCloudUrl(project: Project): String =
    if (project.cloudType == CloudType.CUSTOM) project.cloudUrl else com.selravel.visu.Constants.PRO_BASE_URL

/**
 * PRO needs its credentials; CUSTOM needs its URL.
 */
val Project.isCloudConfigured: Boolean
    get() = if (cloudType == CloudType.CUSTOM) cloudUrl.isNotBlank()
            else cloudUsername.isNotBlank() && cloudPassword.isNotBlank()
