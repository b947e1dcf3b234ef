/*
 * Result codes that onActionResult passes with an action, covering success, network, license,
 * engine status, resource and voice outcomes.
 */
package com.torrino.dubbing.sdk

enum class DubbingEngineCode {
    SUCCESS,
    UNKNOWN_ERROR,
    NET_REQUEST_ERROR,
    NET_AUTH_ERROR,
    LIC_ERROR,
    ENGINE_STATUS_ERROR,
    RESOURCE_MISSING_FILES,
    VOICE_SETTING,
    VOICE_NOT_SET
}
