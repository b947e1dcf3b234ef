/*
 * Drives a voice-changing engine through a status machine held in mStatus. prepare authenticates
 * with either a token or a license tied to the package name, then makes sure the model files
 * exist, downloading them through DownloadModelUtil when a token is present, and creates the
 * native engine on DubbingThread. Once the engine is PREPARED, start, stop, setVoice, setMode and
 * proCalibration move it between states. transform converts PCM either synchronously through
 * SpeechTranscriberRequest or by queuing data to DubbingThread and taking back what it has
 * produced. Most results reach the DubbingCallback as posts on mainHandler, and releaseEngine ends
 * the thread and clears the callback, context and handler.
 */
package com.torrino.dubbing.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.torrino.dubbing.sdk.AudioSampleFormat.AUDIO_PCM_F32
import com.torrino.dubbing.sdk.AudioSampleFormat.AUDIO_PCM_S16
import com.torrino.dubbing.sdk.DubbingAction.AUTH
import com.torrino.dubbing.sdk.DubbingAction.CHECK_RESOURCES
import com.torrino.dubbing.sdk.DubbingAction.PREPARE
import com.torrino.dubbing.sdk.DubbingAction.PRO_CALIBRATION
import com.torrino.dubbing.sdk.DubbingAction.SET_VOICE
import com.torrino.dubbing.sdk.DubbingEngineCode.ENGINE_STATUS_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.LIC_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.NET_AUTH_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.NET_REQUEST_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.RESOURCE_MISSING_FILES
import com.torrino.dubbing.sdk.DubbingEngineCode.SUCCESS
import com.torrino.dubbing.sdk.DubbingEngineCode.VOICE_NOT_SET
import com.torrino.dubbing.sdk.DubbingEngineCode.VOICE_SETTING
import com.torrino.dubbing.sdk.DubbingEngineStatus.CALIBRATING
import com.torrino.dubbing.sdk.DubbingEngineStatus.CHECKING
import com.torrino.dubbing.sdk.DubbingEngineStatus.ERROR
import com.torrino.dubbing.sdk.DubbingEngineStatus.IDLE
import com.torrino.dubbing.sdk.DubbingEngineStatus.PREPARED
import com.torrino.dubbing.sdk.DubbingEngineStatus.PREPARING
import com.torrino.dubbing.sdk.DubbingEngineStatus.RELEASED
import com.torrino.dubbing.sdk.DubbingEngineStatus.STARTED
import com.torrino.dubbing.sdk.DubbingEngineStatus.STOPPED
import com.torrino.dubbing.sdk.DubbingMode.NORMAL_MODE
import com.torrino.dubbing.sdk.DubbingMode.PRO_MODE
import com.torrino.dubbing.sdk.util.AuthCallback
import com.torrino.dubbing.sdk.util.AuthUtil
import com.torrino.dubbing.sdk.util.DownloadCallback
import com.torrino.dubbing.sdk.util.DownloadModelUtil
import com.torrino.dubbing.sdk.util.DubbingLog
import com.torrino.dubbing.sdk.util.PcmUtil
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * 变声引擎，暂不支持多实例
 */
