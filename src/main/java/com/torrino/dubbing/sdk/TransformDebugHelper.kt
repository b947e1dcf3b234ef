package com.torrino.dubbing.sdk

/**
 * 变声耗时记录，由接入方实现，通过 [DubbingEngine.EngineConfig.enableTransformLog] 传入。
 * The figures are written by the dubbing thread after each processed chunk; times are in ms.
 */
abstract class TransformDebugHelper {
    var count: Int = 0 // 已变声的数据块数
    var total: Long = 0 // 总耗时
    var currentTime: Long = 0 // 最近一次耗时
    var maxTime: Long = 0 // 最大耗时
    var minTime: Long = 0 // 最小耗时

    /**
     * 重置变声元数据记录，引擎进入 STARTED 时调用
     */
    fun reset() {
        count = 0
        total = 0
        currentTime = 0
        maxTime = 0
        minTime = 0
    }

    /**
     * 有原始数据送入变声线程时调用
     */
    abstract fun start()

    /**
     * 每处理完一块数据、记录更新后调用
     */
    abstract fun onState()
}
