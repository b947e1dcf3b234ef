/*
 * Model file description adapted to DubbingFile, where null name or url become an empty string and
 * a null length becomes 0.
 */
package com.torrino.dubbing.sdk

data class ModelFile(
    val id: Int = 0,
    val bid: Int = 0,
    val url: String? = null,
    @get:JvmName("getLength_2")
    val length: Long? = 0,
    val name: String? = null
) : DubbingFile() {
    override fun isModelFile(): Boolean = true

    override fun getFileName(): String {
        return name ?: ""
    }

    override fun getDownloadUrl(): String {
        return url ?: ""
    }

    override fun getLength(): Long {
        return length ?: 0
    }
}
