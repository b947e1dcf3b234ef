/*
 * Collects log entries from any thread in a concurrent queue and writes them to files on its own
 * looper thread. Each send method wraps the message in a LogData and posts ACTION_WRITE_LOG. The
 * handler then drains the queue in writeLog, formats each line and routes it to the main or
 * transform file according to the entry flag and the DubbingLog switches. A file rolls over to a
 * new counted name once it passes 5 MB. Calling exit() from another thread posts ACTION_EXIT, and
 * on the worker thread it quits the looper, after which run drains leftovers, closes both streams
 * and calls DubbingLog.releaseObj.
 */
package com.torrino.dubbing.sdk

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.torrino.dubbing.sdk.util.DubbingLog
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 日志线程
 */
class LogThread(resourcesPath: String) : Thread() {
    companion object {
        private const val ACTION_WRITE_LOG = 1000 // 向日志线程发消息，写入日志文件
        private const val ACTION_EXIT = 999 // 退出线程

        private const val LOG_LEVEL_D = 0 // debug日志
        private const val LOG_LEVEL_E = 1 // error日志

        private const val LOG_DIR_NAME = "log" // 日志目录

        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes, checked only after a whole drain, so a file can
         * exceed it by the last batch.
         */
        private const val LOG_FILE_MAX = 1024 * 1024 * 5  // 日志文件大小最大值 5M
    }

    /**
     * Filled by any caller thread and drained only on the worker thread, so senders never block.
     */
    private val logQueue = ConcurrentLinkedQueue<LogData>()

    private val logDir: File // 日志目录
    /**
     * Captured once, so every rolled-over file shares this prefix and differs only by its counter
     * suffix.
     */
    private val createTime: Long // 当前日志创建的时间
    private var logCount = 0 // 记录本次调用SDK产生日志文件的数量
    private var logFile: File? = null // 当前日志文件
    private var fot: FileOutputStream? = null // 用于写入日志文件

    private var logTransformCount = 0 // 记录本次调用SDK产生Transform日志文件的数量
    private var logTransformFile: File? = null // 当前Transform日志文件
    private var fotTransform: FileOutputStream? = null  // 用于写入Transform日志文件

    /**
     * Volatile because run assigns it on the worker thread while exit and the send methods read it
     * from other threads.
     */
    @Volatile
    private var workerHandler: WorkerThreadHandler? = null // 日志线程Handler

    private var mReady = false

    @SuppressLint("SimpleDateFormat")
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    init {
        this.logDir = File(resourcesPath, LOG_DIR_NAME)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        createTime = System.currentTimeMillis()

        // Only builds File objects; streams are opened lazily in writeLog, and nothing is set when
        // the debug switches are off.
        createLogFile()
        createTransformLogFile()
    }

    private fun createLogFile() {
        if (DubbingLog.debug) {
            // Count 0 gives Dubbing_Android_<createTime>.log; after one rollover, count 1 gives
            // Dubbing_Android_<createTime>_1.log.
            logFile = if (logCount == 0) {
                File(logDir, "Dubbing_Android_${createTime}.log")
            } else {
                File(logDir, "Dubbing_Android_${createTime}_${logCount}.log")
            }
        }
    }

    private fun createTransformLogFile() {
        if (DubbingLog.transformDebug) {
            logTransformFile = if (logTransformCount == 0) {
                File(logDir, "Dubbing_Android_${createTime}.transform.log")
            } else {
                File(logDir, "Dubbing_Android_${createTime}_${logTransformCount}.transform.log")
            }
        }
    }

    private fun clear() {
        // 清空Msg
        workerHandler?.removeCallbacksAndMessages(null)
    }

    // 打印日志
    internal fun sendD(msg: String, action: DubbingAction?) {
        val data = LogData(LOG_LEVEL_D, action?.name, msg, false, System.currentTimeMillis())
        logQueue.add(data)
        // While the handler is still null the entry just waits in the queue and is written by the
        // next drain.
        workerHandler?.sendEmptyMessage(ACTION_WRITE_LOG)
    }

    // 打印错误日志
    internal fun sendE(msg: String, action: DubbingAction?) {
        val data = LogData(LOG_LEVEL_E, action?.name, msg, false, System.currentTimeMillis())
        logQueue.add(data)
        workerHandler?.sendEmptyMessage(ACTION_WRITE_LOG)
    }

    // 打印Transform日志
    internal fun sendTransformD(msg: String) {
        val data = LogData(LOG_LEVEL_D, null, msg, true, System.currentTimeMillis())
        logQueue.add(data)
        workerHandler?.sendEmptyMessage(ACTION_WRITE_LOG)
    }

