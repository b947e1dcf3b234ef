/*
 * Drives prepare, setVoice, setMode and release on engines built without a token. passLicence sets
 * the SDK's licence state and its voice and model lists directly, so no request is made. Results
 * records each callback, and await idles the main looper until that action's result arrives and
 * then takes it off the list. Whether prepare succeeds depends only on the listed files being in
 * resourceDir. The tests also check which calls the engine refuses before PREPARED.
 */
package com.torrino.dubbing.sdk

import com.torrino.dubbing.sdk.DubbingAction.PREPARE
import com.torrino.dubbing.sdk.DubbingAction.SET_VOICE
import com.torrino.dubbing.sdk.DubbingEngineCode.ENGINE_STATUS_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.NET_AUTH_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.SUCCESS
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine behind the licence, passed by the test's own call, without a token. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {

    private val results = Results()

    @Test
    fun prepareStartsTheEngineWithTheListedFiles() {
        // prepared writes voice300.bin and model400.bin, prepares the engine and asserts SUCCESS
        // with no message.
        val engine = prepared(DubbingEngine.EngineConfig(app), results)
        assertEquals(DubbingEngineStatus.PREPARED, engine.getEngineStatus())
        // The list comes from the Voice fixture that passLicence handed in: id 300, named Alto.
        assertEquals(listOf(DubbingVoice(VOICE_ID, "Alto")), engine.getVoiceList())
        release(engine)
    }

    @Test
    fun prepareWithAListedFileMissingStaysIdle() {
        val engine = DubbingEngine.EngineConfig(app).engineCallback(results).buildEngine()
        passLicence()
        // Voice 300 lists model 400, so deleting this file leaves one listed file missing,
        // although the other one is on disk.
        File(resourceDir, "model400.bin").delete()
        engine.prepare()
        // The failure is reported as NET_AUTH_ERROR, not as a resource code.
        assertEquals(NET_AUTH_ERROR to "The resource files are not ready.", results.await(PREPARE))
        assertEquals(DubbingEngineStatus.IDLE, engine.getEngineStatus())
        release(engine)
    }

    @Test
    fun setVoiceSelectsAListedVoice() {
        val engine = prepared(DubbingEngine.EngineConfig(app), results)
        engine.setVoice(VOICE_ID)
        assertEquals(SUCCESS to null, results.await(SET_VOICE))
        assertEquals(VOICE_ID, engine.currentVoice)
        release(engine)
    }

    @Test
    fun setVoiceFailsForAnUnknownVoiceAndBeforePrepare() {
        val engine = DubbingEngine.EngineConfig(app).engineCallback(results).buildEngine()
        passLicence()
        engine.setVoice(VOICE_ID)
        // The engine is still IDLE, so setVoice is refused before any voice lookup.
        assertEquals(ENGINE_STATUS_ERROR to "Engine not prepared.", results.await(SET_VOICE))

        engine.prepare()
        assertEquals(SUCCESS, results.await(PREPARE).first)
        // 301 is not in the voice list that passLicence handed in.
        engine.setVoice(301)
        // The native engine's own code comes back as the message.
        val (code, msg) = results.await(SET_VOICE)
        assertEquals(ENGINE_STATUS_ERROR, code)
        // The message is a negative number, and no voice has been set.
        assertTrue(msg!!.toInt() < 0)
        assertNull(engine.currentVoice)
        release(engine)
    }

    @Test
    fun setModeChangesTheModeOnlyOncePrepared() {
        val engine = DubbingEngine.EngineConfig(app).engineCallback(results).buildEngine()
        // While IDLE the call is dropped: mode and pitch keep their defaults.
        engine.setMode(DubbingMode.PRO_MODE, 5f, -40f)
        assertEquals(DubbingMode.NORMAL_MODE, engine.mode)
        assertEquals(0f, engine.pitch)

        passLicence()
        engine.prepare()
        assertEquals(SUCCESS, results.await(PREPARE).first)
        // The second argument becomes the intonation and the third the pitch.
        engine.setMode(DubbingMode.PRO_MODE, 5f, -40f)
        assertEquals(DubbingMode.PRO_MODE, engine.mode)
        assertEquals(5f, engine.intonation)
        assertEquals(-40f, engine.pitch)
        release(engine)
    }

    @Test
    fun releaseEngineStopsTransforming() {
        // The default Results is used here, because no callback is checked after start.
        val engine = started(DubbingEngine.EngineConfig(app).sync(true))
        release(engine)
        assertEquals(DubbingEngineStatus.RELEASED, engine.getEngineStatus())
        // Once released, the status reads RELEASED, and transform gives null instead of changed
        // audio or the input.
        assertNull(engine.transform(ByteArray(960) { 8 }))
    }
}
