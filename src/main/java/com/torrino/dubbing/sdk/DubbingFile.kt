package com.torrino.dubbing.sdk

/**
 * 待下载的文件信息
 */
abstract class DubbingFile {
    abstract val fileName: String //文件名
    abstract val downloadUrl: String //下载url
    /**
     * Stored as Long so byte counts above Int.MAX_VALUE still fit.
     */
    abstract val length: Long //文件字节数
    abstract val isModelFile: Boolean
}
