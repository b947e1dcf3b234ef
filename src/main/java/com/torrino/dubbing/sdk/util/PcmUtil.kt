/*
 * Converts raw PCM audio buffers between sample encodings (32-bit float, unsigned 8-bit, and
 * signed 16-, 24- and 32-bit integers) and between mono and stereo 16-bit layouts. Every
 * multi-byte sample is read and written little-endian, through ByteBuffers set to LITTLE_ENDIAN or
 * through explicit byte shifts. Integer widths change by bit shifts or by scaling with
 * SCALE_FACTOR, and the float conversions scale by 32768 through the private short-array helpers.
 * Methods with a nullable parameter return null for null input, and most integer converters also
 * log a transform error and return null when the length is not a whole number of input samples.
 */
package com.torrino.dubbing.sdk.util

import com.torrino.dubbing.sdk.AudioSampleFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

object PcmUtil {

    /**
    将FloatArray的PCM数据转为字节数组
     */
    fun floatPcm2Byte(pcmData: FloatArray): ByteArray {
        val byteBuffer = ByteBuffer.allocate(pcmData.size * 4)
        // The order must be set before asFloatBuffer, because the view takes the buffer's byte
        // order at the moment it is created; floats put through it land in the backing array
        // returned below.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.asFloatBuffer().put(pcmData)
        return byteBuffer.array()
    }

    /**
    将字节数组转为FloatArray的PCM数据
     */
    fun byte2FloatPcm(byteData: ByteArray): FloatArray? {
        var pcmData: FloatArray? = null
        // Returns null unless the length is a whole number of 4-byte floats; an empty array passes
        // and yields an empty FloatArray.
        if (byteData.size % 4 == 0) {
            val floatBuffer = ByteBuffer.wrap(byteData).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            pcmData = FloatArray(floatBuffer.remaining())
            floatBuffer.get(pcmData)
        }
        return pcmData
    }

    fun convertS16ToF32(bytePcm: ByteArray?) : FloatArray? {
        if(bytePcm == null || bytePcm.isEmpty()) return null
        // An odd trailing byte is dropped, so a one-byte input yields an empty FloatArray rather
        // than null.
        val shortPcm =  ShortArray(if(bytePcm.size % 2 == 0) bytePcm.size/2 else  (bytePcm.size - 1)/2 )
        for (i in shortPcm.indices) {
            val byteIndex = i * 2
            val low = bytePcm[byteIndex].toInt() and 0xFF
            // The high byte keeps its sign through toInt while the low byte is masked, so bytes
            // 0x00, 0x80 give -32768, which then becomes -1.0f.
            val high = bytePcm[byteIndex + 1].toInt() shl 8
            shortPcm[i] = (high or low).toShort()
        }
        return shortPcmToFloatPcm(shortPcm)
    }

    fun convertF32ToS16(floatPcm: FloatArray?) : ByteArray? {
        // Null or empty input returns null, because floatPcmToShortPcm rejects an empty array.
        floatPcm ?: return null
        val shortPcm = floatPcmToShortPcm(floatPcm) ?: return null
        val bytePcm = ByteArray(shortPcm.size * 2)
        for (i in shortPcm.indices) {
            val byteIndex = i * 2
            val sampleValue = shortPcm[i].toInt()
            // The low byte comes first: 0.5f becomes 16384, written as 0x00 then 0x40.
            bytePcm[byteIndex] = (sampleValue and 0xFF).toByte()
            bytePcm[byteIndex + 1] = (sampleValue shr 8).toByte()
        }
        return bytePcm
    }

    fun convertS8ToS16(bytes: ByteArray?): ByteArray? {
        bytes ?: return null
        val readSize = bytes.size
        // The output length is the input length times the ratio of the two formats' byte widths;
        // one 16-bit sample is written per input byte.
        val pcm16Length = readSize * (AudioSampleFormat.AUDIO_PCM_S16.bytes / AudioSampleFormat.AUDIO_PCM_U8.bytes)
        val pcm16IntData = ByteArray(pcm16Length)

        val pcm8Buffer = ByteBuffer.wrap(bytes, 0, readSize)
        val pcm16Buffer = ByteBuffer.wrap(pcm16IntData)
        pcm16Buffer.order(ByteOrder.LITTLE_ENDIAN)
        while (pcm8Buffer.hasRemaining()) {
            val unsigned8Sample = pcm8Buffer.get().toInt() and 0xFF
            // Input bytes are read as unsigned with 128 as silence, then multiplied by
            // SCALE_FACTOR (256): 0 gives -32768, 128 gives 0 and 255 gives 32512.
            val signed16Sample = ((unsigned8Sample - 128) * SCALE_FACTOR).toShort()
            val clippedSample =
                Math.max(Short.MIN_VALUE.toInt(), Math.min(Short.MAX_VALUE.toInt(), signed16Sample.toInt())).toShort()
            pcm16Buffer.putShort(clippedSample)
        }
        return pcm16IntData
    }

