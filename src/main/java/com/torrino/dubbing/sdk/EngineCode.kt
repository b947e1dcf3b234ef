/*
 * Integer result codes, with the success code positive and the unprepared-engine code negative.
 */
package com.torrino.dubbing.sdk

object EngineCode {
    // 成功
    val SUCCESS: Int = 10000

    // 未初始化引擎
    val UNPREPARED: Int = -10000
}
