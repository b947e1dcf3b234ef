/*
 * Authorizes the SDK against a remote server and stores the outcome as three status codes in one
 * lazily created instance. The online path runs login, version check and voice-list loading in
 * that order on a background thread. It stops at the first step whose code is not SUCCESS and
 * posts the result through the given Handler. The offline path reads a stored license, has
 * SpeechTranscriberRequest check it, and copies the resulting voice code into all three fields.
 * Both paths end in processVoiceList, which passes the Voice and ModelFile lists to
 * DownloadModelUtil, while setSpeaker, setSpeakerFast and heartbeat each make one request using
 * the same header and stream helpers.
 */
package com.torrino.dubbing.sdk.util

import android.os.Build
import android.os.Handler
import com.torrino.dubbing.sdk.DubbingAction
import com.torrino.dubbing.sdk.DubbingEngineCode
import com.torrino.dubbing.sdk.EngineCode
import com.torrino.dubbing.sdk.ModelFile
import com.torrino.dubbing.sdk.SpeechTranscriberRequest
import com.torrino.dubbing.sdk.Voice
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Cannot be constructed from outside; every caller shares the single instance exposed as
 * mInstance, so the three status codes below are global to the process.
 */
class AuthUtil {

    private constructor()

    companion object {
        // SYNCHRONIZED mode means that if several threads touch mInstance first at the same
        // moment, exactly one AuthUtil is created.
        val mInstance: AuthUtil by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { AuthUtil() }
    }

    /**
     * Put into the User-Agent header by getUserAgentInfo, giving a string that starts with
     * "dubbing:sdkra/v3.0.0".
     */
    private val version = "v3.0.0"

    // 授权服务器；系统属性 dubbing.host 可另行指定，每次请求时读取
    private val mHost get() = System.getProperty("dubbing.host") ?: "https://sdk-api.example"

    // 其他请求接口的baseUrl
    private val baseUrl = "/api/sdkra/"

    /**
     * Each code is null until its step has run, and release() sets it back to null. A request
     * method that throws leaves its code unchanged, so right after release() the code stays null
     * and isLegal() returns false.
     */
    private var loginCode: DubbingEngineCode? = null
    /**
     * Written only by checkVersion and by the license path, which copies voiceCode into it.
     */
    private var versionCode: DubbingEngineCode? = null
    /**
     * Set on failure by loadVoiceList itself, and on a parsed reply by processVoiceList, which
     * both the online and license paths call.
     */
    private var voiceCode: DubbingEngineCode? = null

    /**
     * 是否合法（可用）
     */
    fun isLegal(): Boolean = loginCode == DubbingEngineCode.SUCCESS
            && versionCode == DubbingEngineCode.SUCCESS
            && voiceCode == DubbingEngineCode.SUCCESS

    /**
     * 登录
     * @param mainHandler handler
     * @param token 从服务器获取的token，用于向服务器鉴权
     * @param callback 回调
     */
    fun login(mainHandler: Handler?, token: String, callback: AuthCallback) {
        // The network calls run on a new thread, so this method returns at once and the outcome
        // arrives only through the callback.
        Thread {
            var msg: String? = null
            DubbingLog.d("Start login.", DubbingAction.AUTH)
            // Calls the private single-argument login, which sets loginCode and returns an error
            // message, or null when there is none.
            val loginMsg = login(token)
            // msg always holds the message from the last step that ran, so the callback reports
            // the reason from the step that stopped the chain.
            msg = loginMsg
            // Each later step runs only if the previous code is SUCCESS. For example, login
            // SUCCESS and version NET_AUTH_ERROR means the voice list is never requested, and the
            // callback gets versionCode.
            if (loginCode == DubbingEngineCode.SUCCESS) {
                DubbingLog.d("Start version check.", DubbingAction.AUTH)
                val checkVersionMsg = checkVersion(token)
                msg = checkVersionMsg
                if (versionCode == DubbingEngineCode.SUCCESS) {
                    DubbingLog.d("Start load voice list.", DubbingAction.AUTH)
                    val loadVoiceListMsg = loadVoiceList(token)
                    msg = loadVoiceListMsg
                    // Even with login and version passing, voiceCode can still be NET_AUTH_ERROR
                    // with a message such as "No available voice." from processVoiceList.
                    runCallback(mainHandler, callback, msg, voiceCode)
                } else {
                    runCallback(mainHandler, callback, msg, versionCode)
                }
            } else {
                // If the login request threw, loginCode can still be null here, and runCallback
                // reports that as UNKNOWN_ERROR.
                runCallback(mainHandler, callback, msg, loginCode)
            }
        }.start()
    }

