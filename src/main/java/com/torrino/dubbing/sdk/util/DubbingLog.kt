/*
 * Sends SDK log messages to logcat under one tag and, once init has started a LogThread, also
 * forwards them to that thread. The flags debug and transformDebug separately gate general and
 * format-conversion messages, and both start false, so nothing is logged until debug() turns them
 * on.
 */
package com.torrino.dubbing.sdk.util

import android.util.Log
import com.torrino.dubbing.sdk.DubbingAction
import com.torrino.dubbing.sdk.LogThread

internal object DubbingLog {

    private const val TAG = "DubbingEngine"

    internal fun d(msg: String, action: DubbingAction? = null) {
        if (debug) {
            Log.d(TAG, msg)
            logThread?.sendD(msg, action)
        }
    }

    internal fun e(msg: String, action: DubbingAction? = null) {
        if (debug) {
            Log.e(TAG, msg)
            logThread?.sendE(msg, action)
        }
    }

    internal fun transformD(msg: String) {
        if (transformDebug) {
            Log.d(TAG, msg)
            logThread?.sendTransformD(msg)
        }
    }

    internal fun transformE(msg: String) {
        if (transformDebug) {
            Log.e(TAG, msg)
            logThread?.sendTransformE(msg)
        }
    }

    fun debug(debug: Boolean, transformDebug: Boolean) {
        DubbingLog.debug = debug
        DubbingLog.transformDebug = transformDebug
    }

    private var logThread : LogThread? = null


    /**
     * Every reachable branch starts a fresh LogThread for resourcesPath, calling exit on a
     * still-alive one first.
     */
    internal fun init(resourcesPath: String) {
        logThread.let{
            val t = if(it == null || !it.isAlive()) {
                LogThread(resourcesPath).apply { start() }
            } else if(it.isAlive()){
                it.exit()
                LogThread(resourcesPath).apply { start() }
            }else{
                it
            }
            logThread = t
        }


    }

    /**
     * Stops the thread but keeps the reference; releaseObj clears it, after which messages go to
     * logcat only.
     */
    internal fun release() {
        logThread?.exit()
    }

    internal fun releaseObj() {
        logThread = null
    }

    internal var transformDebug = false

    internal var debug = false
}