    fun convertS16ToS8(bytes: ByteArray?): ByteArray? {
        bytes ?: return null
        val readSize = bytes.size
        if(readSize % AudioSampleFormat.AUDIO_PCM_S16.bytes != 0) {
            DubbingLog.transformE("Convert bit 16 to bit 8 error.")
            return null
        }
        val pcm8Length =
            readSize / (AudioSampleFormat.AUDIO_PCM_S16.bytes / AudioSampleFormat.AUDIO_PCM_U8.bytes)
        val pcm8UnsignedData = ByteArray(pcm8Length)
        val pcm16Buffer = ByteBuffer.wrap(bytes, 0, readSize)
        pcm16Buffer.order(ByteOrder.LITTLE_ENDIAN)
        val pcm8Buffer = ByteBuffer.wrap(pcm8UnsignedData)
        while (pcm16Buffer.hasRemaining()) {
            val shortSample = pcm16Buffer.short
            // Integer division truncates toward zero before the 128 offset: -32768 gives 0, 32767
            // gives 255 and -1 gives 128; the clamp keeps the result within 0..255.
            var unsigned8Sample = shortSample / SCALE_FACTOR + 128
            unsigned8Sample = Math.max(0.0, Math.min(255.0, unsigned8Sample.toDouble()))
                .toInt()
            pcm8Buffer.put(unsigned8Sample.toByte())
        }
        return pcm8UnsignedData
    }

    fun convertS16ToS24(bytes: ByteArray?): ByteArray? {
        bytes ?: return null
        val readSize = bytes.size
        if (readSize % AudioSampleFormat.AUDIO_PCM_S16.bytes != 0) {
            DubbingLog.transformE("Convert bit 16 to bit 24 error.")
            return null
        }
        val sampleCount =
            readSize / AudioSampleFormat.AUDIO_PCM_S16.bytes
        val pcm24Length =
            sampleCount * AudioSampleFormat.AUDIO_PCM_S24.bytes
        val pcm24Data = ByteArray(pcm24Length)
        val pcm16Buffer = ByteBuffer.wrap(bytes, 0, readSize)
        pcm16Buffer.order(ByteOrder.LITTLE_ENDIAN)
        val pcm24Buffer = ByteBuffer.wrap(pcm24Data)
        while (pcm16Buffer.hasRemaining()) {
            val sample16 = pcm16Buffer.short // 16bit 一次读两个字节
            // The arithmetic shift keeps the sign, so -1 becomes -256 and is stored as bytes 0x00,
            // 0xFF, 0xFF.
            val sample24 = sample16.toInt() shl 8 // 左移8位扩展为24bit
            write24BitSample(pcm24Buffer, sample24)
        }
        return pcm24Data
    }

    fun convertS24ToS16(bytes: ByteArray?): ByteArray? {
        bytes ?: return null
        val readSize = bytes.size
        if (readSize % AudioSampleFormat.AUDIO_PCM_S24.bytes != 0) {
            DubbingLog.transformE("Convert bit 24 to bit 16 error.")
            return null
        }
        val sampleCount =
            readSize / AudioSampleFormat.AUDIO_PCM_S24.bytes
        val pcm16Length =
            sampleCount * AudioSampleFormat.AUDIO_PCM_S16.bytes
        val pcm16Data = ByteArray(pcm16Length)
        val pcm24Buffer = ByteBuffer.wrap(bytes, 0, readSize)
        val pcm16Buffer = ByteBuffer.wrap(pcm16Data)
        pcm16Buffer.order(ByteOrder.LITTLE_ENDIAN)
        while (pcm24Buffer.hasRemaining()) {
            val sample24 = parse24BitSample(pcm24Buffer)
            // The arithmetic right shift drops the low 8 bits and keeps the sign, so -256 returns
            // to -1, reversing convertS16ToS24 exactly.
            var sample16 = sample24 shr 8 // 右移 8 位缩减为 16bit
            sample16 =
                Math.max(Short.MIN_VALUE.toInt(), Math.min(Short.MAX_VALUE.toInt(), sample16)) // 限制在 16bit 范围内
            pcm16Buffer.putShort(sample16.toShort()) // 16bit 一次写两个字节
        }
        return pcm16Data
    }


