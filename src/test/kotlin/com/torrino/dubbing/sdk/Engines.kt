package com.torrino.dubbing.sdk

import android.os.Looper
import com.torrino.dubbing.sdk.util.AuthUtil
import com.torrino.dubbing.sdk.util.DownloadModelUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records what the engine reports to the app. */
class Results : DubbingCallback {
    val actions = CopyOnWriteArrayList<Triple<DubbingAction, DubbingEngineCode, String?>>()
    val downloads = CopyOnWriteArrayList<List<Int>>()

    override fun onActionResult(action: DubbingAction, code: DubbingEngineCode, msg: String?) {
        actions.add(Triple(action, code, msg))
    }

    override fun onDownload(percent: Int, index: Int, count: Int) {
        downloads.add(listOf(percent, index, count))
    }

    /** Takes the first result reported for [action], idling the main looper for it. */
    fun await(action: DubbingAction): Pair<DubbingEngineCode, String?> {
        val result = poll { actions.firstOrNull { it.first == action } }
        actions.remove(result)
        return result.second to result.third
    }
}

/** Calls [block], idling the main looper between calls, until it gives a value; 10 s at most. */
fun <T> poll(block: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        block()?.let { return it }
        Thread.sleep(5)
    }
    throw AssertionError("Nothing came within 10 s.")
}

// Robolectric makes a new application, with its own files folder, for each test.
val app get() = RuntimeEnvironment.getApplication()!!
val resourceDir get() = File(app.filesDir, "dubbing_resource")
const val VOICE_ID = 300
val voices = listOf(Voice(VOICE_ID, "Alto", "voice300.bin", "https://files.invalid/voice300.bin", listOf(400)))
val models = listOf(ModelFile(400, 1, "https://files.invalid/model400.bin", 4, "model400.bin"))

/**
 * Puts the SDK behind the licence by the test's own call: AuthUtil's codes are set to SUCCESS and
 * the voice and model lists handed in, as a passed login would. With [write], their files are
 * written into the resource folder.
 */
fun passLicence(voiceList: List<Voice> = voices, modelList: List<ModelFile> = models, write: Boolean = true) {
    for (name in listOf("loginCode", "versionCode", "voiceCode")) {
        AuthUtil::class.java.getDeclaredField(name).apply { isAccessible = true }.set(AuthUtil.mInstance, DubbingEngineCode.SUCCESS)
    }
    DownloadModelUtil.mInstance.setVoiceList(voiceList)
    DownloadModelUtil.mInstance.setModelList(modelList)
    if (write) {
        resourceDir.mkdirs()
        (voiceList + modelList).forEach { File(resourceDir, it.getFileName()).writeBytes(ByteArray(it.getLength().toInt())) }
    }
}

/** Builds the engine from [config] behind the licence and prepares it. */
fun prepared(config: DubbingEngine.EngineConfig, results: Results): DubbingEngine {
    val engine = config.engineCallback(results).buildEngine()
    passLicence()
    engine.prepare()
    assertEquals(DubbingEngineCode.SUCCESS to null, results.await(DubbingAction.PREPARE))
    return engine
}

/** Prepares the engine, sets the listed voice and starts it. */
fun started(config: DubbingEngine.EngineConfig, results: Results = Results()): DubbingEngine {
    val engine = prepared(config, results)
    engine.setVoice(VOICE_ID)
    assertEquals(DubbingEngineCode.SUCCESS, results.await(DubbingAction.SET_VOICE).first)
    engine.start()
    return engine
}

/** Releases the engine and waits for its dubbing thread to release the native engine. */
fun release(engine: DubbingEngine) {
    engine.releaseEngine()
    val thread = DubbingEngine::class.java.getDeclaredField("dubbingThread").apply { isAccessible = true }.get(engine) as Thread
    thread.join(5000)
}
