package com.torrino.dubbing.sdk.util

import com.torrino.dubbing.sdk.DubbingAction
import com.torrino.dubbing.sdk.DubbingEngineCode

/**
 * @Description 授权结果回调接口
 */
interface AuthCallback {

  /**
   * 授权结果回调
   * @param action 当前处理action枚举类型
   * @param code 授权处理结果状态枚举值
   * @param msg 授权处理结果错误信息
   */
  fun onAuthResult(action: DubbingAction, code: DubbingEngineCode, msg: String? = null)
}
