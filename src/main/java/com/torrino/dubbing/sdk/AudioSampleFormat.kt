package com.torrino.dubbing.sdk

/**
 * bytes is the size of one sample; S32 and F32 both use 4.
 */
enum class AudioSampleFormat(val bytes: Int) {
    AUDIO_PCM_U8(1),    /*!< uint8   pcm format */
    AUDIO_PCM_S16(2),   /*!< int16   pcm format */
    AUDIO_PCM_S24(3),   /*!< int24   pcm format */
    AUDIO_PCM_S32(4),   /*!< int32   pcm format */
    AUDIO_PCM_F32(4)
}