    /**
     * 授权登录
     * @param mainHandler handler
     * @param pkgName PACKAGE NAME
     * @param callback 回调
     */
    fun licenseLogin(mainHandler: Handler?, pkgName: String, callback: AuthCallback) {
        // Runs off the calling thread like login; the result is delivered only through
        // runCallback.
        Thread {
            var msg: String? = null
            DubbingLog.d("Start checking the license.", DubbingAction.AUTH)
            // A null or empty license ends the check with the message "No license." and makes no
            // server request.
            val license = DownloadModelUtil.mInstance.readLicense()
            if (license.isNullOrEmpty()) {
                msg = "No license."
                DubbingLog.e("No license file found.", DubbingAction.AUTH)
            } else {
                try {
                    // checkLicense returns a JSON string for the given license and package name; a
                    // null or empty reply is treated as a license error.
                    val checkLicense = SpeechTranscriberRequest.mInstance.checkLicense(license, pkgName)
                    if (!checkLicense.isNullOrEmpty()) {
                        val licenseObj = JSONObject(checkLicense)
                        val hasSpeakers = licenseObj.has("speakers")
                        val hasBinFiles = licenseObj.has("binFiles")
                        // Both keys are required because processVoiceList calls getJSONArray on
                        // each, and a missing key would throw JSONException.
                        if (hasSpeakers && hasBinFiles) {
                            // Passing true keeps voice and model paths as the file names given in
                            // the license, instead of hashing them.
                            msg = processVoiceList(licenseObj, true)
                            if (!msg.isNullOrEmpty()) {
                                msg = "License error: $msg"
                                DubbingLog.e("License error: $msg", DubbingAction.AUTH)
                            }
                        } else {
                            msg = "License error."
                            DubbingLog.e("License error.", DubbingAction.AUTH)
                        }
                    } else {
                        msg = "License error."
                        DubbingLog.e("License error.", DubbingAction.AUTH)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    msg = "License parsing error."
                    DubbingLog.e("License parsing error.", DubbingAction.AUTH)
                }
            }
            // The license path has no separate login or version step, so both codes are copied
            // from voiceCode. As a result, isLegal() depends only on the voice result. Branches
            // that fail before processVoiceList do not assign voiceCode, so whatever it held
            // before is what gets copied and reported.
            loginCode = voiceCode
            versionCode = voiceCode
            // Called before the "finished" log line, but the callback itself runs later on the
            // Handler's thread.
            runCallback(mainHandler, callback, msg, voiceCode)
            DubbingLog.d("License check finished.", DubbingAction.AUTH)
        }.start()
    }

    /**
     * Posts the callback to the Handler's thread. With a null Handler the callback is never
     * invoked. A null code is reported as UNKNOWN_ERROR.
     */
    private fun runCallback(mainHandler: Handler?, callback: AuthCallback, msg: String?, authCode: DubbingEngineCode?) {
        mainHandler?.post {
            callback.onAuthResult(DubbingAction.AUTH, authCode ?: DubbingEngineCode.UNKNOWN_ERROR, msg)
        }
    }

    /**
     * Sends a GET request to getSpeakerList. It sets voiceCode directly on transport or server
     * errors, and otherwise through processVoiceList. It returns the message to show, or null.
     */
    private fun loadVoiceList(token: String): String? {
        // 构建请求
        val url = URL(mHost + baseUrl + "getSpeakerList")
        // 打开连接
        val conn = url.openConnection() as? HttpsURLConnection
        // Declared outside the try block so the finally block can close it even after a failure.
        var ins: InputStream? = null
        var authMsg: String? = null
        // If openConnection does not give an HttpsURLConnection, for example with an http host set
        // through dubbing.host, the safe cast yields null. In that case the whole block is
        // skipped, null is returned, and voiceCode is left untouched.
        conn?.apply {
            //设置当前请求方式
            requestMethod = "GET"
            //设置连接服务器超时时间
            connectTimeout = 10000
            //设置读取数据超时时间
            readTimeout = 10000
            //设置是否从httpUrlConnection读入
            doInput = true
            //设置是否使用缓存
            useCaches = false
            // 添加请求头
            setHeader(this, token)
            // Any exception, such as a timeout or a missing JSON key, is printed and swallowed.
            // authMsg then stays null, and voiceCode keeps whatever was last assigned.
            try {
                //开始连接
                connect()
                val code = responseCode
                //当响应码为200时(操作成功)，获取响应数据
                if (code == 200) {
                    // 成功
                    ins = inputStream
                    val result = convertStreamToString(ins!!)
                    // convertStreamToString returns an empty string for an empty body and also
                    // after a read error, so both cases are treated as a server error here.
                    if (result.isEmpty()) {
                        voiceCode = DubbingEngineCode.NET_REQUEST_ERROR
                        DubbingLog.e("Load voice list failed, server error.", DubbingAction.AUTH)
                    } else {
                        // voiceListResult turns the raw body into a JSON string. That string is
                        // expected to carry "code", plus either "data" on success or "msg" on
                        // failure.
                        val checkResult = SpeechTranscriberRequest.mInstance.voiceListResult(result)
                        if (!checkResult.isNullOrEmpty()) {
                            val jsonObj = JSONObject(checkResult)
                            val resultCode = jsonObj.getInt("code")
                            // A code of 0 means success. Its "data" object must then contain the
                            // "speakers" and "binFiles" arrays.
                            if (resultCode == 0) {
                                // 获取返回对象
                                val dataObj = jsonObj.getJSONObject("data")
                                authMsg = processVoiceList(dataObj, false)
                            } else {
                                val msg = jsonObj.getString("msg")
                                voiceCode = DubbingEngineCode.NET_AUTH_ERROR
                                // Combines the server code and message, so code 5 with msg "x"
                                // becomes "5 x".
                                authMsg = "$resultCode $msg"
                                DubbingLog.e("Load voice list failed. Error: $authMsg.", DubbingAction.AUTH)
                            }
                        } else {
                            voiceCode = DubbingEngineCode.NET_AUTH_ERROR
                            authMsg = "Load voice list failed."
                            DubbingLog.e("Load voice list failed.", DubbingAction.AUTH)
                        }
                    }
                } else {
                    // 失败
                    voiceCode = DubbingEngineCode.NET_REQUEST_ERROR
                    DubbingLog.e("Load voice list failed. Response code: $code.", DubbingAction.AUTH)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The stream is closed before disconnect, in every outcome.
                ins?.close()
                disconnect()
            }
        }
        return authMsg
    }

    /**
     * Builds Voice and ModelFile objects from the two arrays and stores them in DownloadModelUtil.
     * It sets voiceCode and returns null on success or a message on failure. A missing "speakers"
     * or "binFiles" key throws JSONException to the caller.
     */
    private fun processVoiceList(data: JSONObject, isLicense: Boolean): String? {
        var authMsg: String? = null
        // 获取音色列表
        val list = data.getJSONArray("speakers")
        // 获取模型列表
        val binList = data.getJSONArray("binFiles")
        // 模型文件对象列表
        val binFiles: ArrayList<ModelFile> = ArrayList()
        // 音色对象列表
        val voiceList: ArrayList<Voice> = ArrayList()
        // 更新音色对象列表
        if (list.length() > 0) {
            // Voice entries that lack id, name or speakerInfo, or whose binFileIds is absent or
            // empty, are skipped without any message.
            for (i in 0 until list.length()) {
                val obj = list.getJSONObject(i)
                val hasId = obj.has("id")
                val hasName = obj.has("name")
                val hasInfo = obj.has("speakerInfo")
                if (hasId && hasName && hasInfo) {
                    val id = obj.getInt("id")
                    val name = obj.getString("name")
                    val info = obj.getString("speakerInfo")
                    if (obj.has("binFileIds")) {
                        // 模型文件列表
                        val bids = obj.getJSONArray("binFileIds")
                        if (bids.length() != 0) {
                            val binFileIds: ArrayList<Int> = ArrayList()
                            for (j in 0 until bids.length()) {
                                binFileIds.add(bids.getInt(j))
                            }
                            // Online replies get a 32-character hex MD5 of speakerInfo as the
                            // local path; license data uses speakerInfo unchanged.
                            val path = if (isLicense) info else createFileName(info)
                            val voice = Voice(id, name, path, info, binFileIds)
                            voiceList.add(voice)
                        }
                    }
                }
            }
            // Called only when "speakers" is non-empty, so an empty array leaves
            // DownloadModelUtil's earlier list in place. If every entry is skipped, an empty list
            // is stored.
            DownloadModelUtil.mInstance.setVoiceList(voiceList)
        }
        // 更新模型对象列表
        if (binList.length() > 0) {
            for (i in 0 until binList.length()) {
                // Unlike speakers, model entries are not checked. A missing id, bid or file throws
                // JSONException, while a missing size becomes 0.
                val obj = binList.getJSONObject(i)
                val id = obj.getInt("id")
                val bid = obj.getInt("bid")
                val info = obj.getString("file")
                val size = if (obj.has("size")) obj.getLong("size") else 0L
                val path = if (isLicense) info else createFileName(info)
                val file = ModelFile(id, bid, info, size, path)
                binFiles.add(file)
            }
            // As with voices, an empty "binFiles" array leaves the earlier model list unchanged.
            DownloadModelUtil.mInstance.setModelList(binFiles)
        }
        // SUCCESS needs at least one usable voice and one model file. The voice check comes first,
        // so when both are empty the message is "No available voice.".
        voiceCode = if (voiceList.isEmpty()) {
            authMsg = "No available voice."
            DubbingLog.e("Load voice list failed. Error: $authMsg", DubbingAction.AUTH)
            DubbingEngineCode.NET_AUTH_ERROR
        } else if (binFiles.isEmpty()) {
            authMsg = "No available model."
            DubbingLog.e("Load voice list failed. Error: $authMsg", DubbingAction.AUTH)
            DubbingEngineCode.NET_AUTH_ERROR
        } else DubbingEngineCode.SUCCESS
        return authMsg
    }

    /**
     * 以路径的MD5十六进制串作为文件名，失败时返回原路径
     */
    private fun createFileName(path: String): String {
        // Each digest byte is masked to 0..255 and written as two hex digits. For example, byte -1
        // becomes "ff" and byte 10 becomes "0a". The 16 MD5 bytes therefore give 32 characters,
        // and toByteArray uses UTF-8.
        var result = ""
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            val bytes = md5.digest(path.toByteArray())
            for (b in bytes) {
                var temp = Integer.toHexString(b.toInt() and 0xff)
                if (temp.length == 1) {
                    temp = "0$temp"
                }
                result += temp
            }
            result
        } catch (e: Exception) {
            // Falls back to the unhashed path if MD5 is not available.
            path
        }
    }

    /**
     * Sends a POST with no body to checkVersion. It sets versionCode, and on rejection returns the
     * EngineCode as text. The structure is the same as login.
     */
    private fun checkVersion(token: String): String? {
        var authMsg: String? = null
        // 构建请求
        val url = URL(mHost + baseUrl + "checkVersion")
        // 打开连接
        val conn = url.openConnection() as? HttpsURLConnection
        var ins: InputStream? = null
        conn?.apply {
            //设置当前请求方式
            requestMethod = "POST"
            //设置连接服务器超时时间
            connectTimeout = 10000
            //设置读取数据超时时间
            readTimeout = 10000
            //设置是否从httpUrlConnection读入
            doInput = true
            //设置是否使用缓存
            useCaches = false
            // 添加请求头
            setHeader(this, token)
            try {
                //开始连接
                connect()
                val code = responseCode
                //当响应码为200时(操作成功)，获取响应数据
                if (code == 200) {
                    ins = inputStream
                    // 判断结果
                    val result = convertStreamToString(ins!!)
                    if (result.isEmpty()) {
                        versionCode = DubbingEngineCode.NET_REQUEST_ERROR
                        // The non-null assertion holds because versionCode was assigned on the
                        // line above.
                        DubbingLog.e("Sdk version check result: ${versionCode!!.name}.", DubbingAction.AUTH)
                    } else {
                        // checkVersionResult interprets the body and returns an EngineCode; only
                        // EngineCode.SUCCESS counts as a pass.
                        val resultCode = SpeechTranscriberRequest.mInstance.checkVersionResult(result)
                        if (resultCode == EngineCode.SUCCESS) {
                            versionCode = DubbingEngineCode.SUCCESS
                            DubbingLog.d("Sdk version check succeeded.", DubbingAction.AUTH)
                        } else {
                            versionCode = DubbingEngineCode.NET_AUTH_ERROR
                            authMsg = resultCode.toString()
                            DubbingLog.e("Sdk version check error: $authMsg.", DubbingAction.AUTH)
                        }
                    }
                } else {
                    // 失败
                    versionCode = DubbingEngineCode.NET_REQUEST_ERROR
                    DubbingLog.e("Sdk version check. Response code: $code.", DubbingAction.AUTH)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                ins?.close()
                disconnect()
            }
        }
        return authMsg
    }

    /**
     * Sends a POST with no body to login and records the result in loginCode. An empty body or a
     * non-200 status gives NET_REQUEST_ERROR, and a rejected body gives NET_AUTH_ERROR.
     */
    private fun login(token: String): String? {
        var authMsg: String? = null
        // 构建请求
        val url = URL(mHost + baseUrl + "login")
        // 打开连接
        val conn = url.openConnection() as? HttpsURLConnection
        var ins: InputStream? = null
        conn?.apply {
            //设置当前请求方式
            requestMethod = "POST"
            //设置连接服务器超时时间
            connectTimeout = 10000
            //设置读取数据超时时间
            readTimeout = 10000
            //设置是否从httpUrlConnection读入
            doInput = true
            //设置是否使用缓存
            useCaches = false
            // 添加请求头
            setHeader(this, token)
            try {
                //开始连接
                connect()
                //当响应码为200时(操作成功)，获取响应数据
                val code = responseCode
                if (code == 200) {
                    ins = inputStream
                    val result = convertStreamToString(ins!!)
                    if (result.isEmpty()) {
                        loginCode = DubbingEngineCode.NET_REQUEST_ERROR
                        DubbingLog.e("Login failed, server error.", DubbingAction.AUTH)
                    } else {
                        // loginResult interprets the body; on rejection, its EngineCode text
                        // becomes the message returned to the caller.
                        val resultCode = SpeechTranscriberRequest.mInstance.loginResult(result)
                        if (resultCode == EngineCode.SUCCESS) {
                            loginCode = DubbingEngineCode.SUCCESS
                            DubbingLog.d("Login succeeded.", DubbingAction.AUTH)
                        } else {
                            loginCode = DubbingEngineCode.NET_AUTH_ERROR
                            authMsg = resultCode.toString()
                            DubbingLog.e("Login failed: Auth error.", DubbingAction.AUTH)
                        }
                    }
                } else {
                    // 鉴权失败
                    loginCode = DubbingEngineCode.NET_REQUEST_ERROR
                    DubbingLog.e("Login failed. Response code: $code.", DubbingAction.AUTH)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                ins?.close()
                disconnect()
            }
        }
        return authMsg
    }

    /**
     * 设置音色
     */
    fun setSpeaker(voiceId: Int, token: String, callback: AuthCallback) {
        // Unlike login, the callback is called directly on this worker thread rather than through
        // a Handler, so callers must switch threads themselves.
        Thread {
            // Starts as UNKNOWN_ERROR, so a thrown exception or a missing HTTPS connection is
            // reported with that code.
            var resultCode = DubbingEngineCode.UNKNOWN_ERROR
            var authMsg: String? = null
            val url = URL(mHost + baseUrl + "setSpeaker")
            // The voice id is encoded by requestParam and sent as the form body; a null result
            // sends an empty body.
            val encodeParam = SpeechTranscriberRequest.mInstance.requestParam(voiceId.toString()) ?: ""
            val conn = url.openConnection() as? HttpsURLConnection
            var ins: InputStream? = null
            var outs: OutputStream? = null
            conn?.apply {
                //设置当前请求方式
                requestMethod = "POST"
                //设置连接服务器超时时间
                connectTimeout = 10000
                //设置读取数据超时时间
                readTimeout = 10000
                //设置是否从httpUrlConnection读入
                doInput = true
                //设置是否向httpUrlConnection输出
                doOutput = true
                //设置是否使用缓存
                useCaches = false
                // 添加请求头
                setHeader(this, token)
                try {
                    //开始连接
                    connect()
                    // 写数据
                    outs = outputStream
                    // The body must be written before responseCode is read, because reading the
                    // response sends the request and closes it for writing.
                    outs!!.write(encodeParam.toByteArray())
                    val code = responseCode
                    // 当响应码为200时(操作成功)，获取响应数据
                    if (code == 200) {
                        // 成功
                        ins = inputStream
                        val result = convertStreamToString(ins!!)
                        if (result.isEmpty()) {
                            resultCode = DubbingEngineCode.NET_REQUEST_ERROR
                            DubbingLog.e("Set voice failed, server error.", DubbingAction.SET_VOICE)
                        } else {
                            // Passes the server reply and the voice id to
                            // SpeechTranscriberRequest, which decides whether the voice was
                            // applied.
                            val ret = SpeechTranscriberRequest.mInstance.setSpeaker(result, voiceId)
                            if (ret == EngineCode.SUCCESS) {
                                resultCode = DubbingEngineCode.SUCCESS
                                DubbingLog.d("Set voice succeeded.", DubbingAction.SET_VOICE)
                            } else {
                                resultCode = DubbingEngineCode.NET_AUTH_ERROR
                                authMsg = ret.toString()
                                DubbingLog.e("Set voice failed. Auth error: $authMsg.", DubbingAction.SET_VOICE)
                            }
                        }
                    } else {
                        // 失败
                        resultCode = DubbingEngineCode.NET_REQUEST_ERROR
                        DubbingLog.e("Set voice failed. Response code: $code", DubbingAction.SET_VOICE)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // The output stream, the input stream and the connection are closed in that
                    // order, whether the request succeeded or failed.
                    outs?.close()
                    ins?.close()
                    disconnect()
                }
            }
            callback.onAuthResult(DubbingAction.SET_VOICE, resultCode, authMsg)
        }.start()
    }

    /**
     * 直接在本地设置音色，不请求服务器
     * @param voiceId voiceId
     * @param callback 回调
     */
    fun setSpeakerFast(voiceId: Int, callback: AuthCallback) {
        Thread {
            // Makes the same call as setSpeaker but with no server reply. A failure therefore maps
            // to ENGINE_STATUS_ERROR instead of a network code.
            val ret = SpeechTranscriberRequest.mInstance.setSpeaker("", voiceId)
            val resultCode: DubbingEngineCode
            var authMsg: String? = null
            if (ret == EngineCode.SUCCESS) {
                DubbingLog.d("Set voice succeeded.", DubbingAction.SET_VOICE)
                resultCode = DubbingEngineCode.SUCCESS
            } else {
                resultCode = DubbingEngineCode.ENGINE_STATUS_ERROR
                authMsg = ret.toString()
                DubbingLog.e("Set voice failed. Error: $ret.", DubbingAction.SET_VOICE)
            }
            callback.onAuthResult(DubbingAction.SET_VOICE, resultCode, authMsg)
        }.start()
    }

    /**
     * 授权ping
     */
    fun heartbeat(token: String): Boolean {
        // Runs on the caller's thread and blocks for the request, which can take up to the
        // 10-second connect timeout plus the 10-second read timeout.
        var pingSuccess = false
        // 构建请求
        val url = URL(mHost + baseUrl + "ping")
        // 打开连接
        val conn = url.openConnection() as? HttpsURLConnection
        var ins: InputStream? = null
        conn?.apply {
            //设置当前请求方式
            requestMethod = "GET"
            //设置连接服务器超时时间
            connectTimeout = 10000
            //设置读取数据超时时间
            readTimeout = 10000
            //设置是否从httpUrlConnection读入
            doInput = true
            //设置是否使用缓存
            useCaches = false
            // 添加请求头
            setHeader(this, token)
            try {
                //开始连接
                connect()
                val code = responseCode
                //当响应码为200时(操作成功)，获取响应数据
                if (code == 200) {
                    // 拿到数据返回值
                    ins = inputStream
                    val result = convertStreamToString(ins!!)
                    if (result.isEmpty()) {
                        DubbingLog.e("Ping failed, server error.", DubbingAction.AUTH)
                    } else {
                        // Interprets the ping body with loginResult, but only returns a boolean;
                        // none of the three status codes change.
                        val resultCode = SpeechTranscriberRequest.mInstance.loginResult(result)
                        if (resultCode == EngineCode.SUCCESS) {
                            pingSuccess = true
                            DubbingLog.d("Ping succeeded.", DubbingAction.AUTH)
                        } else {
                            DubbingLog.e("Ping error: $resultCode.", DubbingAction.AUTH)
                        }
                    }
                } else {
                    // 鉴权失败
                    DubbingLog.e("Ping error. Response code: $code.", DubbingAction.AUTH)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                ins?.close()
                disconnect()
            }
        }
        return pingSuccess
    }

    /**
     * 从输入流中转成字符串
     * @param inputStream 输入流
     * @return 字符串
     */
    private fun convertStreamToString(inputStream: InputStream): String {
        // Reads the stream line by line and joins the lines with "\n", so a trailing newline is
        // dropped. A separator is added only once the buffer is non-empty, so empty leading lines
        // vanish: lines "", "a" give "a".
        var bufferedReader: BufferedReader? = null
        val stringBuffer = StringBuffer()
        try {
            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                if (stringBuffer.isNotEmpty()) {
                    stringBuffer.append("\n")
                }
                stringBuffer.append(line)
            }
        } catch (e: IOException) {
            // After an IOException, whatever was read so far is returned, which may be empty or
            // partial.
            DubbingLog.e("Convert stream to string exception: ${e.message}.")
            e.printStackTrace()
        } finally {
            try {
                // Closing the reader also closes the wrapped stream, so the callers' later
                // ins?.close() acts on an already closed stream.
                bufferedReader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return stringBuffer.toString()
    }

    /**
     * 获取User-Agent信息
     *
     * @return User-Agent信息
     */
    private fun getUserAgentInfo(): String {
        // For example, SDK 30 on an arm64-v8a device gives
        // "dubbing:sdkra/v3.0.0;os:android/30/arm64-v8a".
        val sdkVersion: String = Build.VERSION.SDK_INT.toString()
        val releaseVersion: String = Build.CPU_ABI
        //format the userAgent info
        return "dubbing:sdkra/$version;os:android/$sdkVersion/$releaseVersion"
    }

    /**
     * 设置头部信息
     * @param conn connection
     * @param token token
     */
    private fun setHeader(conn: HttpsURLConnection, token: String) {
        //设置Content-Type请求头
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        //	 设置authorization请求头
        conn.setRequestProperty("Authorization", token)
        //  设置自定义的User-Agent请求头
        conn.setRequestProperty("User-Agent", getUserAgentInfo())
    }

    /**
     * Resets all three codes, so isLegal() is false until login or licenseLogin runs again. The
     * voice and model lists already handed to DownloadModelUtil are not cleared here.
     */
    fun release() {
        loginCode = null
        versionCode = null
        voiceCode = null
        DubbingLog.d("Auth util released.")
    }

}
