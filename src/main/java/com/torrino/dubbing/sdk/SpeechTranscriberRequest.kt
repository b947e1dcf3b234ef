/*
 * Process-wide singleton declaring native entry points; the companion's init loads dubbing_vc_jni
 * before mInstance can be created.
 */
package com.torrino.dubbing.sdk

class SpeechTranscriberRequest private constructor() {
    companion object {
        /**
         * Synchronized lazy ensures only one instance even under concurrent first access.
         */
        val mInstance: SpeechTranscriberRequest by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SpeechTranscriberRequest()
        }

        init {
            // Throws UnsatisfiedLinkError if the library is absent, and every external call
            // depends on this load.
            System.loadLibrary("dubbing_vc_jni")
        }
    }

    external fun initEngineData(modelPath: String?, voices: String?, inputRate: Int, outputRate: Int): Int

    external fun transfer(bufferIn: ByteArray?): ByteArray?

    external fun release()

    external fun getEngineStatus(): Int

    external fun requestParam(id: String): String?

    external fun loginResult(encrypt: String): Int

    external fun checkVersionResult(encrypt: String): Int

    external fun voiceListResult(encrypt: String): String?

    external fun checkLicense(encrypt: String, pkgName: String): String?

    external fun setSpeaker(encrypt: String, speakerId: Int): Int

    external fun reset(): Int

    external fun setMode(mode: Int, intonation: Float, pitch: Float): Int

    external fun startProCalibration()

    external fun stopProCalibration(): FloatArray?
}
