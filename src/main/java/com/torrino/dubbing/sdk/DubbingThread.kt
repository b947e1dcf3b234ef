/*
 * Runs a dedicated looper thread that turns caller audio into transformed audio through
 * SpeechTranscriberRequest. The same thread also handles file calibration, periodic heartbeats and
 * shutdown. Callers push raw bytes with sendOriginalData, which queues copies in originalQueue and
 * posts one fixed-size chunk to the handler once targetBytes have gathered. The looper thread
 * converts the chunk, passes it to transfer and stores the output in transformQueue, from which
 * getTransformData pulls chunks of any requested length. The thread must be started and report
 * isReady before data or calibration is accepted, and exit tears down the engine and looper on the
 * looper thread itself.
 */
package com.torrino.dubbing.sdk

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.torrino.dubbing.sdk.util.AuthUtil
import com.torrino.dubbing.sdk.util.DubbingLog
import com.torrino.dubbing.sdk.util.PcmUtil
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * targetBytes is the size of every chunk posted for transformation. channelCount and format
 * describe the caller's audio, which is converted to 16-bit mono before transfer and back
 * afterwards.
 */
internal class DubbingThread(
    private var targetBytes: Int,
    private val channelCount: Int,
    private val sampleRate: Int,
    private val format: AudioSampleFormat
) : Thread() {

    /**
     * Dispatches messages on the looper thread. Holding the worker in a nullable field lets
     * release() turn any message delivered afterwards into a logged no-op.
     */
    private inner class WorkerThreadHandler(
        private var mWorkerThread: DubbingThread?,
        looper: Looper,
    ) : Handler(looper) {

        fun release() {
            mWorkerThread = null
        }

        override fun handleMessage(msg: Message) {
            if (mWorkerThread == null) {
                DubbingLog.transformD("Dubbing handler is already released! Thread: ${currentThread().id}.")
                return
            }
            val workerThread = mWorkerThread!!
            when (msg.what) {
                // 配音处理
                ACTION_ORIGIN_DATA -> {
                    // The counter is lowered as soon as a chunk is taken, so it counts chunks
                    // still pending; sendTransformMessage reads it to decide when to drop the
                    // backlog.
                    workerThread.messageQueueSize.decrementAndGet()
                    val originalData = msg.obj as? ByteArray
                    DubbingLog.transformD("------------------------")
                    DubbingLog.transformD("Transforming audio data. Size: ${originalData?.size ?: 0}. Message queue size: ${workerThread.messageQueueSize}.")
                    if (originalData != null) {
                        workerThread.doTransform(originalData)
                    }
                }
                // 配音校准
                ACTION_PRO_CALIBRATION -> {
                    // An empty or non-string path fails at once with RESOURCE_MISSING_FILES, and
                    // onProCalibrationStart is never called.
                    val path = msg.obj as? String
                    if (path.isNullOrEmpty()) {
                        workerThread.threadCallback?.onProCalibrationFail("Pcm file not found.", DubbingEngineCode.RESOURCE_MISSING_FILES)
                    } else {
                        workerThread.threadCallback?.onProCalibrationStart()
                        // 校准前先重置
                        SpeechTranscriberRequest.mInstance.reset()
                        SpeechTranscriberRequest.mInstance.startProCalibration()
                        // A file that can't be opened or read fails the calibration; the stream is
                        // closed either way.
                        val fileRead = try {
                            // Reads are sized to 16 ten-millisecond frames: for example, 16000 Hz,
                            // one channel and 2 bytes per sample give 160 * 16 * 1 * 2 = 5120
                            // bytes. Each block goes through doTransform with ignoreResult, so the
                            // engine sees it but transformQueue is untouched.
                            FileInputStream(path).use { ins ->
                                if (workerThread.format == AudioSampleFormat.AUDIO_PCM_F32) {
                                    val buffSize = sampleRate / 100 * 16 * channelCount * workerThread.format.bytes
                                    val buffer = ByteArray(buffSize)
                                    while (ins.read(buffer) != -1) {
                                        // Float samples are turned into 16-bit here because
                                        // doTransform passes F32 data through its format step
                                        // unchanged.
                                        val floatBuffer = PcmUtil.byte2FloatPcm(buffer)
                                        if (floatBuffer != null) {
                                            PcmUtil.convertF32ToS16(floatBuffer)?.let { workerThread.doTransform(it, true) }
                                        }
                                        // Zeroing after each read means a short final read leaves
                                        // zeros in the rest of the buffer, and the whole buffer is
                                        // still transformed.
                                        buffer.fill(0)
                                    }
                                } else {
                                    val buffSize = sampleRate / 100 * 16 * channelCount * format.bytes
                                    val buffer = ByteArray(buffSize)
                                    while (ins.read(buffer) != -1) {
                                        workerThread.doTransform(buffer, true)
                                        buffer.fill(0)
                                    }
                                }
                            }
                            true
                        } catch (e: IOException) {
                            false
                        }
                        // 取分析数据
                        val result = SpeechTranscriberRequest.mInstance.stopProCalibration()
                        // 再次重置
                        SpeechTranscriberRequest.mInstance.reset()
                        // The stop and reset above run whatever the read outcome, so the engine
                        // leaves calibration mode before any callback fires.
                        workerThread.threadCallback?.let { cb ->
                            if (!fileRead) {
                                cb.onProCalibrationFail("Pcm file not found.", DubbingEngineCode.RESOURCE_MISSING_FILES)
                            } else if ((result?.size ?: 0) > 2) {
                                val intonation = result!![1]
                                val pitch = result[2]
                                cb.onProCalibrationSuccess(intonation, pitch)
                            } else {
                                cb.onProCalibrationFail("Pro calibration failed.", DubbingEngineCode.UNKNOWN_ERROR)
                            }
                        }
                    }
                    DubbingLog.d("Calibration started.")
                }
                // 发送心跳
                ACTION_HEARTBEAT -> {
                    val token = msg.obj as? String
                    if (token != null) {
                        // The network call runs on a new thread so the looper keeps handling
                        // audio. A success resets the failure count and each failure adds one.
                        // When the count reaches mErrorMax, onHeartbeatError fires and no further
                        // heartbeat is scheduled; otherwise the next one is queued mHeartbeatTime
                        // later.
                        Thread {
                            val res = AuthUtil.mInstance.heartbeat(token)
                            if (res) {
                                workerThread.mErrorCount = 0
                            } else {
                                workerThread.mErrorCount++
                            }
                            if (workerThread.mErrorCount == workerThread.mErrorMax) {
                                workerThread.threadCallback?.onHeartbeatError()
                            } else {
                                workerThread.startHeartbeat(token)
                            }
                        }.start()
                    }
                }
                // 停止线程
                ACTION_EXIT -> {
                    // Running on the looper thread, exit takes its synchronous branch and releases
                    // the engine.
                    mWorkerThread?.exit()
                }
            }
        }
    }

    private var workerHandler: WorkerThreadHandler? = null
    /**
     * Transformed output waiting for getTransformData; a partly read buffer stays at the head with
     * its position advanced.
     */
    private val transformQueue = ConcurrentLinkedQueue<ByteBuffer>()
    /**
     * Copies of caller input waiting to be assembled into targetBytes chunks.
     */
    private val originalQueue = ConcurrentLinkedQueue<ByteBuffer>()
    /**
     * Set true only by a runnable on the looper, so it turns true once Looper.loop is dispatching;
     * exit sets it false again.
     */
    private var mReady = false
    private var debugHelper: TransformDebugHelper? = null
    /**
     * Counted up by the caller's thread and down by the looper thread.
     */
    private val messageQueueSize = AtomicInteger()
    private var threadCallback: DubbingThreadCallback? = null
    /**
     * 30 minutes, 1,800,000 ms, between heartbeats.
     */
    private val mHeartbeatTime = 30 * 60 * 1000L
    /**
     * Number of consecutive heartbeat failures that ends the heartbeat loop.
     */
    private val mErrorMax = 5
    private var mErrorCount = 0

    companion object {
        /**
         * Message what codes the handler dispatches on.
         */
        private const val ACTION_ORIGIN_DATA = 10001
        private const val ACTION_PRO_CALIBRATION = 10002
        private const val ACTION_HEARTBEAT = 10003
        private const val ACTION_EXIT = 99999
    }

    /**
     * Drops every pending message and runnable, heartbeats included, then empties both queues. The
     * engine reset is posted afterwards so it runs on the looper thread, where transfer also runs.
     */
    fun clear() {
        workerHandler?.removeCallbacksAndMessages(null)
        originalQueue.clear()
        transformQueue.clear()
        workerHandler?.post {
            SpeechTranscriberRequest.mInstance.reset()
        }
    }

    /**
     * The handler and ready flag exist only after this runs. Looper.loop blocks until exit quits
     * the looper, after which logging is released.
     */
    override fun run() {
        DubbingLog.d("Start the Dubbing thread. Target samples: $targetBytes. Thread: ${currentThread().id}.")
        Looper.prepare()
        workerHandler = WorkerThreadHandler(this, Looper.myLooper()!!)
        workerHandler?.post {
            mReady = true
        }
        Looper.loop()
        DubbingLog.d("The Dubbing thread is finished.")
        DubbingLog.release()
    }

    fun isReady(): Boolean {
        return mReady
    }

    fun setDebugHelper(helper: TransformDebugHelper?) {
        this.debugHelper = helper
    }

    fun setThreadCallback(callback: DubbingThreadCallback) {
        threadCallback = callback
    }

    /**
     * 初始化native引擎，该方法与退出方法 [exit] 是一对
     */
    fun postInitEngine(runnable: Runnable) {
        // The runnable runs on the looper thread; if run has not yet created the handler, it is
        // silently dropped.
        workerHandler?.post(runnable)
    }

    /**
     * 退出native引擎，该方法与初始化方法 [postInitEngine] 是一对
     */
    fun exit() {
        // From another thread, queues and pending messages are cleared first, so the exit message
        // sent afterwards is not removed. The looper thread then calls exit again through
        // ACTION_EXIT.
        if (currentThread() != this) {
            DubbingLog.d("Terminate the Dubbing thread asynchronously.")
            clear()
            workerHandler?.sendEmptyMessage(ACTION_EXIT)
            return
        }
        DubbingLog.d("Start terminating the Dubbing thread.")
        workerHandler?.let {
            it.removeCallbacksAndMessages(null)
            DubbingLog.d("Start releasing the native engine.")
            // The native engine is released on the thread that used it, after all pending messages
            // are removed, so no transfer follows.
            SpeechTranscriberRequest.mInstance.release()
            DubbingLog.d("Native Engine release finished.")
            // quit ends Looper.loop once this message returns, letting run log and finish.
            Looper.myLooper()?.quit()
            // Cuts the handler's link to this thread so any message still delivered does nothing.
            it.release()
            transformQueue.clear()
            mReady = false
            workerHandler = null
            mErrorCount = 0
        }
        threadCallback = null
        debugHelper = null
        DubbingLog.d("Thread termination finished.")
    }

    fun startHeartbeat(token: String) {
        workerHandler?.let { handler ->
            if (!handler.hasMessages(ACTION_HEARTBEAT)) {
                val msg = Message()
                msg.what = ACTION_HEARTBEAT
                msg.obj = token
                handler.sendMessageDelayed(msg, mHeartbeatTime)
            }
        }
    }

    fun stopHeartbeat() {
        // Removes only a heartbeat still waiting in the handler's queue.
        workerHandler?.removeMessages(ACTION_HEARTBEAT)
    }

    /**
     * 发送原始数据进行处理
     */
    fun sendOriginalData(data: ByteArray) {
        // Input arriving before the looper is ready is discarded, not buffered.
        if (mReady) {
            if (DubbingLog.transformDebug) {
                debugHelper?.start()
            }
            // The caller's array is copied, so the caller may reuse it while its audio waits in the
            // queue.
            val buffer = ByteBuffer.wrap(data.copyOf())
            originalQueue.add(buffer)
            DubbingLog.transformD("Adds original data. Original queue size: ${originalQueue.size}.")
            sendTransformMessage()
        } else {
            DubbingLog.transformD("Adds original data failed. Dubbing thread not ready.")
        }
    }

    /**
     * 发送配音校准请求
     */
    fun sendProCalibration(pcmPath: String): Boolean {
        // Returns false when not ready or when the handler does not accept the message, as happens
        // once its looper has quit.
        return if (mReady) {
            val message = Message()
            message.what = ACTION_PRO_CALIBRATION
            message.obj = pcmPath
            val send = workerHandler?.sendMessage(message) ?: false
            if (!send) {
                DubbingLog.d("Failed to send the calibration message.")
            }
            send
        } else {
            DubbingLog.d("Calibration is not possible, the engine is not ready.")
            false
        }
    }

    private fun sendTransformMessage() {
        if (originalQueue.isEmpty()) {
            return
        }
        // 收集原始数据大小
        val originIter = originalQueue.iterator()
        var size = 0
        var full = false
        var itemCount = 0
        while (originIter.hasNext()) {
            val buff = originIter.next()
            val remain = buff.remaining()
            itemCount++
            size += remain
            // A chunk is sent only once the queued buffers hold at least targetBytes, so leftover
            // bytes wait for the next call.
            if (size >= targetBytes) {
                full = true
                break
            }
        }
        if (full) {
            val origin = ByteArray(targetBytes)
            var index = 0
            // The second pass consumes from the head. Whole buffers are read and polled, and the
            // last one is read only partly if it would overshoot.
            for (i in 0 until itemCount) {
                if (index >= targetBytes) {
                    break
                }
                val buff = originalQueue.peek()
                buff?.let {
                    val remain = buff.remaining()
                    // 这里不能使用>=，否则会有个p大的bug
                    if (index + remain > targetBytes) {
                        // This is a partial read that advances the buffer's position and leaves it
                        // at the head of the queue. For example, with targetBytes 3200 and
                        // buffers of 2000 and 2000 bytes, the first is polled and the second gives
                        // 1200 bytes and keeps 800.
                        val data = targetBytes - index
                        buff.get(origin, index, data)
                        index += data
                    } else {
                        buff.get(origin, index, remain)
                        index += remain
                        originalQueue.poll()
                    }
                }
            }
            // 消息队列堆积太多，清空
            if (messageQueueSize.get() >= 20) {
                workerHandler?.removeMessages(ACTION_ORIGIN_DATA)
                messageQueueSize.set(0)
                DubbingLog.transformD("Message queue has too much data, clear queue.")
            }
            // 发送变声消息
            val msg = Message()
            msg.what = ACTION_ORIGIN_DATA
            msg.obj = origin
            // The counter rises only if the message was queued, matching the decrement in the
            // handler.
            val result = workerHandler?.sendMessage(msg) ?: false
            if (result) {
                messageQueueSize.incrementAndGet()
            }
            DubbingLog.transformD("Send original data. Size: ${origin.size}. Original queue size: ${originalQueue.size}. Message queue size: $messageQueueSize.")
        }
    }

    /**
     * Returns exactly length bytes, or null when transformQueue holds fewer; nothing is consumed
     * in the null case. For example, with length 1000 and two 600-byte buffers, the first is
     * polled and the second gives 400 bytes and keeps 200 for the next call.
     */
    fun getTransformData(length: Int): ByteArray? {
        return if (transformQueue.isEmpty()) {
            null
        } else {
            // 收集变声后数据大小
            val transIter = transformQueue.iterator()
            var tSize = 0
            var tFull = false
            var tItemCount = 0
            while (transIter.hasNext()) {
                val buff = transIter.next()
                val remain = buff.remaining()
                tItemCount++
                tSize += remain
                if (tSize >= length) {
                    tFull = true
                    break
                }
            }
            if (tFull) {
                val transformed = ByteArray(length)
                var index = 0
                for (i in 0 until tItemCount) {
                    if (index >= length) {
                        break
                    }
                    val buff = transformQueue.peek()
                    buff?.let {
                        val remain = buff.remaining()
                        // 这里不能使用>=，否则会有个p大的bug
                        if (index + remain > length) {
                            val data = length - index
                            buff.get(transformed, index, data)
                            index += data
                        } else {
                            buff.get(transformed, index, remain)
                            index += remain
                            transformQueue.poll()
                        }
                    }
                }
                DubbingLog.transformD("Dubbing thread returns transformed data. Length: ${transformed.size}. Transformed data queue size: ${transformQueue.size}.")
                transformed
            } else {
                null
            }
        }
    }

    /**
     * Converts one block to 16-bit, downmixes to mono and runs transfer. It then upmixes and
     * converts back to the caller's sample format. F32 and S16 pass through the format steps
     * unchanged. With ignoreResult the output is dropped, since calibration only needs the engine
     * to see the audio.
     */
    private fun doTransform(bytes: ByteArray, ignoreResult: Boolean = false) {
        var buf: ByteArray? = bytes
        buf = when (format) {
            AudioSampleFormat.AUDIO_PCM_U8 -> PcmUtil.convertS8ToS16(buf)
            AudioSampleFormat.AUDIO_PCM_S24 -> PcmUtil.convertS24ToS16(buf)
            AudioSampleFormat.AUDIO_PCM_S32 -> PcmUtil.convertS32ToS16(buf)
            else -> buf
        }
        // 强转单声道处理
        if (channelCount != 1) {
            buf = buf?.let { PcmUtil.convertToMono(it) }
        }
        val data = if (DubbingLog.transformDebug) {
            val start = System.currentTimeMillis()
            val transformed = SpeechTranscriberRequest.mInstance.transfer(buf)
            val end = System.currentTimeMillis()
            DubbingLog.transformD("Transforming audio data. Size: ${transformed?.size ?: 0}. Time elapsed: ${end - start}ms.")
            // Debug stats track count, running total, last, max and min time. Min is seeded by the
            // first sample, so its starting value does not matter.
            debugHelper?.let {
                val time = end - start
                it.count = it.count + 1
                it.total = it.total + time
                it.currentTime = time
                if (time > it.maxTime) {
                    it.maxTime = time
                }
                if (it.count == 1 || time < it.minTime) {
                    it.minTime = time
                }
                it.onState()
            }
            transformed
        } else {
            SpeechTranscriberRequest.mInstance.transfer(buf)
        }
        data?.let {
            var transformed: ByteArray? = data
            // 强转多声道处理
            if (channelCount != 1) {
                // Any channel count other than one comes back as stereo.
                transformed = PcmUtil.convertToStereo(transformed)
            }
            transformed = when (format) {
                AudioSampleFormat.AUDIO_PCM_U8 -> PcmUtil.convertS16ToS8(transformed)
                AudioSampleFormat.AUDIO_PCM_S24 -> PcmUtil.convertS16ToS24(transformed)
                AudioSampleFormat.AUDIO_PCM_S32 -> PcmUtil.convertS16ToS32(transformed)
                else -> transformed
            }
            if (!ignoreResult) {
                // A null conversion result adds nothing to the queue.
                transformed?.let { out -> transformQueue.add(ByteBuffer.wrap(out)) }
            }
        }
    }

    /**
     * Calibration callbacks are made on the looper thread, while onHeartbeatError comes from the
     * heartbeat's own thread.
     */
    interface DubbingThreadCallback {
        fun onProCalibrationStart()
        fun onProCalibrationFail(msg: String, code: DubbingEngineCode)
        fun onProCalibrationSuccess(intonation: Float, pitch: Float)
        fun onHeartbeatError()
    }
}
