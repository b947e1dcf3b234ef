/*
 * Checks PcmUtil's conversions between sample formats on small little-endian inputs whose bytes
 * are known. Several converters return null when the input is not a whole number of samples.
 * convertS16ToF32 drops a trailing odd byte instead, and convertToMono leaves a half frame's
 * output bytes at zero. The wider integer formats carry the S16 value in their top bytes, and U8
 * puts silence at 128.
 */
package com.torrino.dubbing.sdk.util

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PcmUtilTest {

    private fun s16(vararg samples: Int): ByteArray {
        val buffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { buffer.putShort(it.toShort()) }
        return buffer.array()
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun floatSamplesAndTheirBytesAreLittleEndianAndNeedWholeFloats() {
        val data = PcmUtil.floatPcm2Byte(floatArrayOf(1f, -0.5f))
        // 1f is 0x3F800000 and -0.5f is 0xBF000000, written low byte first.
        assertArrayEquals(bytes(0, 0, 0x80, 0x3F, 0, 0, 0, 0xBF), data)
        assertArrayEquals(floatArrayOf(1f, -0.5f), PcmUtil.byte2FloatPcm(data), 0f)
        // 6 bytes is one and a half floats, so the result is null.
        assertNull(PcmUtil.byte2FloatPcm(ByteArray(6)))
    }

    @Test
    fun s16AndF32ScaleBy32768AndClampAtTheTop() {
        // The odd trailing byte is dropped.
        assertArrayEquals(floatArrayOf(-1f, 32767 / 32768f), PcmUtil.convertS16ToF32(s16(-32768, 32767) + bytes(5)), 0f)
        assertNull(PcmUtil.convertS16ToF32(ByteArray(0)))
        // 1f gives 32767, not 32768, which a short cannot hold, while -1f reaches -32768 and 0.5f
        // gives 16384.
        assertArrayEquals(s16(32767, -32768, 16384), PcmUtil.convertF32ToS16(floatArrayOf(1f, -1f, 0.5f)))
        assertNull(PcmUtil.convertF32ToS16(floatArrayOf()))
    }

    @Test
    fun u8IsUnsignedAroundA128Silence() {
        // 0x80 gives 0; 0xFF gives (255 - 128) * 256 = 32512; 0x00 gives -32768.
        assertArrayEquals(s16(0, 32512, -32768), PcmUtil.convertS8ToS16(bytes(0x80, 0xFF, 0x00)))
        // These values match dividing by 256 toward zero and adding 128: -1 gives 0 + 128 = 128,
        // and 32767 gives 127 + 128 = 255.
        assertArrayEquals(bytes(0, 255, 128, 128), PcmUtil.convertS16ToS8(s16(-32768, 32767, -1, 0)))
        assertNull(PcmUtil.convertS16ToS8(ByteArray(3)))
    }

    @Test
    fun s24KeepsTheS16ValueInItsTopTwoBytes() {
        val s24 = PcmUtil.convertS16ToS24(s16(-1, 0x1234))
        // A zero low byte comes first, then the S16 bytes: -1 becomes 00 FF FF, and 0x1234 becomes
        // 00 34 12.
        assertArrayEquals(bytes(0x00, 0xFF, 0xFF, 0x00, 0x34, 0x12), s24)
        assertArrayEquals(s16(-1, 0x1234), PcmUtil.convertS24ToS16(s24))
        assertNull(PcmUtil.convertS16ToS24(ByteArray(3)))
        assertNull(PcmUtil.convertS24ToS16(ByteArray(4)))
    }

    @Test
    fun s32KeepsTheS16ValueInItsTopHalf() {
        val s32 = PcmUtil.convertS16ToS32(s16(-2, 1))
        // -2 becomes 0xFFFE0000, written 00 00 FE FF, and 1 becomes 0x00010000.
        assertArrayEquals(bytes(0, 0, 0xFE, 0xFF, 0, 0, 1, 0), s32)
        assertArrayEquals(s16(-2, 1), PcmUtil.convertS32ToS16(s32))
        // 5 bytes is not a whole number of S16 samples, and 6 bytes is not a whole number of
        // 4-byte samples.
        assertNull(PcmUtil.convertS16ToS32(ByteArray(5)))
        assertNull(PcmUtil.convertS32ToS16(ByteArray(6)))
    }

    @Test
    fun stereoRepeatsEachSampleAndMonoAveragesEachFrame() {
        assertArrayEquals(s16(1, 1, -2, -2), PcmUtil.convertToStereo(s16(1, -2)))
        assertNull(PcmUtil.convertToStereo(ByteArray(3)))
        // Two samples of 32767 average to 32767 without overflow, and -1 with 0 truncates to 0.
        assertArrayEquals(s16(32767, 0), PcmUtil.convertToMono(s16(32767, 32767, -1, 0)))
        // A trailing half frame is skipped and its output bytes stay zero.
        val mono = PcmUtil.convertToMono(s16(100, 300, 7))
        // The output is half of the 6 input bytes, and the full frame of 100 and 300 averages to
        // 200.
        assertEquals(3, mono.size)
        assertArrayEquals(s16(200) + bytes(0), mono)
    }
}
