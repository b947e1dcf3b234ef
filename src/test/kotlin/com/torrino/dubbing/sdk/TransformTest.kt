/*
 * Feeds audio to started engines and checks the output against the input with every sample halved.
 * In async mode transform queues the input for the dubbing thread and returns changed audio only
 * after a whole chunk is done, so the tests poll, often with empty input. In sync mode it returns
 * the result in the same call. Other formats and channel counts are converted to mono S16 around
 * the change and back afterwards. s16 builds count little-endian samples that all share one value.
 */
package com.torrino.dubbing.sdk

import com.torrino.dubbing.sdk.util.PcmUtil
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * transform through the native stand-in, whose voice change halves each 16-bit sample. At 16000 Hz
 * the dubbing thread works in 160 ms chunks: 5120 bytes of mono S16.
 */
@RunWith(RobolectricTestRunner::class)
class TransformTest {

    private fun s16(count: Int, sample: Int): ByteArray {
        val buffer = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(count) { buffer.putShort(sample.toShort()) }
        return buffer.array()
    }

    private fun config() = DubbingEngine.EngineConfig(app).sampleRate(16000)

    @Test
    fun asyncTransformGivesChangedAudioOnceQueuedAndStopClearsWhatIsPending() {
        // With samplesPerCall(1024), a call hands back 1024 bytes, 512 samples, of the 5120 bytes
        // that were changed.
        val engine = started(config().samplesPerCall(1024))
        // The output comes with this call or a later one, once the dubbing thread is done.
        val changed = engine.transform(s16(2560, 1000)) ?: poll { engine.transform(ByteArray(0)) }
        assertArrayEquals(s16(512, 500), changed)

        // 4096 changed bytes are still queued: stop drops them.
        engine.stop()
        engine.start()
        // The new input comes back as 1000, half of 2000, and none of the dropped 500s come out
        // first.
        assertArrayEquals(s16(512, 1000), poll { engine.transform(s16(2560, 2000)) })
        release(engine)
    }

    @Test
    fun asyncTransformKeepsQueuedAudioWhenTheCallerReusesItsArray() {
        val engine = started(config())
        // Half a chunk waits in the queue while the caller reads its next audio into the same array.
        val buffer = s16(1280, 1000)
        engine.transform(buffer)
        s16(1280, 3000).copyInto(buffer)
        val changed = engine.transform(buffer) ?: poll { engine.transform(ByteArray(0)) }
        // The first half comes out as 500, so the queued audio kept its values after the caller's
        // array was overwritten.
        assertArrayEquals(s16(1280, 500) + s16(1280, 1500), changed)
        release(engine)
    }

    @Test
    fun syncTransformChangesBytesBuffersAndFloatsAtOnce() {
        val engine = started(config().sync(true))
        // 480 samples is less than a chunk, yet sync mode returns them changed in the same call.
        assertArrayEquals(s16(480, -500), engine.transform(s16(480, -1000)))

        val buffer = ByteBuffer.wrap(s16(480, 4000))
        assertArrayEquals(s16(480, 2000), engine.transform(buffer))
        // Transforming the buffer leaves its position at 0 and its contents unchanged.
        assertEquals(0, buffer.position())
        assertArrayEquals(s16(480, 4000), ByteArray(buffer.remaining()).also { buffer.get(it) })

        // Float input is halved the same way: 0.5 becomes 0.25.
        assertArrayEquals(FloatArray(480) { 0.25f }, engine.transform(FloatArray(480) { 0.5f }), 0f)
        release(engine)
    }

    @Test
    fun asyncFloatTransformGoesThroughS16() {
        val engine = started(config())
        // 2560 floats make one S16 chunk after conversion and come back as floats, -0.5 becoming
        // -0.25.
        val result = poll { engine.transform(FloatArray(2560) { -0.5f }) }
        assertArrayEquals(FloatArray(2560) { -0.25f }, result, 0f)
        release(engine)

        // With the F32 format, float samples given as bytes take the same way.
        val f32 = started(config().format(AudioSampleFormat.AUDIO_PCM_F32))
        val changed = poll { f32.transform(PcmUtil.floatPcm2Byte(FloatArray(2560) { -0.5f })) }
        assertArrayEquals(FloatArray(5120) { -0.25f }, PcmUtil.byte2FloatPcm(changed), 0f)
        release(f32)
    }

