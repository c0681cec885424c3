package com.obtalin.audio;

import com.obtalin.manager.ArrayPool;

import java.nio.ByteOrder;

/**
 * Static wrappers over the native "auraj" library, plus Java helpers for 16-bit PCM. Arrays taken
 * from ArrayPool belong to the caller, who releases them.
 */
public class AudioToolbox {

    static {
        System.loadLibrary("auraj");
    }

    public static native int getVersion(byte[] buf);

    /**
     * 调整音量
     *
     * @param db   音量
     * @param src  输入 float 数据
     * @param dst  输出 float 数据
     * @param size 数目
     */
    public static native int adjustVolume(float db, float[] src, float[] dst, int size);

    /**
     * 混音
     *
     * @param speech 音源1
     * @param music  音源2
     * @param dst    输出
     * @param size   数目
     */
    public static native int mixAudio(float[] speech, float[] music, float[] dst, int size);

    public static native float factorForDecibels(float db);

    /**
     * 将16 bit PCM数据转为float.
     *
     * @param src  buffer, 16bit 原始PCM 数据.
     * @param desc 输出, floating-point 数据.
     * @param size 数目
     */
    public static native void bytesToFloats(byte[] src, float[] desc, int size);

    /**
     * 将floating-point PCM 数据转为 16 bit.
     *
     * @param src  floating-point PCM 数据.
     * @param desc 输出 16 bit 数据.
     * @param size 数目
     */
    public static native void floatsToBytes(float[] src, byte[] desc, int size);

    /**
     * 单声道转立体声.
     *
     * @param src  mono 声道输入
     * @param dst  输出
     * @param size 数目
     */
    public static native int monoToStereo(float[] src, float[] dst, int size);

    /**
     * 立体声转单声道.
     *
     * @param src  立体声输入
     * @param dst  输出
     * @param size 数目
     */
    public static native int stereoToMono(float[] src, float[] dst, int size);

    public static boolean isCpuTested = false;
    public static boolean isBigEnding = false;

    /**
     * Converts src.length / 2 samples, so desc must hold at least that many floats.
     */
    public static float[] bytes2floats(byte[] src, float[] desc) {
        bytesToFloats(src, desc, src.length / 2);
        return desc;
    }

    /**
     * Two bytes per sample: 4096 bytes give a pooled array of 2048 floats.
     */
    public static float[] bytes2floats(byte[] src) {
        float[] desc = ArrayPool.inst().create3(src.length / 2);
        bytesToFloats(src, desc, src.length / 2);
        return desc;
    }

    public static byte[] floats2bytes(float[] src, byte[] desc, Limiter limiter) {
        // The limiter runs in place, so the caller's float input is changed.
        if (limiter != null) {
            limiter.process(src, src, src.length);
        }
        floatsToBytes(src, desc, src.length);
        return desc;
    }

    public static byte[] floats2bytes(float[] src, Limiter limiter) {
        if (limiter != null) {
            limiter.process(src, src, src.length);
        }
        // Two bytes per sample: 1024 floats give 2048 bytes.
        byte[] desc = ArrayPool.inst().create(src.length * 2);
        floatsToBytes(src, desc, src.length);
        return desc;
    }

    /**
     * The result is cached. The unsynchronized check is harmless, since every thread computes the
     * same value.
     */
    public static boolean testCPU() {
        if (!isCpuTested) {
            isBigEnding = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
            isCpuTested = true;
        }
        return isBigEnding;
    }

    /**
     * Example: s = 0x1234 gives {0x12, 0x34} big-endian and {0x34, 0x12} little-endian. The array
     * comes from the pool.
     */
    public static byte[] short2byte(short s, boolean bBigEnding) {
        byte[] buf = ArrayPool.inst().create(2);
        if (bBigEnding) {
            buf[1] = (byte) (s & 0xff);
            buf[0] = (byte) ((short) (s >> 8) & 0xff);
        } else {
            buf[0] = (byte) (s & 0xff);
            buf[1] = (byte) ((short) (s >> 8) & 0xff);
        }
        return buf;
    }

    /**
     * Always reads little-endian: {0x34, 0x12} gives 0x1234.
     */
    public static short byte2short(byte[] b) {
        return (short) ((b[0] & 0xff) | ((b[1] & 0xff) << 8));
    }

    /**
     * src must have an even length, or src[i + 1] is read past the end.
     */
    public static short[] bytes2shorts(byte[] src) {
        short[] output = ArrayPool.inst().create2(src.length / 2);
        // 小端序: 低字节在前
        for (int i = 0; i < src.length; i += 2) {
            output[i / 2] = (short) (((short) (src[i] & 0xff)) | (((short) (src[i + 1] & 0xff)) << 8));
        }
        return output;
    }

    /**
     * Writes in the CPU's native order. Each two-byte temporary goes back to the pool.
     */
    public static byte[] shorts2bytes(short[] src) {
        boolean b = testCPU();
        byte[] output = ArrayPool.inst().create(src.length * 2);
        for (int i = 0; i < src.length; i++) {
            byte[] xx = short2byte(src[i], b);
            output[i * 2] = xx[0];
            output[i * 2 + 1] = xx[1];
            ArrayPool.inst().release(xx);
        }

        return output;
    }
}
