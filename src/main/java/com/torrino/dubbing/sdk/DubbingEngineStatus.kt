/*
 * Possible engine states, including checking, preparing, prepared, started, stopped, calibrating,
 * released and error.
 */
package com.torrino.dubbing.sdk

enum class DubbingEngineStatus {
    IDLE,
    CHECKING,
    PREPARING,
    PREPARED,
    STARTED,
    STOPPED,
    RELEASED,
    ERROR,
    CALIBRATING
}