    @Test
    fun stereoAndU8AreConvertedAroundTheMonoS16Engine() {
        val stereo = started(config().channel(2))
        // 2560 stereo frames of 4 bytes, left 1000 and right 3000; mixed to mono they make one
        // 5120-byte chunk.
        val frames = ByteBuffer.allocate(10240).order(ByteOrder.LITTLE_ENDIAN)
        repeat(2560) { frames.putShort(1000).putShort(3000) }
        // Each frame becomes the mean of its channels, 2000, then 1000 on both channels.
        assertArrayEquals(s16(5120, 1000), poll { stereo.transform(frames.array()) })
        release(stereo)

        // U8 is one byte per sample, so 2560 bytes make one chunk.
        val u8 = started(config().format(AudioSampleFormat.AUDIO_PCM_U8))
        // 0xC0 is 16384 in S16, changed to 8192, which is 0xA0 in U8.
        assertArrayEquals(ByteArray(2560) { 0xA0.toByte() }, poll { u8.transform(ByteArray(2560) { 0xC0.toByte() }) })
        release(u8)
    }

    @Test
    fun outputOriginRecordsTheAsyncInputBetweenStartAndStop() {
        // outputOrigin(true) writes the async input, before any change, to outputOrigin.pcm in the
        // app's files folder.
        val engine = started(config().outputOrigin(true))
        val first = s16(1000, 7)
        val second = s16(300, -7)
        engine.transform(first)
        engine.transform(second)
        engine.stop()
        // This input comes after stop, so it is not added to the file.
        engine.transform(first)
        assertArrayEquals(first + second, File(app.filesDir, "outputOrigin.pcm").readBytes())
        release(engine)
    }

    @Test
    fun transformLogTimesEachProcessedChunkForTheHelper() {
        val starts = AtomicInteger()
        val states = AtomicInteger()
        val helper = object : TransformDebugHelper() {
            override fun start() {
                starts.incrementAndGet()
            }

            override fun onState() {
                states.incrementAndGet()
            }
        }
        // Values set in advance show that starting the engine resets the helper's figures to zero.
        helper.count = 9
        helper.maxTime = 9
        val engine = started(config().enableTransformLog(helper))
        assertEquals(0, helper.count)
        assertEquals(0, helper.maxTime)

        // 5120 samples is two chunks, so two onState calls are awaited.
        engine.transform(s16(5120, 100))
        poll { engine.transform(ByteArray(0)) }
        // onState comes after each chunk's figures are written.
        poll { if (states.get() == 2) true else null }
        assertEquals(2, helper.count)
        // start is called at least once for each of the two chunks; the count may run higher.
        assertTrue(starts.get() >= 2)
        // total adds up both chunks' times, so it is at least the largest time, which is at least
        // the smallest.
        assertTrue(helper.total >= helper.maxTime && helper.maxTime >= helper.minTime && helper.minTime >= 0)
        assertTrue(helper.currentTime <= helper.maxTime)
        release(engine)
    }

    @Test
    fun transformGivesNothingOrTheInputUntilStartedWithAVoice() {
        val results = Results()
        val muted = prepared(config(), results)
        muted.setVoice(VOICE_ID)
        results.await(DubbingAction.SET_VOICE)
        // The voice is set but the engine is not started, so by default transform returns null.
        assertNull(muted.transform(s16(480, 1000)))
        release(muted)

        val passing = prepared(config().muteOnFail(false), results)
        passing.start()
        val input = s16(480, 1000)
        // With muteOnFail(false), a started engine with no voice returns the very same input
        // array.
        assertSame(input, passing.transform(input))
        release(passing)
    }
}
