/*
 * Describes a downloadable voice resource: a missing local file name or URL becomes an empty
 * string, the length is a fixed 2800, and isModelFile reports false.
 */
package com.torrino.dubbing.sdk

/**
 * @Description 音色模型资源
 */
data class Voice(
  var id: Int? = 0,
  var name: String? = null,
  var localFileName: String? = null,
  var url: String? = null,
  var binFileIds: List<Int>? = null
) : DubbingFile() {
  override fun getFileName(): String {
    return localFileName ?: ""
  }

  override fun getDownloadUrl(): String {
    return url ?: ""
  }

  override fun getLength(): Long {
    return 2800
  }

  override fun isModelFile(): Boolean {
    return false
  }
}
