/*
 * Holds one shared registry of model and voice resources keyed by local file name, finds which of
 * them are absent from the resource directory, and downloads those over HTTPS on a single worker
 * thread. init or isModelReady sets the directory, while setModelList and setVoiceList rebuild the
 * name map that checkModelFiles, cleanModelDir and startDownload read. Each file is streamed into
 * a .tmp sibling and renamed only after a full-length download, and progress, completion or error
 * goes to the DownloadCallback. The downloadThread field is shared by callers and the worker:
 * release clears it, which stops the worker after its current chunk and suppresses its final
 * callback.
 */
package com.torrino.dubbing.sdk.util

import android.content.Context
import com.torrino.dubbing.sdk.DubbingAction
import com.torrino.dubbing.sdk.DubbingFile
import com.torrino.dubbing.sdk.ModelFile
import com.torrino.dubbing.sdk.Voice
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * @Description 模型资源下载
 */
class DownloadModelUtil private constructor() {

  private var context: Context? = null
  private var callback: DownloadCallback? = null
  private var downloadDir: String? = null

  private val tmpName = ".tmp"
  private val downloadLock = Object()
  /**
   * Keyed by getFileName, so a model and a voice with the same name share one entry, and the voice
   * wins because setFileList adds it last.
   */
  private var files = HashMap<String, DubbingFile>()

  private var voiceList: ArrayList<Voice>? = null
  private var modelList: ArrayList<ModelFile>? = null
  /**
   * The worker of the download in flight. A stop clears it; a worker that no longer finds itself
   * here stops at its next chunk and reports nothing.
   */
  @Volatile
  private var downloadThread: Thread? = null

  /**
   * Neither name is in files, yet cleanModelDir keeps both because of isWhiteListFile.
   */
  private var licenseName = "license"
  private var pcmName = "audio.pcm"

  private fun isWhiteListFile(fileName: String): Boolean {
    return fileName == licenseName || fileName == pcmName
  }

  internal fun getPcmPath(): String {
    return downloadDir + "/" + pcmName
  }

  internal fun setModelList(list: List<ModelFile>) {
    // This also empties the list previously returned by getModelList, once it has been copied.
    modelList = ArrayList(list).also { modelList?.clear() }
    setFileList()
    DubbingLog.d("Set model list, count: " + (modelList?.size ?: 0) + '.', DubbingAction.PREPARE)
  }

  internal fun setVoiceList(list: List<Voice>) {
    voiceList = ArrayList(list).also { voiceList?.clear() }
    setFileList()
    DubbingLog.d("Set voice list, count: " + (voiceList?.size ?: 0) + '.', DubbingAction.PREPARE)
  }

  private fun setFileList() {
    // The map is rebuilt from scratch so that entries from a replaced list do not linger.
    files.clear()
    modelList?.forEach {
      files[it.getFileName()] = it
    }
    voiceList?.forEach {
      files[it.getFileName()] = it
    }
  }

  /**
   * Returns the live list, not a copy, and the next setVoiceList empties it.
   */
  internal fun getVoiceList(): ArrayList<Voice>? {
    return voiceList
  }

  internal fun getModelList(): ArrayList<ModelFile>? {
    return modelList
  }

