package com.torrino.dubbing.sdk.util

/**
 * @Description 下载结果回调接口
 */
interface DownloadCallback {

  /**
   * 下载进度回调，下载模型文件时触发，循环调用，直至所有文件下载完成/下载出错
   * @param percent 下载进度百分比
   * @param index 当前下载的模型序号
   * @param count 需要下载的模型总数
   */
  fun onDownload(percent: Int, index: Int, count: Int)

  /**
   * 下载完成回调，所有模型文件都下载完成时触发
   */
  fun onComplete()

  /**
   * 下载出错回调，有模型文件下载失败时触发
   */
  fun onError()
}
