/*
 * Runs prepare, checkResources, setVoice and the heartbeat with a token against LicenceServer,
 * which refuses every request. A MockWebServer serves the voice and model files. Both servers
 * start before each test, the file server on HTTPS, and both are closed after it. served() sets
 * how the file server answers and then passes the licence without writing files, so that the lists
 * point at the file server and prepare has to download. Callbacks reach Results on the main
 * looper, and await idles that looper until the result it waits for appears.
 */
package com.torrino.dubbing.sdk

import android.os.Looper
import com.torrino.dubbing.sdk.DubbingAction.AUTH
import com.torrino.dubbing.sdk.DubbingAction.CHECK_RESOURCES
import com.torrino.dubbing.sdk.DubbingAction.PREPARE
import com.torrino.dubbing.sdk.DubbingAction.SET_VOICE
import com.torrino.dubbing.sdk.DubbingEngineCode.NET_AUTH_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.NET_REQUEST_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.RESOURCE_MISSING_FILES
import com.torrino.dubbing.sdk.DubbingEngineCode.SUCCESS
import com.torrino.dubbing.sdk.DubbingEngineCode.UNKNOWN_ERROR
import com.torrino.dubbing.sdk.DubbingEngineCode.VOICE_SETTING
import com.torrino.dubbing.stubs.LicenceServer
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The licence in force against the refusing stand-ins, and the token calls behind it. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {

    private val results = Results()
    private val licenceServer = LicenceServer()
    private val fileServer = MockWebServer()
    /**
     * The bodies served for each path: 3000 bytes of 3 and 4 bytes. Later tests read the
     * downloaded files back to compare them with these.
     */
    private val files = mapOf("/voice300.bin" to ByteArray(3000) { 3 }, "/model400.bin" to byteArrayOf(1, 2, 3, 4))

    /**
     * With a token the SDK calls the licence server. Without one it looks for a licence file
     * instead, as the no-token test shows.
     */
    private fun withToken() = DubbingEngine.EngineConfig(app).token("app-token").engineCallback(results)

    /** The lists as the licence server would give them, their files on the local file server. */
    private fun served(status: Int = 200) {
        // Unknown paths get a 404, and known paths get [status] with their body, so served(404)
        // fails even the listed files.
        fileServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = files[request.path] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setResponseCode(status).setBody(Buffer().write(body))
            }
        }
        // write = false leaves resourceDir without the files, and the copied lists point at this
        // server's URLs.
        passLicence(
            voices.map { it.copy(url = fileServer.url("/voice300.bin").toString()) },
            models.map { it.copy(url = fileServer.url("/model400.bin").toString()) },
            write = false
        )
    }

    @Before
    fun startServers() {
        licenceServer.start()
        // Set before start, because MockWebServer takes its HTTPS setting when it starts.
        LicenceServer.useHttps(fileServer)
        fileServer.start()
    }

    @After
    fun stopServers() {
        licenceServer.close()
        fileServer.shutdown()
    }

    @Test
    fun prepareAndCheckResourcesWithATokenAreRefused() {
        val engine = withToken().buildEngine()
        engine.prepare()
        // The server's refusal comes back under AUTH as NET_REQUEST_ERROR with no message, and
        // prepare goes no further.
        assertEquals(NET_REQUEST_ERROR to null, results.await(AUTH))
        assertEquals(DubbingEngineStatus.IDLE, engine.getEngineStatus())

        engine.checkResources()
        assertEquals(NET_REQUEST_ERROR to null, results.await(AUTH))
        // Each of the two calls reached the licence server at least once.
        assertTrue(licenceServer.requestCount >= 2)
        release(engine)
    }

    @Test
    fun prepareWithoutATokenNeedsALicenceFileThatPasses() {
        val engine = DubbingEngine.EngineConfig(app).engineCallback(results).buildEngine()
        // Without a token and without a passed licence, checkResources reports nothing at all.
        engine.checkResources()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(results.actions.isEmpty())

        engine.prepare()
        // At first resourceDir has no license file. The second prepare finds one, but its text
        // does not pass.
        assertEquals(UNKNOWN_ERROR to "No license.", results.await(AUTH))
        File(resourceDir, "license").writeText("licence text")
        engine.prepare()
        assertEquals(UNKNOWN_ERROR to "License error.", results.await(AUTH))
        assertEquals(DubbingEngineStatus.IDLE, engine.getEngineStatus())
        // Without a token, none of these calls went to the licence server.
        assertEquals(0, licenceServer.requestCount)
        release(engine)
    }

    @Test
    fun prepareWithATokenDownloadsTheMissingFiles() {
        val engine = withToken().buildEngine()
        served()
        engine.prepare()
        assertEquals(SUCCESS to null, results.await(PREPARE))
        // The last progress report is 100 percent of file 2 of 2: one voice file and one model
        // file.
        assertEquals(listOf(100, 2, 2), results.downloads.last())
        for ((path, body) in files) {
            assertArrayEquals(body, File(resourceDir, path.removePrefix("/")).readBytes())
        }
        assertEquals(DubbingEngineStatus.PREPARED, engine.getEngineStatus())
        release(engine)
    }

    @Test
    fun aFailedDownloadLeavesNoFileAndTheEngineIdle() {
        val engine = withToken().buildEngine()
        served(status = 404)
        engine.prepare()
        assertEquals(NET_REQUEST_ERROR to "Download error.", results.await(PREPARE))
        // After the 404 neither file is left in the folder, empty or partial.
        assertFalse(File(resourceDir, "voice300.bin").exists() || File(resourceDir, "model400.bin").exists())
        assertEquals(DubbingEngineStatus.IDLE, engine.getEngineStatus())
        release(engine)
    }

    @Test
    fun releaseStopsADownloadAndTheNextEngineDownloadsItsOwnFiles() {
        val first = withToken().buildEngine()
        served()
        // Its voice file comes slowly, and with other bytes than the next engine's.
        fileServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(Buffer().write(ByteArray(3000) { 9 })).throttleBody(1000, 1, TimeUnit.SECONDS)
        }
        first.prepare()
        // Waits until the first download has begun, so that release lands in the middle of it.
        poll { if (fileServer.requestCount == 1) true else null }
        release(first)

        val next = withToken().buildEngine()
        served()
        next.prepare()
        assertEquals(SUCCESS to null, results.await(PREPARE))
        // The file holds the next engine's bytes of 3, with nothing of the released engine's bytes
        // of 9.
        assertArrayEquals(files["/voice300.bin"], File(resourceDir, "voice300.bin").readBytes())
        release(next)
    }

    @Test
    fun prepareAgainWithATokenLeavesAStartedEngineAsItIs() {
        val engine = prepared(withToken(), results)
        engine.start()
        engine.prepare()
        // A second prepare on a started engine reports SUCCESS with a message and keeps the status
        // STARTED.
        assertEquals(SUCCESS to "The engine has been initialized.", results.await(PREPARE))
        assertEquals(DubbingEngineStatus.STARTED, engine.getEngineStatus())
        release(engine)
    }

    @Test
    fun checkResourcesCountsTheMissingFiles() {
        val engine = withToken().buildEngine()
        // The lists are handed in, but no file is on disk.
        passLicence(write = false)
        engine.checkResources()
        // Both listed files are missing, and fileLength is the sum of their listed lengths.
        assertEquals(RESOURCE_MISSING_FILES to "{\"fileCount\":2,\"fileLength\":2804}", results.await(CHECK_RESOURCES))

        passLicence()
        engine.checkResources()
        // Once both files are written, the result is SUCCESS with an empty message.
        assertEquals(SUCCESS to "", results.await(CHECK_RESOURCES))
        release(engine)
    }

    @Test
    fun setVoiceWithATokenIsRefusedAndOneAtATime() {
        val engine = prepared(withToken(), results)

        // Two calls in a row: one is turned away with VOICE_SETTING while the other is in flight,
        // and the other ends in the server's refusal. Either may come first, so the codes are
        // compared as a set.
        engine.setVoice(VOICE_ID)
        engine.setVoice(VOICE_ID)
        val codes = setOf(results.await(SET_VOICE).first, results.await(SET_VOICE).first)
        assertEquals(setOf(VOICE_SETTING, NET_REQUEST_ERROR), codes)
        assertNull(engine.currentVoice)
        release(engine)
    }

    @Test
    fun fiveRefusedHeartbeatsReleaseTheEngine() {
        val engine = prepared(withToken(), results)
        engine.start()

        // Each ping is sent 30 minutes after the last one was answered.
        for (ping in 1..5) {
            poll {
                // Each round moves the clock on 30 minutes and idles the looper, until the server
                // has counted one more ping.
                ShadowSystemClock.advanceBy(Duration.ofMinutes(30))
                if (licenceServer.requestCount == ping) true else null
            }
        }
        // After the fifth refused ping, the engine reports the expired login and releases itself.
        // The release helper then only joins the dubbing thread.
        assertEquals(NET_AUTH_ERROR to "Login expired.", results.await(AUTH))
        assertEquals(DubbingEngineStatus.RELEASED, engine.getEngineStatus())
        release(engine)
    }
}
