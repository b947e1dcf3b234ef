/*
 * Callback that receives each action's result code with an optional message, plus download
 * progress by percent, file index and file count.
 */
package com.torrino.dubbing.sdk

interface DubbingCallback {

    fun onActionResult(action: DubbingAction, code: DubbingEngineCode, msg: String? = null)

    fun onDownload(percent: Int, index: Int, count: Int)
}
