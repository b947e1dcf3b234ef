/*
 * Abstract description of a file to download; subclasses supply its name, URL, byte length and
 * model-file flag.
 */
package com.torrino.dubbing.sdk

/**
 * 待下载的文件信息
 */
abstract class DubbingFile {
    abstract fun getFileName(): String //文件名
    abstract fun getDownloadUrl(): String //下载url
    abstract fun getLength(): Long //文件字节数
    abstract fun isModelFile(): Boolean
}
