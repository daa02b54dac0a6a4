/*
 * Two screen states, MAIN and SETUP_CODE, which, unlike the serializable settings enums, are not
 * serializable.
 */
package com.selravel.visu.settings

enum class MatterScreen {
    MAIN, SETUP_CODE
}