    /**
     * 将 24bit 数据写入字节数组
     */
    private fun write24BitSample(buffer: ByteBuffer, sample24: Int) {
        val pSample24 = sample24 and 0xFFFFFF // 保留 24bit 数据
        // Bytes are put one at a time, least significant first, so the buffer's own byte order has
        // no effect and the output is little-endian.
        buffer.put((pSample24 and 0xFF).toByte()) // 写入最低 8 位
        buffer.put((pSample24 shr 8 and 0xFF).toByte()) // 写入中间 8 位
        buffer.put((pSample24 shr 16 and 0xFF).toByte()) // 写入最高 8 位
    }

    /**
     * 解析 24bit 数据
     */
    private fun parse24BitSample(buffer: ByteBuffer): Int {
        val b0 = buffer.get().toInt() and 0xFF
        val b1 = buffer.get().toInt() and 0xFF
        val b2 = buffer.get().toInt() and 0xFF
        var sample24 = (b2 shl 16) or (b1 shl 8) or b0 // 重新组合 24bit 数据
        // When bit 23 is set, the top byte is filled with ones so the Int is negative: bytes 0x00,
        // 0xFF, 0xFF assemble to 0xFFFF00 and become -256.
        if (sample24 and 0x800000 != 0) { // 处理负数（24bit 最高位符号扩展）
            sample24 = sample24 or -0x1000000
        }
        return sample24
    }

    private const val SHIFT_BITS: Int = 8 // 16位转8位的右移位数（16-8=8）
    /**
     * Equals 256, the step between one 8-bit level and one 16-bit level, used by convertS8ToS16
     * and convertS16ToS8.
     */
    private const val SCALE_FACTOR = 1 shl SHIFT_BITS

    /**
     * 将 Float 数组转换为 Short 数组
     *
     * @param floatPcm 输入的 Float 类型 PCM 数组
     * @return 转换后的 Short 类型 PCM 数组
     */
    private fun floatPcmToShortPcm(floatPcm: FloatArray): ShortArray? {
        if (floatPcm.isEmpty()) {
            return null
        }
        val shortPcm = ShortArray(floatPcm.size)
        for (i in floatPcm.indices) {
            // Scales by 32768 and clamps to -32768..32767, so 1.0f becomes 32767 while -1.0f stays
            // -32768; toInt then truncates toward zero, so 0.00002f gives 0.
            var temp = floatPcm[i] * 32768.0f // 缩放到 Short 范围
            temp = if (temp > Short.MAX_VALUE) Short.MAX_VALUE.toFloat() else if (temp < Short.MIN_VALUE) Short.MIN_VALUE.toFloat() else temp
            shortPcm[i] = temp.toInt().toShort()
        }
        return shortPcm
    }

    /**
     * 将 Short 数组转换为 Float 数组
     *
     * @param shortPcm 输入的 Short 类型 PCM 数组
     * @return 转换后的 Float 类型 PCM 数组
     */
    private fun shortPcmToFloatPcm(shortPcm: ShortArray): FloatArray {
        if (shortPcm.isEmpty()) {
            return floatArrayOf()
        }
        val floatPcm = FloatArray(shortPcm.size)
        for (i in shortPcm.indices) {
            // The output lies between -1.0 and 32767/32768, and -32768 maps to exactly -1.0f.
            floatPcm[i] = shortPcm[i] / 32768.0f //缩放到 [-1.0,1.0]因子
        }
        return floatPcm
    }

    /**
     * 将 16位 短整数 (Short PCM) 数据转换为 32位 整数 (Int PCM) 数据
     *
     * @param bytes 16位 短整数的 PCM 数据 (ByteArray 格式)
     * @return 转换后的 32位 整数 PCM 数据 (ByteArray 格式)
     */
    fun convertS16ToS32(bytes: ByteArray?): ByteArray? {
        bytes ?: return null
        val readSize = bytes.size
        if (readSize % AudioSampleFormat.AUDIO_PCM_S16.bytes != 0) {
            DubbingLog.transformE("Convert bit 16 to bit 32 error.")
            return null
        }
        val pcm32Length =
            readSize * (AudioSampleFormat.AUDIO_PCM_S32.bytes / AudioSampleFormat.AUDIO_PCM_S16.bytes)
        val pcm32IntData = ByteArray(pcm32Length)

        val pcm16Buffer = ByteBuffer.wrap(bytes, 0, readSize)
        pcm16Buffer.order(ByteOrder.LITTLE_ENDIAN)
        val pcm32Buffer = ByteBuffer.wrap(pcm32IntData)
        pcm32Buffer.order(ByteOrder.LITTLE_ENDIAN)

        while (pcm16Buffer.hasRemaining()) {
            val shortSample = pcm16Buffer.short // 16bit 一次读两个字节
            // 左移 16 位扩展为 32 位，填充低 16 位
            val intSample = shortSample.toInt() shl 16
            pcm32Buffer.putInt(intSample) // 32bit 一次写四个字节
        }
        return pcm32IntData
    }

