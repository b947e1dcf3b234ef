package com.torrino.dubbing.example

import android.os.Looper
import com.torrino.dubbing.sdk.DubbingAction
import com.torrino.dubbing.sdk.DubbingCallback
import com.torrino.dubbing.sdk.DubbingEngine
import com.torrino.dubbing.sdk.DubbingEngineCode
import com.torrino.dubbing.stubs.LicenceServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An app's use of the SDK, run under Robolectric by `mvn -B test -Dtest=Example`. It talks to the
 * licence server's stand-in, which refuses, so prepare ends in that refusal. Not a test: it only
 * prints what the SDK gives it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val licenceServer = LicenceServer().start()
        var prepared = false
        val callback = object : DubbingCallback {
            override fun onActionResult(action: DubbingAction, code: DubbingEngineCode, msg: String?) {
                println("onActionResult: $action $code $msg")
                if (action == DubbingAction.AUTH || action == DubbingAction.PREPARE) prepared = true
            }

            override fun onDownload(percent: Int, index: Int, count: Int) {
                println("onDownload: $percent% of file $index/$count")
            }
        }
        val engine = DubbingEngine.EngineConfig(RuntimeEnvironment.getApplication())
            .engineCallback(callback)
            .token("example-token")
            .enableLog()
            .buildEngine()

        engine.prepare()
        // Results come on the main looper, which this thread runs: up to 15 s for prepare's.
        val deadline = System.currentTimeMillis() + 15_000
        while (!prepared && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        println("getVoiceList: ${engine.getVoiceList()}")
        println("getEngineStatus: ${engine.getEngineStatus()}")
        println("transform(ByteArray(960)): ${engine.transform(ByteArray(960))?.size?.let { "$it bytes" }}")
        engine.releaseEngine()
        licenceServer.close()
    }
}
