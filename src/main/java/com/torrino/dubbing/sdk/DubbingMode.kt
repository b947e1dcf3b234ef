/*
 * Engine operating modes, each with an integer value: 0 for normal, 1 for pro.
 */
package com.torrino.dubbing.sdk

enum class DubbingMode(val value: Int)  {
    NORMAL_MODE(0),
    PRO_MODE(1);
}