    /**
     * 将 32位 整数 (Int PCM) 数据转换为 16位 短整数 (Short PCM) 数据
     *
     * @param bytes 32位 整数的 PCM 数据 (ByteArray 格式)
     * @return 转换后的 16位 短整数 PCM 数据 (ByteArray 格式)
     */
    fun convertS32ToS16(bytes: ByteArray?): ByteArray? {
        bytes ?: return null
        val readSize = bytes.size
        if (readSize % AudioSampleFormat.AUDIO_PCM_S32.bytes != 0) {
            DubbingLog.transformE("Convert bit 32 to bit 16 error.")
            return null
        }

        val pcm16Length =
            readSize / (AudioSampleFormat.AUDIO_PCM_S32.bytes / AudioSampleFormat.AUDIO_PCM_S16.bytes)
        val pcm16Data = ByteArray(pcm16Length)

        val pcm32Buffer = ByteBuffer.wrap(bytes, 0, readSize)
        pcm32Buffer.order(ByteOrder.LITTLE_ENDIAN)
        val pcm16Buffer = ByteBuffer.wrap(pcm16Data)
        pcm16Buffer.order(ByteOrder.LITTLE_ENDIAN)
        while (pcm32Buffer.hasRemaining()) {
            val intSample = pcm32Buffer.int
            // Right shift 16 bits to reduce to 16-bit data (keep high 16 bits)
            // Limit to 16-bit range
            val sample16 = Math.max(Short.MIN_VALUE.toInt(), Math.min(Short.MAX_VALUE.toInt(), intSample shr 16)).toShort()
            pcm16Buffer.putShort(sample16) // 16bit 一次写两个字节
        }
        return pcm16Data
    }

    /**
     * 将单声道 16位 PCM 音频数据转换为双声道 16位 PCM 音频数据 (左右声道复制)
     *
     * @param bytes 单声道 16位 PCM ByteArray 数据
     * @return 双声道 16位 PCM ByteArray 数据 (转换失败则返回 null)
     */
    fun convertToStereo(bytes: ByteArray): ByteArray? {

        val readSize = bytes.size
        if (readSize % AudioSampleFormat.AUDIO_PCM_S16.bytes != 0) {
            DubbingLog.transformE("Convert to stereo error.")
            return null
        }

        // Each mono sample is written twice, left then right, so the output is twice the input
        // length.
        val stereoLength = readSize * 2 // Double the size for stereo
        val stereoData = ByteArray(stereoLength)

        val monoBuffer = ByteBuffer.wrap(bytes, 0, readSize)
        monoBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val stereoBuffer = ByteBuffer.wrap(stereoData)
        stereoBuffer.order(ByteOrder.LITTLE_ENDIAN)
        while (monoBuffer.hasRemaining()) {
            val monoSample = monoBuffer.short // 16bit 一次读两个字节
            stereoBuffer.putShort(monoSample) // 16bit 一次写两个字节
            stereoBuffer.putShort(monoSample) // 16bit 一次写两个字节
        }
        return stereoData
    }

    /**
     * 将双声道 16位 PCM 音频数据转换为单声道 16位 PCM 音频数据 (左右声道取平均)
     *
     * @param bytes 双声道 16位 PCM ByteArray 数据
     * @return 单声道 16位 PCM ByteArray 数据
     */
    fun convertToMono(bytes: ByteArray): ByteArray {
        val readSize = bytes.size
        val monoLength = readSize / 2 // Half the size for mono
        val monoData = ByteArray(monoLength)

        val stereoBuffer = ByteBuffer.wrap(bytes, 0, readSize)
        stereoBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val monoBuffer = ByteBuffer.wrap(monoData)
        monoBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // The loop stops once less than one full left/right frame of two 16-bit samples remains.
        while (stereoBuffer.hasRemaining() && stereoBuffer.remaining() >= AudioSampleFormat.AUDIO_PCM_S16.bytes * 2) {
            val left = stereoBuffer.short // 16bit 一次读两个字节
            val right = stereoBuffer.short // 16bit 一次读两个字节
            // The shorts are summed as Int, so 32767 + 32767 cannot overflow; the division
            // truncates toward zero, so -3 and 0 give -1.
            val monoSample = (left + right) / 2 // Average of left and right channels
            val clampedSample = Math.max(Short.MIN_VALUE.toInt(), Math.min(Short.MAX_VALUE.toInt(), monoSample)).toShort()
            monoBuffer.putShort(clampedSample) // 16bit 一次写两个字节
        }
        return monoData
    }
}
