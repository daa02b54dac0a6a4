package com.selravel.visu.widgets

import kotlinx.serialization.Serializable

/**
 * Description:
 * Trigger mode used by confirmation widgets.
 *
 * Arguments:
 * - Enum type only, no constructor arguments.
 */
@Serializable
enum class ConfirmationTrigger { BY_TRUE, BY_FALSE, BOTH }
