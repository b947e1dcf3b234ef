package com.torrino.dubbing.sdk

import com.torrino.dubbing.sdk.DubbingAction.PRO_CALIBRATION
import com.torrino.dubbing.sdk.DubbingEngineCode.RESOURCE_MISSING_FILES
import com.torrino.dubbing.sdk.DubbingEngineCode.SUCCESS
import com.torrino.dubbing.sdk.DubbingEngineCode.UNKNOWN_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.VOICE_NOT_SET
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalibrationTest {

    private val results = Results()
    private val config get() = DubbingEngine.EngineConfig(app).sampleRate(16000)

    @Test
    fun proCalibrationMeasuresAudioPcmAndEntersProMode() {
        // 0.8 s of a 300 Hz tone at a tenth of full scale: five whole 160 ms reads.
        val pcm = ByteBuffer.allocate(25600).order(ByteOrder.LITTLE_ENDIAN)
        repeat(12800) { pcm.putShort((3277 * sin(2 * PI * 300 * it / 16000)).toInt().toShort()) }
        val engine = started(config, results)
        val audio = File(resourceDir, "audio.pcm")
        audio.writeBytes(pcm.array())

        engine.proCalibration()
        val (code, msg) = results.await(PRO_CALIBRATION)
        assertEquals(SUCCESS, code)
        // The file is closed once read: no descriptor of this process still points at it.
        val opened = File("/proc/self/fd").listFiles()!!.map { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        assertFalse(audio.canonicalPath in opened)
        val measured = JSONObject(msg!!)
        // Pitch is the tone less 200 Hz; intonation its RMS level, -23 dBFS, plus 30.
        assertEquals(100.0, measured.getDouble("pitch"), 2.0)
        assertEquals(7.0, measured.getDouble("intonation"), 0.5)
        assertEquals(DubbingMode.PRO_MODE, engine.mode)
        assertEquals(measured.getDouble("pitch").toFloat(), engine.pitch)
        assertEquals(measured.getDouble("intonation").toFloat(), engine.intonation)
        // The status from before calibration comes back just after the result is posted.
        poll { engine.getEngineStatus().takeIf { it == DubbingEngineStatus.STARTED } }
        release(engine)
    }

    @Test
    fun proCalibrationFailsWithoutVoiceFileOrAudio() {
        val engine = prepared(config, results)
        engine.proCalibration()
        assertEquals(VOICE_NOT_SET to "Voice not set.", results.await(PRO_CALIBRATION))

        engine.setVoice(VOICE_ID)
        results.await(DubbingAction.SET_VOICE)
        engine.proCalibration()
        assertEquals(RESOURCE_MISSING_FILES, results.await(PRO_CALIBRATION).first)

        File(resourceDir, "audio.pcm").writeBytes(ByteArray(0))
        engine.proCalibration()
        assertEquals(UNKNOWN_ERROR to "Pro calibration failed.", results.await(PRO_CALIBRATION))
        assertEquals(DubbingMode.NORMAL_MODE, engine.mode)

        // A folder in the file's place can't be read: the calibration fails on the dubbing thread.
        File(resourceDir, "audio.pcm").delete()
        File(resourceDir, "audio.pcm").mkdir()
        engine.proCalibration()
        assertEquals(RESOURCE_MISSING_FILES to "Pcm file not found.", results.await(PRO_CALIBRATION))
        poll { engine.getEngineStatus().takeIf { it == DubbingEngineStatus.PREPARED } }
        release(engine)
    }
}