class DubbingEngine private constructor(context: Context?,
                                        callback: DubbingCallback?,
                                        sampleRate: Int,
                                        samplesPerCall: Int,
                                        channel: Int,
                                        format: AudioSampleFormat,
                                        token: String?,
                                        helper: TransformDebugHelper?,
                                        muteOnFail: Boolean,
                                        isSync: Boolean,
                                        mainHandler: Handler?,
                                        outputOrigin: Boolean,
                                        resourceDir: String) {

    /**
     * Supplies the package name for the license login, filesDir for the origin dump, and the model
     * readiness checks; releaseEngine sets it to null.
     */
    private var context: Context?
    private var callback: DubbingCallback?
    private var sampleRate: Int
    /**
     * How much output each asynchronous transform asks of DubbingThread.getTransformData;
     * EngineConfig computes it when the caller leaves it at 0.
     */
    private var samplesPerCall: Int
    private val channelCount: Int
    private val format: AudioSampleFormat
    /**
     * A single worker made in init and started lazily by initEngine, start or proCalibration;
     * releaseEngine ends it with exit.
     */
    private val dubbingThread: DubbingThread
    /**
     * Null or empty selects the license flow in prepare and setSpeakerFast in setVoice; when set,
     * it is the wrapped string built in EngineConfig.buildEngine and is also what the heartbeat is
     * started with.
     */
    private var mToken: String?
    private val outputOrigin: Boolean
    private val resourceDir: String
    /**
     * Receives the untransformed input while outputOrigin is on; it is opened by start and closed
     * by stop or releaseEngine.
     */
    private var fot: FileOutputStream? = null
    private var debugHelper: TransformDebugHelper?
    private var mainHandler: Handler?
    private var mStatus: DubbingEngineStatus = IDLE
    /**
     * When transform can't run, true makes it return null after clearing queued data, and false
     * makes it return the input unchanged.
     */
    private var muteOnFail: Boolean
    private var isSync: Boolean
    /**
     * Set before an asynchronous setSpeaker call and cleared in its callback, so a second setVoice
     * made meanwhile is refused with VOICE_SETTING.
     */
    private var isSettingVoice: Boolean = false
    /**
     * Null until a setVoice succeeds and again after release; every transform path and
     * proCalibration require it to be non-null.
     */
    var currentVoice: Int? = null
        private set
    private var currentMode: DubbingMode = NORMAL_MODE
    private var currentIntonation: Float = 0F
    private var currentPitch: Float = 0F

    /**
     * mode, pitch and intonation report the last values the native setMode accepted, not the last
     * ones requested.
     */
    val mode: DubbingMode get() = currentMode
    val pitch: Float get() = currentPitch
    val intonation: Float get() = currentIntonation
    /**
     * Fixed at 240; nothing in this class derives it from the sample rate or the buffer sizes.
     */
    val delayMillis: Int get() = 240

    init {
        this.context = context
        this.callback = callback
        this.sampleRate = sampleRate
        this.samplesPerCall = samplesPerCall
        this.channelCount = channel
        this.format = format
        this.mToken = token
        this.muteOnFail = muteOnFail
        this.isSync = isSync
        this.mainHandler = mainHandler
        this.debugHelper = helper
        this.outputOrigin = outputOrigin
        this.resourceDir = resourceDir

        // Progress and errors are posted to mainHandler, but onComplete calls initEngine directly
        // on whichever thread the download utility reports from.
        DownloadModelUtil.mInstance.init(context, resourceDir, object : DownloadCallback {
            override fun onDownload(percent: Int, index: Int, count: Int) {
                this@DubbingEngine.callback?.let {
                    this@DubbingEngine.mainHandler?.post { it.onDownload(percent, index, count) }
                }
            }

            override fun onComplete() {
                DubbingLog.d("Download onCompleted.")
                initEngine()
            }

            override fun onError() {
                // A failed download drops the status back to IDLE, so a later prepare passes its
                // status guard again.
                mStatus = IDLE
                this@DubbingEngine.callback?.let {
                    this@DubbingEngine.mainHandler?.post {
                        it.onActionResult(PREPARE, NET_REQUEST_ERROR, "Download error.")
                    }
                }
            }
        })

        // Also runs in checkModelFileReady before every readiness check.
        DownloadModelUtil.mInstance.cleanModelDir()

        // The first argument is sampleRate / 100 * bytes * 16 with integer division: at 48000 Hz
        // that is 480 * 16 = 7680 times the per-sample byte count, and at 44100 Hz it is 441 * 16
        // = 7056 times. AUDIO_PCM_F32 uses the S16 byte count because float input is converted to
        // 16-bit before it is queued to the thread.
        dubbingThread = if (format == AUDIO_PCM_F32) {
            DubbingThread(this.sampleRate / 100 * AUDIO_PCM_S16.bytes * 16, channelCount, this.sampleRate, format)
        } else {
            DubbingThread(this.sampleRate / 100 * format.bytes * 16, channelCount, this.sampleRate, format)
        }
        dubbingThread.setDebugHelper(debugHelper)
        dubbingThread.setThreadCallback(object : DubbingThread.DubbingThreadCallback {
            // Shared by the three calibration callbacks: onProCalibrationStart saves the status it
            // replaces, and success or failure puts it back.
            var oldStatus: DubbingEngineStatus? = null
            override fun onProCalibrationStart() {
                oldStatus = mStatus
                mStatus = CALIBRATING
            }

            override fun onProCalibrationFail(msg: String, code: DubbingEngineCode) {
                this@DubbingEngine.callback?.let {
                    this@DubbingEngine.mainHandler?.post {
                        it.onActionResult(PRO_CALIBRATION, code, msg)
                    }
                }

                // The status is restored only if it is still CALIBRATING; if releaseEngine ran
                // during calibration, for instance, the status stays RELEASED.
                if (mStatus == CALIBRATING) {
                    oldStatus?.let {
                        mStatus = it
                    }
                }
            }

            override fun onProCalibrationSuccess(intonation: Float, pitch: Float) {
                // The calibrated values are applied before the result is posted, so by the time
                // onActionResult runs the getters show them, provided the native setMode accepted
                // them.
                setMode(PRO_MODE, intonation, pitch)
                this@DubbingEngine.callback?.let {
                    this@DubbingEngine.mainHandler?.post {
                        it.onActionResult(PRO_CALIBRATION, SUCCESS, "{\"intonation\": $intonation, \"pitch\": $pitch}")
                    }
                }

                if (mStatus == CALIBRATING) {
                    oldStatus?.let {
                        mStatus = it
                    }
                }
            }

            override fun onHeartbeatError() {
                // releaseEngine drops what is pending on mainHandler and clears both, so the result
                // is posted after it through the ones kept here.
                val callback = this@DubbingEngine.callback
                val handler = this@DubbingEngine.mainHandler
                releaseEngine()
                callback?.let {
                    handler?.post { it.onActionResult(AUTH, NET_AUTH_ERROR, "Login expired.") }
                }
            }
        })

    }

    /**
     * 获取可用音色列表
     */
    fun getVoiceList(): ArrayList<DubbingVoice> {
        // Entries with a null id or name are skipped, so the result can be shorter than the
        // utility's list; a null list gives an empty one.
        val dubbingVoiceList = ArrayList<DubbingVoice>()
        val list = DownloadModelUtil.mInstance.getVoiceList()
        list?.forEach innerFor@{
            val id = it.id
            val name = it.name
            if (id == null || name == null) {
                return@innerFor
            }

            val dubbingVoice = DubbingVoice(id, name)
            dubbingVoiceList.add(dubbingVoice)
        }

        return dubbingVoiceList
    }

    /**
     * Function: 清理已准备好或正在下载的模型文件
     * Return: 删除模型文件的数量
     */
    fun clearModelFiles(): Int {
        return DownloadModelUtil.mInstance.clearModelFiles()
    }

    /**
     * Function: 准备变声引擎
     */
    fun prepare() {
        // 鉴权
        if (mToken.isNullOrEmpty()) {
            // Without a token, the status is left unchanged while the license check runs, and
            // missing model files end in NET_AUTH_ERROR rather than a download.
            checkLicense(block = {
                checkModelFileReady()
            })
        } else {
            DubbingLog.d("Start preparing the engine.",PREPARE)
            // A status that initEngine refuses to create the engine from is kept for its checks.
            if (mStatus !in listOf(STARTED, STOPPED, RELEASED, CHECKING, ERROR)) {
                // From IDLE, PREPARED, PREPARING or CALIBRATING the status becomes PREPARING,
                // which makes proCalibration refuse until engine creation reports back.
                mStatus = PREPARING
            }
            checkAuth(block = {
                checkModelFileReady()
            })
        }
    }

    /**
     * A license that is still valid runs block at once. Otherwise licenseLogin is tried with the
     * app's package name; a missing package name fails straight away with LIC_ERROR through
     * processAuthResult.
     */
    private fun checkLicense(block: () -> Unit) {
        if (!AuthUtil.mInstance.isLegal()) {
            DubbingLog.d("Invalid auth.", AUTH)
            val pkgName = context?.packageName
            if (pkgName.isNullOrEmpty()) {
                processAuthResult(AUTH, LIC_ERROR, "License error.", block)
                return
            }

            AuthUtil.mInstance.licenseLogin(mainHandler,pkgName, object : AuthCallback {
                override fun onAuthResult(action: DubbingAction, code: DubbingEngineCode, msg: String?) {
                    processAuthResult(action, code, msg, block)
                }
            })
        } else {
            DubbingLog.d("Check license success.",AUTH)
            block()
        }
    }

    /**
     * The common end of both auth flows. SUCCESS continues with block; any other code resets
     * mStatus to IDLE and calls the callback directly on the thread that delivered the auth
     * result, instead of posting to mainHandler.
     */
    private fun processAuthResult(action: DubbingAction, code: DubbingEngineCode, msg: String?, block: () -> Unit) {
        var log = "Auth result: action: ${action.name}, code: ${code.name}"
        msg?.let {
            if (it.isNotEmpty()) {
                log += ", message: ${it}."
            }
        }
        DubbingLog.d(log, AUTH)

        if (code == SUCCESS) {
            block()
        } else {
            mStatus = IDLE
            callback?.onActionResult(AUTH, code, msg)
        }
    }

    /**
     * Reached from checkModelFileReady or from download completion. STARTED and STOPPED report
     * success without recreating the engine, and RELEASED, CHECKING and ERROR are refused; any
     * other status goes on to engine creation.
     */
    private fun initEngine() {
        if (mStatus == STARTED || mStatus == STOPPED) {
            callback?.let {
                mainHandler?.post {
                    it.onActionResult(PREPARE, SUCCESS, "The engine has been initialized.")
                }
            }
            return
        }

        if (mStatus == RELEASED) {
            callback?.let {
                mainHandler?.post {
                    it.onActionResult(PREPARE, ENGINE_STATUS_ERROR, "The engine has been released.")
                }
            }
            return
        }

        if (mStatus == CHECKING) {
            callback?.let {
                mainHandler?.post { it.onActionResult(PREPARE, ENGINE_STATUS_ERROR, "Checking files.") }
            }
            return
        }

        if (mStatus == ERROR) {
            callback?.let {
                mainHandler?.post { it.onActionResult(PREPARE, ENGINE_STATUS_ERROR, "Engine error.") }
            }
            return
        }
        // The calling thread sleeps in 10 ms steps until isReady returns true, so postInitEngine
        // is only called on a thread that reports itself ready.
        if (!dubbingThread.isAlive) {
            dubbingThread.start()
            while (!dubbingThread.isReady()) {
                DubbingLog.d("Wait for the thread to start.",PREPARE)
                Thread.sleep(10)
            }
        }

        // 创建引擎
        dubbingThread.postInitEngine {
            // createEngine runs inside the block given to DubbingThread. SUCCESS moves the status
            // to PREPARED, while UNPREPARED and any other code both return it to IDLE and differ
            // only in the message.
            val code = createEngine()
            if (code == EngineCode.SUCCESS) {
                DubbingLog.d("Engine prepared.",PREPARE)
                mStatus = PREPARED
                mainHandler?.post {
                    callback?.onActionResult(PREPARE, SUCCESS, null)
                }
            } else if (code == EngineCode.UNPREPARED) {
                mStatus = IDLE
                mainHandler?.post {
                    callback?.onActionResult(PREPARE, ENGINE_STATUS_ERROR, "The engine is not ready. Result: $code.")
                }
            } else {
                mStatus = IDLE
                mainHandler?.post {
                    callback?.onActionResult(PREPARE, ENGINE_STATUS_ERROR, "Engine prepare failed：${code}.")
                }
            }
            DubbingLog.d("Prepare engine code: $code.", PREPARE)
            DubbingLog.d("Engine prepare finished.", PREPARE)
        }
    }

    /**
     * 成功调用 prepare 方法后才可以调用 start
     */
    fun start() {
        // Allowed only after a successful prepare. Calling it again while STARTED restarts the
        // heartbeat and reopens the origin dump without changing the status.
        if (mStatus == PREPARED || mStatus == STARTED || mStatus == STOPPED) {
            if (!dubbingThread.isAlive) {
                dubbingThread.start()
            }
            // With a token, the heartbeat is started and onHeartbeatError can later release the
            // engine. Without one, a license that is no longer valid releases the engine and start
            // returns with no callback.
            mToken?.let {
                dubbingThread.startHeartbeat(it)
            } ?: run {
                // 自定义id登录时无token
                if (!AuthUtil.mInstance.isLegal()) {
                    releaseEngine()
                    return
                }
            }

            // Debug metadata is reset only on the move into STARTED, not on repeated start calls.
            if (mStatus != STARTED) {
                if (DubbingLog.transformDebug) {
                    // 重置变声元数据记录
                    debugHelper?.reset()
                }
            }
            mStatus = STARTED

            // The dump file is deleted and recreated, so each start begins an empty
            // outputOrigin.pcm; a stream left open by an earlier start is flushed and closed
            // first.
            if (outputOrigin) {
                val outPath = "${context?.filesDir}/outputOrigin.pcm"
                val outFile = File(outPath)
                if (outFile.exists()) {
                    outFile.delete()
                }
                outFile.createNewFile()

                fot?.let {
                    it.flush()
                    it.close()
                }

                fot = FileOutputStream(outPath)
            }

            DubbingLog.d("Engine started.")
        } else {
            DubbingLog.e("Engine failed to start. Current status: ${mStatus.name}.")
        }
    }

    /**
     * Function: 变声引擎停止工作
     * 此方法会清理当前待处理数据
     */
    fun stop() {
        // Also moves PREPARED to STOPPED. The heartbeat ends and queued audio is dropped, so a
        // stop followed by a start resumes with no leftover data.
        if (mStatus == PREPARED || mStatus == STARTED || mStatus == STOPPED) {
            mStatus = STOPPED
            dubbingThread.stopHeartbeat()
            dubbingThread.clear()

            fot?.let {
                it.flush()
                it.close()
            }
            fot = null

            DubbingLog.d("Engine stopped.")
        } else {
            DubbingLog.e("Engine failed to stop. Current status: ${mStatus.name}.")
        }
    }

    /**
     * The token counterpart of checkLicense. With a valid session block runs immediately;
     * otherwise login is attempted and its result goes through processAuthResult. An empty token
     * only logs and returns, calling neither block nor the callback.
     */
    private fun checkAuth(block: () -> Unit) {
        // 鉴权
        if (!AuthUtil.mInstance.isLegal()) {
            DubbingLog.d("Invalid auth.",AUTH)
            val token = mToken
            if (token.isNullOrEmpty()) {
                DubbingLog.e("Invalid auth, token is null or empty.", AUTH)
                return
            } else {
                AuthUtil.mInstance.login(mainHandler,token, object : AuthCallback {
                    override fun onAuthResult(action: DubbingAction, code: DubbingEngineCode, msg: String?) {
                        processAuthResult(action, code, msg, block)
                    }
                })
            }
        } else {
            DubbingLog.d("Auth check succeeded.",AUTH)
            block()
        }
    }

    /**
     * Ready files go straight to initEngine. Missing files start a download when there is a token,
     * and its onComplete later calls initEngine; without a token prepare ends with NET_AUTH_ERROR,
     * reported directly on the current thread.
     */
    private fun checkModelFileReady() {
        DownloadModelUtil.mInstance.cleanModelDir()
        if (!DownloadModelUtil.mInstance.isModelReady(context,resourceDir)) {
            DubbingLog.d("The resource files are not ready.")

            if (mToken.isNullOrEmpty()) {
                mStatus = IDLE
                callback?.onActionResult(PREPARE, NET_AUTH_ERROR, "The resource files are not ready.")
            } else {
                DownloadModelUtil.mInstance.startDownload()
            }
        } else {
            initEngine()
        }
    }

    /**
     * Builds the voice and model JSON from the download utility's lists and passes them to the
     * native initializer, with sampleRate given for both rate arguments; initEngine branches on
     * the returned EngineCode value.
     */
    private fun createEngine(): Int {
        DubbingLog.d("Start creating the Dubbing Engine.")
        val voiceListJson = createVoiceListJson()
        val modelListJson = createModelListJson()

        val initResult = SpeechTranscriberRequest.mInstance.initEngineData(modelListJson, voiceListJson, sampleRate, sampleRate)
        DubbingLog.d("Engine creation result: $initResult. Channel: ${channelCount}. Audio Format: ${format.name}. Sample Rate: $sampleRate.",PREPARE)

        return initResult
    }

    /**
     * A null list gives "[]". A voice whose binFileIds is null still gets an empty binFileIds
     * array, and localPath is resourceDir joined with the voice's file name.
     */
    private fun createVoiceListJson(): String {
        // [{"id":300,"binFileIds":[400,420],"localPath":"/sdcard/xxx.bin"},...]
        val list = DownloadModelUtil.mInstance.getVoiceList()
        val jArray = JSONArray()

        list?.let {
            for (voice in it) {
                val obj = JSONObject()
                obj.put("id", voice.id)

                val idsArr = JSONArray()
                voice.binFileIds?.let { binFileIds ->
                    for (bFid in binFileIds) {
                        idsArr.put(bFid)
                    }
                }
                obj.put("binFileIds", idsArr)

                obj.put("localPath", "${resourceDir}/${voice.getFileName()}")
                jArray.put(obj)
            }
        }
        return jArray.toString()
    }

    /**
     * Follows the same rule as the voice list: one object per model with id, bid and a localPath
     * under resourceDir, or "[]" when the list is null.
     */
    private fun createModelListJson(): String {
        // {"id":1, "bid":2, "localPath":"/sdcard/modelPath"}
        val list = DownloadModelUtil.mInstance.getModelList()
        val jArray = JSONArray()
        list?.let {
            for (model in it) {
                val obj = JSONObject()
                obj.put("id", model.id)
                obj.put("bid", model.bid)
                obj.put("localPath", "${resourceDir}/${model.getFileName()}")

                jArray.put(obj)
            }
        }
        return jArray.toString()
    }

    /**
     * 获取当前引擎状态
     */
    fun getEngineStatus(): DubbingEngineStatus {
        DubbingLog.d("Current engine status: ${mStatus.name}.")
        return mStatus
    }

    /**
     * 设置变声音色方法为异步逻辑，成功调用 prepare 方法后，如果token有效，可直接调用此方法
     * @param voiceId 音色 id，参考获取音色列表方法
     */
    fun setVoice(voiceId: Int) {
        // Checks run in this order: a pending set, then auth, calibration and status. Each refusal
        // is posted and logged, and none of them changes any state.
        if (isSettingVoice) {
            callback?.let {
                mainHandler?.post {
                    it.onActionResult(SET_VOICE, VOICE_SETTING, "A voice already in the process of being set.")
                }
            }
            DubbingLog.e("A voice already in the process of being set.", SET_VOICE)
            return
        }

        if (!AuthUtil.mInstance.isLegal()) {
            callback?.let {
                mainHandler?.post {
                    it.onActionResult(SET_VOICE, NET_AUTH_ERROR, "Auth error.")
                }
            }
            DubbingLog.e("Set voice failed, auth error.", SET_VOICE)
            return
        }

        if (mStatus == CALIBRATING) {
            callback?.let {
                mainHandler?.post { it.onActionResult(SET_VOICE, ENGINE_STATUS_ERROR, "Pro calibrating.") }
            }
            DubbingLog.e("Set voice failed, pro calibrating.", SET_VOICE)
            return
        }

        if (mStatus != PREPARED && mStatus != STARTED && mStatus != STOPPED) {
            callback?.let {
                mainHandler?.post {
                    it.onActionResult(SET_VOICE, ENGINE_STATUS_ERROR, "Engine not prepared.")
                }
            }
            DubbingLog.e("Set voice failed, engine not prepared.", SET_VOICE)
            return
        }

        // 切换音色
        val token = mToken
        // Token logins go through setSpeaker and restart the heartbeat on success; custom-id
        // logins use setSpeakerFast and start no heartbeat. In both cases currentVoice changes
        // only on SUCCESS, and the callback gets the action, code and message as received.
        if (!token.isNullOrEmpty()) { // 传统token登录
            isSettingVoice = true
            AuthUtil.mInstance.setSpeaker(voiceId, token, object : AuthCallback {
                override fun onAuthResult(action: DubbingAction, code: DubbingEngineCode, msg: String?) {
                    isSettingVoice = false
                    var log = "Set voice: $voiceId. Result: $code."
                    msg?.let {
                        if (it.isNotEmpty()) {
                            log += ", message: $it."
                        }
                    }
                    DubbingLog.d(log, SET_VOICE)

                    if (code == SUCCESS) {
                        currentVoice = voiceId
                        // mToken was found non-empty just above, as token, and nothing in this
                        // class assigns it afterwards.
                        dubbingThread.startHeartbeat(mToken!!)
                    }

                    callback?.let {
                        mainHandler?.post { it.onActionResult(action, code, msg) }
                    }
                }
            })
        } else { // 自定义id登录
            isSettingVoice = true
            AuthUtil.mInstance.setSpeakerFast(voiceId, object : AuthCallback {
                override fun onAuthResult(action: DubbingAction, code: DubbingEngineCode, msg: String?) {
                    isSettingVoice = false
                    DubbingLog.d("Set voice: $voiceId, result: $code, message: ${msg ?: ""}.", SET_VOICE)

                    if (code == SUCCESS) {
                        currentVoice = voiceId
                    }

                    callback?.let {
                        mainHandler?.post { it.onActionResult(action, code, msg) }
                    }
                }
            })
        }
    }

    /**
     * 变声
     */
    fun transform(originalData: ByteArray): ByteArray? {
        // Works only when STARTED with a voice set. AUDIO_PCM_F32 bytes are read as floats and
        // sent through the FloatArray overload; otherwise isSync chooses between a direct native
        // call and the DubbingThread queue.
        var transData: ByteArray? = null
        if (mStatus == STARTED && currentVoice != null) {
            if (format == AUDIO_PCM_F32) {
                // Float samples given as bytes take the float path, which feeds the engine 16-bit PCM.
                transData = PcmUtil.byte2FloatPcm(originalData)?.let { transform(it) }?.let { PcmUtil.floatPcm2Byte(it) }
            } else if (isSync) {
                // 同步调用
                transData = transformSync(originalData)
            } else {
                // 异步调用
                DubbingLog.transformD("Start transforming voice. Original audio size: ${originalData.size}.")
                // The chunk is queued first and samplesPerCall is then asked of the thread's
                // output; a null answer is returned as it is.
                dubbingThread.sendOriginalData(originalData)
                if (outputOrigin) {
                    fot?.write(originalData)
                }
                transData = dubbingThread.getTransformData(samplesPerCall)
                DubbingLog.transformD("Transformation end.")
            }
        } else {
            // When transform can't run, queued data is cleared in both cases; with muteOnFail the
            // method then returns null as its muted result.
            if (muteOnFail) {
                dubbingThread.clear()
                DubbingLog.transformD("Current engine status: ${mStatus.name}.${if (currentVoice == null) " Voice not set." else ""} Return muted data.")
            } else {
                dubbingThread.clear()
                DubbingLog.transformD("Current engine status: ${mStatus.name}.${if (currentVoice == null) " Voice not set." else ""} Return original data.")
                return originalData
            }
        }

        return transData
    }

    /**
     * 浮点声音变声
     * @param originalData pcm float数组
     * @return 浮点变声数组
     */
    fun transform(originalData: FloatArray): FloatArray? {
        // Sync mode converts the floats to 16-bit, transforms them natively and converts back,
        // returning null if a conversion or the native call yields null. Async mode writes the
        // floats to the dump as bytes, queues the 16-bit copy and converts the samplesPerCall
        // result back to floats.
        if (mStatus == STARTED && currentVoice != null) {
            if (isSync) { // 同步变声
                PcmUtil.convertF32ToS16(originalData)?.let { s16 ->
                    transformSync(s16)?.let {
                        return PcmUtil.convertS16ToF32(it)
                    }
                }
                return null
            } else { // 异步变声
                if (outputOrigin) {
                    val writeData = PcmUtil.floatPcm2Byte(originalData)
                    fot?.write(writeData)
                }
                DubbingLog.transformD("Start transforming voice. Original floating-point audio size: ${originalData.size}.")
                PcmUtil.convertF32ToS16(originalData)?.let { s16 ->
                    dubbingThread.sendOriginalData(s16)
                }

                val transData = dubbingThread.getTransformData(samplesPerCall)
                transData?.let { s16 ->
                    return PcmUtil.convertS16ToF32(s16)
                }
                DubbingLog.transformD("Transformation end.")
            }

            // Reached only when the asynchronous result is null.
            return null
        } else {
            if (muteOnFail) {
                dubbingThread.clear()
                DubbingLog.transformD("Current engine status: ${mStatus.name}.${if (currentVoice == null) " Voice not set." else ""} Return muted data.")
            } else {
                dubbingThread.clear()
                DubbingLog.transformD("Current engine status: ${mStatus.name}.${if (currentVoice == null) " Voice not set." else ""} Return original data.")
                return originalData
            }
        }

        return null
    }

    /**
     * Holds the same state check as the public overloads, which both call it; the native transfer
     * runs on the caller's thread and its result, null included, is returned unchanged.
     */
    private fun transformSync(originalData: ByteArray): ByteArray? {
        if (mStatus == STARTED && currentVoice != null) {
            DubbingLog.transformD("Start sync transforming voice. Original audio size: ${originalData.size}.")

            val transData = SpeechTranscriberRequest.mInstance.transfer(originalData)

            DubbingLog.transformD("Sync transformation end. Result: ${transData?.size}")

            return transData
        } else {
            if (muteOnFail) {
                dubbingThread.clear()
                DubbingLog.transformD("Current engine status: ${mStatus.name}.${if (currentVoice == null) " Voice not set." else ""} Return muted data.")
            } else {
                dubbingThread.clear()
                DubbingLog.transformD("Current engine status: ${mStatus.name}.${if (currentVoice == null) " Voice not set." else ""} Return original data.")
                return originalData
            }
        }

        return null
    }

    /**
     * ByteBuffer 格式变声
     * 注意：仅适用于类似 AudioRecorder 的 [android.media.AudioRecord] 类传递过来的
     * ByteBuffer [android.media.AudioRecord.read] 并且未做任何处理的数据
     */
    fun transform(buffer: ByteBuffer?): ByteArray? {
        // A null buffer becomes an empty array, which still goes through transform and its state
        // handling.
        val origin = ByteArray(buffer?.remaining() ?: 0)
        buffer?.get(origin)

        val trans = transform(origin)
        // flip sets position to 0 and limit to where reading stopped. A buffer passed in with
        // position 0 and limit 960 therefore reads from 0 to 960 again afterwards.
        buffer?.flip()

        return trans
    }

    /**
     * Function: 释放变声引擎
     * Caution: 退出变声时必须调用此方法，调用此方法后，变声引擎将无法再进行变声
     * 如需使用变声，请重新初始化变声引擎 DubbingEngine
     */
    fun releaseEngine() {
        // stop() must run before the status becomes RELEASED, because stop only acts in PREPARED,
        // STARTED or STOPPED. In the others, such as CALIBRATING or CHECKING, the output file is
        // closed here, and the heartbeat ends with the dubbing thread's exit below.
        stop()
        fot?.close()
        fot = null
        mStatus = RELEASED
        DubbingLog.d("Start releasing the Dubbing Engine.")
        mainHandler?.removeCallbacksAndMessages(null)
        mainHandler = null

        // After this the status is RELEASED and initEngine refuses it, so further use needs a new
        // engine built through EngineConfig.
        dubbingThread.exit()

        AuthUtil.mInstance.release()
        DownloadModelUtil.mInstance.release()

        debugHelper = null
        context = null
        callback = null
        // Once currentVoice is cleared, any transform call made after release goes down the mute
        // or pass-through path.
        currentVoice = null

        DubbingLog.d("Engine release finished.")
    }

    /**
     * 检查当前变声资源
     */
    fun checkResources() {
        // Requires a token and no calibration in progress; both refusals only log, with no
        // callback.
        val token = mToken
        if (token.isNullOrEmpty()) {
            DubbingLog.e("Check resources error, token is null or empty.", CHECK_RESOURCES)
        } else if (mStatus == CALIBRATING) {
            DubbingLog.e("Check resources error, pro calibrating.", CHECK_RESOURCES)
        } else {
            DubbingLog.d("Check resources start.", CHECK_RESOURCES)

            val oldStatus = mStatus
            // CHECKING blocks initEngine and proCalibration while the check runs. The saved status
            // is restored inside the auth block, but an auth failure leaves IDLE through
            // processAuthResult instead.
            mStatus = CHECKING
            checkAuth(block = {
                var fileLength = 0L
                var fileCount = 0
                if (!DownloadModelUtil.mInstance.isModelReady(context,resourceDir)) {
                    // Missing files are counted and their lengths summed only when the model isn't
                    // ready; otherwise fileCount stays 0 and the result is SUCCESS with an empty
                    // message.
                    val lackFiles = DownloadModelUtil.mInstance.checkModelFiles()
                    for (vcFile in lackFiles) {
                        fileLength += vcFile.getLength()
                        ++fileCount
                    }
                }
                mStatus = oldStatus

                callback?.let {
                    mainHandler?.post {
                        if (fileCount <= 0) {
                            it.onActionResult(CHECK_RESOURCES, SUCCESS, "")
                        } else {
                            // For two missing files of lengths 1000 and 500 the message is
                            // {"fileCount":2,"fileLength":1500}.
                            it.onActionResult(CHECK_RESOURCES, RESOURCE_MISSING_FILES, "{\"fileCount\":$fileCount,\"fileLength\":$fileLength}")
                        }
                    }
                }
            })
        }
    }

    /**
     * The cached mode, pitch and intonation are updated only when the native call returns SUCCESS;
     * any other result leaves them as they were and is not reported.
     */
    fun setMode(mode: DubbingMode, intonation: Float, pitch: Float) {
        val result = SpeechTranscriberRequest.mInstance.setMode(mode.value, intonation, pitch)
        if (result == EngineCode.SUCCESS) {
            currentPitch = pitch
            currentIntonation = intonation
            currentMode = mode
        }
    }

    /**
     * Returns fixed two-element arrays, lower bound first. Nothing in this class checks setMode's
     * arguments against these ranges.
     */
    fun getSupportIntonation(): FloatArray {
        return floatArrayOf(-30f, 30f)
    }

    fun getSupportPitch(): FloatArray {
        return floatArrayOf(-200f, 200f)
    }

    /**
     * Guards run in this order: PREPARING, CALIBRATING, RELEASED, CHECKING and ERROR, then a
     * missing voice. IDLE, PREPARED, STARTED and STOPPED pass, and each refusal is posted before
     * returning.
     */
    fun proCalibration() {
        if (mStatus == PREPARING) {
            callback?.let {
                mainHandler?.post {
                    it.onActionResult(PRO_CALIBRATION, ENGINE_STATUS_ERROR, "The engine is preparing.")
                }
            }
            return
        }

        if (mStatus == CALIBRATING) {
            callback?.let {
                mainHandler?.post { it.onActionResult(PRO_CALIBRATION, ENGINE_STATUS_ERROR, "Pro calibrating.") }
            }
            return
        }

        if (mStatus == RELEASED) {
            callback?.let {
                mainHandler?.post {
                    it.onActionResult(PRO_CALIBRATION, ENGINE_STATUS_ERROR, "The engine has been released.")
                }
            }
            return
        }

        if (mStatus == CHECKING) {
            callback?.let {
                mainHandler?.post {
                    it.onActionResult(PRO_CALIBRATION, ENGINE_STATUS_ERROR, "Checking files.")
                }
            }
            return
        }

        if (mStatus == ERROR) {
            callback?.let {
                mainHandler?.post { it.onActionResult(PRO_CALIBRATION, ENGINE_STATUS_ERROR, "Engine error.") }
            }
            return
        }

        if (currentVoice == null) {
            callback?.let {
                mainHandler?.post { it.onActionResult(PRO_CALIBRATION, VOICE_NOT_SET, "Voice not set.") }
            }
            return
        }

        // Starts the worker and waits in the same way as initEngine, so a calibration request is
        // only sent to a thread that reports itself ready.
        if (!dubbingThread.isAlive) {
            dubbingThread.start()
            while (!dubbingThread.isReady()) {
                DubbingLog.d("Wait for the thread to start.",PRO_CALIBRATION)
                Thread.sleep(10)
            }
        }

        // The recording comes from the download utility's PCM path and must already exist. The
        // status changes to CALIBRATING only when the thread reports the start, not here.
        val path = DownloadModelUtil.mInstance.getPcmPath()
        // 检查路径是否存在
        val file = File(path)
        if (file.exists()) {
            val sendSuccess = dubbingThread.sendProCalibration(path)
            // A rejected request gets its own error here; an accepted one reports later through
            // onProCalibrationSuccess or onProCalibrationFail.
            if (!sendSuccess) {
                callback?.let {
                    mainHandler?.post {
                        it.onActionResult(PRO_CALIBRATION, ENGINE_STATUS_ERROR, "Calibration request failed.")
                    }
                }
            }
        } else {
            callback?.let {
                mainHandler?.post {
                    it.onActionResult(PRO_CALIBRATION, RESOURCE_MISSING_FILES, "Audio pcm file not found. Path: ${file.absolutePath}")
                }
            }
        }
    }

    /**
     * A builder whose setters each return itself; none of the settings reach an engine until
     * buildEngine.
     */
    class EngineConfig(context : Context?) {
        private var context : Context? = null
        private var callback: DubbingCallback? = null
        /**
         * Defaults: 48000 Hz, one channel, S16, asynchronous, mute on failure, no token, and
         * samplesPerCall left at 0 to be computed.
         */
        private var sampleRate = 48000
        private var token: String? = null
        private var debug = false
        private var transformDebug = false
        private var isSync = false
        private var helper: TransformDebugHelper? = null
        private var muteOnFail = true
        private var samplesPerCall = 0
        private var outputOrigin = false
        private var resourceDir: String? = null
        private var channel = 1
        private var format = AUDIO_PCM_S16
        init {
            this.context = context
        }
        /**
         * Turns on logging first, so that log initialization can use the resource directory, which
         * defaults to dubbing_resource under filesDir.
         */
        fun buildEngine(): DubbingEngine {
            DubbingLog.debug(debug, transformDebug)
            val dir = resourceDir ?: "${context?.filesDir}/dubbing_resource"
            if (debug || transformDebug) {
                DubbingLog.init(dir)
            }

            // At the 48000 Hz default with one channel this is 480 * bytes * 16, which is 7680
            // times the format's byte count; two channels double it. Unlike the DubbingThread
            // size, it uses the chosen format's bytes even for AUDIO_PCM_F32.
            if (samplesPerCall == 0) {
                samplesPerCall = sampleRate / 100 * format.bytes * 16 * channel
            }
            // The raw token is wrapped together with the value read for ANDROID_ID; without a
            // context it is passed on unwrapped.
            token?.let {
                context?.run {
                    val ssaid = Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    token = "DubbingSdk ${it},avc=\"${ssaid}\""
                }
            }

            // Every posted callback therefore runs on the main looper, whichever thread produced
            // the result.
            val mainHandler = Handler(Looper.getMainLooper())
            return DubbingEngine(context, callback, sampleRate, samplesPerCall, channel, format, token, helper, muteOnFail,
                isSync, mainHandler, outputOrigin, dir)
        }

        fun engineCallback(callback: DubbingCallback): EngineConfig {
            this.callback = callback
            return this
        }

        fun sampleRate(sampleRate: Int): EngineConfig {
            this.sampleRate = sampleRate
            return this
        }

        /**
         * Leaving this unset sends prepare through the license flow and setVoice through
         * setSpeakerFast.
         */
        fun token(token: String): EngineConfig {
            this.token = token
            return this
        }

        fun enableLog(): EngineConfig {
            this.debug = true
            return this
        }

        /**
         * The helper may be null, in which case only the transform log flag is switched on.
         */
        fun enableTransformLog(helper: TransformDebugHelper?): EngineConfig {
            this.transformDebug = true
            this.helper = helper
            return this
        }

        fun enableTransformLog(): EngineConfig {
            this.transformDebug = true
            return this
        }

        fun muteOnFail(muteOnFail: Boolean): EngineConfig {
            this.muteOnFail = muteOnFail
            return this
        }

        fun sync(isSync: Boolean): EngineConfig {
            this.isSync = isSync
            return this
        }

        /**
         * A value of 0 keeps the default that buildEngine computes.
         */
        fun samplesPerCall(samplesPerCall: Int): EngineConfig {
            this.samplesPerCall = samplesPerCall
            return this
        }

        fun outputOrigin(isOutput: Boolean): EngineConfig {
            this.outputOrigin = isOutput
            return this
        }

        /**
         * Both model files and, when logging is on, the log output are placed under this
         * directory.
         */
        fun resourcePath(dir: String): EngineConfig {
            this.resourceDir = dir
            DubbingLog.d("Set resources dir path: $dir")
            return this
        }

        fun channel(channel: Int): EngineConfig {
            this.channel = channel
            return this
        }

        /**
         * AUDIO_PCM_F32 makes byte input go through float conversion inside transform.
         */
        fun format(format: AudioSampleFormat): EngineConfig {
            this.format = format
            return this
        }
    }

}
