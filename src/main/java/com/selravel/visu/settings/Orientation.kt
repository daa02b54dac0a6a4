package com.selravel.visu.settings

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name; a null Project.othersOrientation leaves the orientation to the
 * system.
 */
@Serializable
enum class Orientation {
    PORTRAIT, LANDSCAPE, PORTRAIT_UP, PORTRAIT_DOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT
}