  companion object {
    /**
     * Created on first access, so every caller shares one directory, one set of lists and one
     * download state.
     */
    val mInstance: DownloadModelUtil by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
      DownloadModelUtil()
    }
  }

  /**
   * Context and callback are replaced on each call; if the directory cannot be created, the
   * failure is only printed.
   */
  fun init(context: Context?, resourceDir: String, callback: DownloadCallback?) {
    this.context = context
    this.callback = callback
    initDir(resourceDir)
  }

  private fun initDir(resourceDir: String) {
    try {
      downloadDir = resourceDir
      val modelDir = File(downloadDir)
      if (!modelDir.exists()) {
        val mkdirs = modelDir.mkdirs()
        DubbingLog.d("Create resource directory result: ${mkdirs}")
      } else {
        DubbingLog.d("Resource directory already exists.")
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Deletes each entry directly under the directory, including the license and PCM files, and
   * counts only successful deletes, so a non-empty subfolder is neither removed nor counted.
   */
  fun clearModelFiles(): Int {
    var deleteCount = 0
    if (downloadDir != null) {
      try {
        val fileDir = File(downloadDir)
        if (fileDir.exists()) {
          fileDir.listFiles()?.forEach {
            if (it.delete()) {
              deleteCount += 1
            }
          }
        }
        DubbingLog.d("Clear all files, count: $deleteCount.")
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
    return deleteCount
  }

  fun cleanModelDir() {
    // With an empty map every file would look stray, so nothing is deleted until a list has been
    // set.
    if (files.isEmpty()) return
    if (downloadDir != null) {
      try {
        val fileDir = File(downloadDir)
        if (fileDir.exists()) {
          fileDir.listFiles()?.forEach {
            val name = it.name
            // Keeps listed resources plus the license and PCM files, and folders such as log/;
            // stray .tmp files are deleted.
            if (files[name] == null && it.isFile) {
              if (!isWhiteListFile(name)) {
                if (it.delete()) {
                  DubbingLog.d("Clean resource directory. Delete file.")
                }
              }
            }
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  /**
   * Adopts resourceDir only while no directory is set, so a later call with another path still
   * checks the first one, and it returns false when no list is set even if files exist.
   */
  fun isModelReady(context: Context?, resourceDir: String): Boolean {
    if (context != null) {
      if (downloadDir.isNullOrEmpty()) {
        this.context = context
        initDir(resourceDir)
      }
    }
    val lackFiles = checkModelFiles()
    return files.isNotEmpty() && lackFiles.isEmpty()
  }

  fun isDownLoading(): Boolean {
    return downloadThread != null
  }

  fun startDownload() {
    // The worker is recorded before it starts, so a second call returns at once.
    if (downloadThread != null) return
    // Missing files are found on the caller's thread, and when none are missing no worker starts
    // and no callback fires.
    val lackFiles: ArrayList<DubbingFile> = checkModelFiles()
    if (lackFiles.isNotEmpty()) {
      Thread {
        // The lock serializes workers, so a restarted worker waits while a stopped one is still
        // finishing its chunk.
        synchronized(downloadLock) {
          var result = true
          // Stop at the first file that fails to download
          for (index in 0 until lackFiles.size) {
            // The index is 1-based, so three missing files report index 1, 2 and 3 with count 3.
            val downloaded = downloadModelFiles(lackFiles[index], index + 1, lackFiles.size)
            if (!downloaded) {
              result = false
              break
            }
          }
          // A stopped worker leaves the callback and the field to the download after it.
          if (downloadThread !== Thread.currentThread()) return@synchronized
          // Cleared before the callback, so that the callback may start the download again.
          downloadThread = null
          if (result) {
            callback?.onComplete()
          } else {
            callback?.onError()
          }
        }
      }.also { downloadThread = it }.start()
    }
  }

  private fun stopDownload() {
    downloadThread = null
  }

  private fun getFilePath(name: String): String {
    return downloadDir + "/" + name
  }

  private fun getTmpPath(name: String): String {
    return downloadDir + "/" + name + tmpName
  }

  /**
   * A resource counts as present whenever a file of that name exists, whatever its size; an
   * exception while iterating is swallowed and whatever was found so far is returned.
   */
  fun checkModelFiles(): ArrayList<DubbingFile> {
    val lackArr = ArrayList<DubbingFile>()
    DubbingLog.d("Resource file count: ${files.size}.", DubbingAction.PREPARE)
    try {
      files.forEach {
        val fileFullPath = downloadDir + "/" + it.key
        val file = File(fileFullPath)
        if (!file.exists()) {
          lackArr.add(it.value)
        }
      }
    } catch (e: Exception) {
    }
    DubbingLog.d("Missing resource file count: ${lackArr.size}.", DubbingAction.PREPARE)
    return lackArr
  }

  /**
   * Lines are joined with \n, so the final line break and any leading blank lines are dropped; a
   * missing, unreadable or empty license yields null.
   */
  fun readLicense(): String? {
    val fileFullPath = downloadDir + "/" + licenseName
    DubbingLog.d("License file path: $fileFullPath", DubbingAction.PREPARE)
    val file = File(fileFullPath)
    var reader: FileReader? = null
    var inBr: BufferedReader? = null
    val stringBuffer = StringBuffer()
    try {
      if (file.exists()) {
        reader = FileReader(file)
        inBr = BufferedReader(reader)
        while (true) {
          val str = inBr.readLine()
          str ?: break
          if (stringBuffer.isNotEmpty()) {
            stringBuffer.append("\n")
          }
          stringBuffer.append(str)
        }
      } else {
        DubbingLog.d("License file not found.", DubbingAction.PREPARE)
      }
    } catch (e: IOException) {
      e.printStackTrace()
    } finally {
      try {
        inBr?.close()
        reader?.close()
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }
    return if (stringBuffer.isNotEmpty()) {
      stringBuffer.toString()
    } else {
      null
    }
  }

  private fun downloadModelFiles(file: DubbingFile, index: Int, count: Int): Boolean {
    var success = false
    val downloadPath: String = file.getDownloadUrl()
    val tmpFilePath: String = getTmpPath(file.getFileName())
    val tmpFile = File(tmpFilePath)
    var inputStream: InputStream? = null
    var fileOutputStream: FileOutputStream? = null
    var conn: HttpsURLConnection? = null
    var downloadedSize = 0L
    var allSize = 0L
    try {
      // Any earlier .tmp is deleted, so each attempt starts from zero instead of resuming.
      if (tmpFile.exists()) {
        tmpFile.delete()
      }
      if (tmpFile.createNewFile()) {
        conn = URL(downloadPath).openConnection() as HttpsURLConnection
        // Asks for an uncompressed body so that the bytes read can be compared with contentLength.
        conn.setRequestProperty("Accept-Encoding", "identity")
        conn.connect()
        inputStream = conn.inputStream
        // contentLength is -1 when the server sends no length, and the size check after the loop
        // then rejects the file.
        allSize = conn.contentLength.toLong()
        if (inputStream != null) {
          DubbingLog.d("Start download, size: $allSize", DubbingAction.PREPARE)
          fileOutputStream = FileOutputStream(tmpFilePath)
          val buf: ByteArray = ByteArray(1024)
          var read: Int
          var callbackTime = System.currentTimeMillis()
          while (true) {
            read = inputStream.read(buf)
            if (read == -1) {
              break
            }
            fileOutputStream.write(buf, 0, read)
            downloadedSize += read
            val cost = System.currentTimeMillis() - callbackTime
            // For example, with allSize 2048 and 1024 bytes read, percent is 1024 * 100 / 2048 =
            // 50.
            val percent = downloadedSize * 100 / allSize
            // Progress is throttled to one report per 300 ms, but the last file reaching 100 is
            // reported without waiting.
            if (cost > 300 || index == count && percent == 100L) {
              callback?.onDownload(percent.toInt(), index, count)
              callbackTime = System.currentTimeMillis()
            }
            // stopDownload or release clears the field, ending the loop after the current chunk.
            if (downloadThread !== Thread.currentThread()) {
              break
            }
          }
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      // Any exception makes the download fail; the .tmp is left behind for the next attempt or for
      // cleanModelDir to delete.
      return success
    } finally {
      conn?.disconnect()
      inputStream?.close()
      fileOutputStream?.flush()
      fileOutputStream?.close()
    }
    // A stop breaks the loop early, so downloadedSize falls short, the rename is skipped and the
    // partial .tmp stays.
    if (downloadedSize == allSize && allSize > 0) {
      val fileFullPath = getFilePath(file.getFileName())
      val modelFile = File(fileFullPath)
      // If the rename fails, the file still counts as not downloaded.
      if (tmpFile.renameTo(modelFile)) {
        DubbingLog.d("Download completed.", DubbingAction.PREPARE)
        success = true
      }
    }
    return success
  }

  /**
   * downloadDir is kept, so isModelReady will not adopt a new directory after release.
   */
  fun release() {
    stopDownload()
    files.clear()
    modelList?.clear()
    modelList = null
    voiceList?.clear()
    voiceList = null
    context = null
    callback = null
    DubbingLog.d("Download util released.")
  }

}
