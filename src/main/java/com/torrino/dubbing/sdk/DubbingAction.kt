/*
 * Engine operations that onActionResult reports a result code for.
 */
package com.torrino.dubbing.sdk

enum class DubbingAction {
    AUTH,
    SET_VOICE,
    PREPARE,
    CHECK_RESOURCES,
    PRO_CALIBRATION
}
