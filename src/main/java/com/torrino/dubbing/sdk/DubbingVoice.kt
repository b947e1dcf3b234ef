/*
 * Mutable data holder pairing a voice's numeric id with its display name.
 */
package com.torrino.dubbing.sdk

data class DubbingVoice(var id: Int, var name: String) {

}