    // 打印Transform错误日志
    internal fun sendTransformE(msg: String) {
        val data = LogData(LOG_LEVEL_E, null, msg, true, System.currentTimeMillis())
        logQueue.add(data)
        workerHandler?.sendEmptyMessage(ACTION_WRITE_LOG)
    }

    override fun run() {
        DubbingLog.d("LogThread start. Thread: ${currentThread().id}.")
        Looper.prepare()
        // Bound to this thread's looper, so every writeLog call runs serially here and the streams
        // need no locking.
        workerHandler = WorkerThreadHandler(this, Looper.myLooper()!!)
        // The posted task runs only once the loop dispatches, so mReady turns true when messages
        // are really being handled.
        workerHandler?.post {
            mReady = true
        }
        Looper.loop()
        DubbingLog.d("LogThread end. Thread: ${currentThread().id}.")
        // Reached after the looper quits; this last drain writes entries queued after the pending
        // messages were cleared.
        writeLog()
        fot?.apply {
            flush()
            close()
        }
        fot = null
        fotTransform?.apply {
            flush()
            close()
        }
        fotTransform = null
        DubbingLog.releaseObj()
    }

    // 退出线程
    fun exit() {
        if (currentThread() != this) {
            DubbingLog.d("LogThread exit thread asynchronously.")
            // 如果不是本线程，清空Msg，然后发消息给本线程退出
            // A thread still starting is waited for until its handler exists, so the request is not lost.
            while (workerHandler == null && isAlive) {
                sleep(1)
            }
            // Drops pending write messages; their entries survive in logQueue for the final drain
            // in run.
            clear()
            // handleMessage routes this back into exit on the worker thread, taking the else
            // branch.
            workerHandler?.sendEmptyMessage(ACTION_EXIT)
        } else {
            DubbingLog.d("LogThread exit start.")
            // 本线程是唯一能接触到Msg的，清空Msg
            workerHandler?.apply {
                removeCallbacksAndMessages(null)
                // Makes Looper.loop in run return so the final flush and close can proceed.
                Looper.myLooper()?.quit()
                // Nulls the handler's thread reference so any message still dispatched is ignored.
                release()
                mReady = false
                workerHandler = null
            }
            DubbingLog.d("LogThread exit end.")
        }
    }

    private inner class WorkerThreadHandler(private var mWorkerThread: LogThread?, looper: Looper) :
        Handler(looper) {

        fun release() {
            mWorkerThread = null
        }

        override fun handleMessage(msg: Message) {
            // After release, incoming messages are only noted and dropped.
            if (mWorkerThread == null) {
                DubbingLog.transformD("Log handler is already released! Thread: ${currentThread().id}.")
                return
            }
            when (msg.what) {
                ACTION_EXIT -> mWorkerThread?.exit()
                ACTION_WRITE_LOG -> {
                    writeLog()
                }
            }
        }
    }

    private fun writeLog() {
        // Opened on first drain; FileOutputStream(File) truncates, which is harmless because each
        // rollover uses a fresh name.
        if (fot == null && DubbingLog.debug) {
            fot = FileOutputStream(logFile)
        }
        if (fotTransform == null && DubbingLog.transformDebug) {
            fotTransform = FileOutputStream(logTransformFile)
        }
        while (!logQueue.isEmpty()) {
            val data = logQueue.poll() ?: continue
            // Produces lines like "<time> [ERROR] [MODULE] text\n"; the module part is omitted
            // when null or empty, as for transform entries.
            var writeContent = sdf.format(data.time) + " "
            writeContent += (if (data.level == LOG_LEVEL_E) "[ERROR]" else "[DEBUG]") + " "
            val module = data.module
            writeContent += if (module.isNullOrEmpty()) "" else "[${module}] "
            writeContent += data.msg + "\n"
            val contentBuffer = writeContent.toByteArray()
            // Entries whose switch is off are still polled, so they are discarded rather than
            // kept.
            if (data.transform) {
                if (DubbingLog.transformDebug) {
                    fotTransform?.write(contentBuffer)
                }
            } else {
                if (DubbingLog.debug) {
                    fot?.write(contentBuffer)
                }
            }
        }
        // Reads the size on disk, or 0 without a file; when it is over the limit the stream closes
        // and the next drain opens the newly named file.
        if ((logFile?.length() ?: 0) > LOG_FILE_MAX) {
            fot?.apply {
                flush()
                close()
            }
            fot = null
            logCount++
            createLogFile()
        }
        if ((logTransformFile?.length() ?: 0) > LOG_FILE_MAX) {
            fotTransform?.apply {
                flush()
                close()
            }
            fotTransform = null
            logTransformCount++
            createTransformLogFile()
        }
    }

    /**
     * One queued entry; time is epoch milliseconds formatted when written, not when sent.
     */
    data class LogData(
        val level: Int,
        val module: String?,
        val msg: String,
        val transform: Boolean,
        val time: Long
    )
}
