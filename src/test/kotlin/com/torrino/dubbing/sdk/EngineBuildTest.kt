/*
 * Checks what buildEngine sets up before any licence and what enableLog writes. buildEngine
 * creates the resource folder, either the default one or the one given to resourcePath, and the
 * engine starts IDLE with no voices. clearModelFiles deletes the folder's files and returns how
 * many it deleted. Log lines reach disk through a separate log thread, so the second test polls
 * for them and then stops that thread itself.
 */
package com.torrino.dubbing.sdk

import com.torrino.dubbing.sdk.util.DubbingLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineBuildTest {

    @Test
    fun buildEngineMakesTheResourceFolderAndClearModelFilesEmptiesIt() {
        // No resourcePath is given here, so the folder made is resourceDir, dubbing_resource under
        // the app's files folder.
        val defaultEngine = DubbingEngine.EngineConfig(app).buildEngine()
        assertTrue(resourceDir.isDirectory)
        assertEquals(DubbingEngineStatus.IDLE, defaultEngine.getEngineStatus())
        assertTrue(defaultEngine.getVoiceList().isEmpty())
        defaultEngine.releaseEngine()

        val dir = File(app.filesDir, "custom/resources")
        val engine = DubbingEngine.EngineConfig(app).resourcePath(dir.path).buildEngine()
        assertTrue(dir.isDirectory)
        File(dir, "voice.bin").writeText("v")
        File(dir, "model.bin").writeText("m")
        // Two files were written, so the count is 2; dir.list() still returns a list, so the
        // emptied folder itself stays.
        assertEquals(2, engine.clearModelFiles())
        assertEquals(0, dir.list()!!.size)
        engine.releaseEngine()
    }

    @Test
    fun enableLogWritesDebugLinesUnderTheResourceFolder() {
        val dir = File(app.filesDir, "logged")
        val engine = DubbingEngine.EngineConfig(app).resourcePath(dir.path).enableLog().buildEngine()

        // Queued lines are written at the log thread's next message, once its looper runs.
        val log = poll {
            // The status call in each round gives the log a line to match; the file is searched
            // until that line is on disk.
            engine.getEngineStatus()
            File(dir, "log").listFiles()?.firstOrNull { it.readText().contains("[DEBUG] Current engine status: IDLE.") }
        }
        engine.releaseEngine()
        // The dubbing thread never ran, so the log thread is stopped here by hand.
        DubbingLog.release()

        // All of this engine's lines go into a single file in the log subfolder, named with a
        // number.
        assertTrue(log.name.matches(Regex("Dubbing_Android_\\d+\\.log")))
        assertEquals(1, File(dir, "log").list()!!.size)
    }
}
