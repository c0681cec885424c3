/*
 * Java binding to an H.264 encoder in the native "viraj" library. The constructor creates the
 * encoder and sets preset 0, non-Annex B output and picture quality 25. encodeInterleaved and
 * flush wrap their native calls by reading a one-byte frame flag and filling a single reused
 * EncodeResult. Each call overwrites the fields of that same object.
 */
package com.obtalin.video;

public class H264Encoder {
    private long context;
    private EncodeResult result_ = new EncodeResult();
    /**
     * The native encoder writes into this one-byte buffer. A value of 1 in element 0 marks a sync
     * (key) frame.
     */
    private byte[] frameParam_ = new byte[1];
    static {
        System.loadLibrary("viraj");
    }
    public H264Encoder(int width, int height) {
        create(width, height);
        setPreset(0);
        setAnnexB(false);
        setPictureQuanlity(25);
    }
    /**
     * @param rawData   编码前数据
     * @param h264Data  输出H264编码后的数据
     */
    public EncodeResult encodeInterleaved(byte[] rawData, byte[] h264Data) {
        int encodedLength = encodeInterleaved(rawData, h264Data, frameParam_);
        result_.length = encodedLength;
        result_.syncSample = (1 == frameParam_[0]);
        // The same EncodeResult is returned on every call, so callers must read length and
        // syncSample before they encode again.
        return result_;
    }

    public EncodeResult flush(byte[] h264Data) {
        // Reuses frameParam_ and result_ the same way as encodeInterleaved.
        int encodedLength = flush(h264Data, frameParam_);
        result_.length = encodedLength;
        result_.syncSample = (1 == frameParam_[0]);
        return result_;
    }
    /**
     * @param outputData 输出H264编码后的数据
     */
    public native int encode(byte[] Y, byte[] Cr, byte[] Cb, byte[] outputData, byte[] frameParam);

    public native int create(int width, int height);

    public native int close();

    public native int encodeInterleaved(byte[] rawData, byte[] outputData, byte[] frameParam);

    public native int flush(byte[] outputData, byte[] frameParam);

    public native int getSequenceParameterSetSize();

    public native int getSequenceParameterSet(byte[] sps);

    public native int getPictureParameterSetSize();

    public native int getPictureParameterSet(byte[] pps);

    public native int setIdc(int idc);

    public native int setKeyFrameIntervalMin(int min);

    public native int setKeyFrameIntervalMax(int max);

    public native int setFramePerSecond(int numerator, int denominator);

    public native int setInterFrameReference(int frames);

    public native int setRepeatHeaders(boolean repeat);

    public native int setAnnexB(boolean isAnnexB);

    public native int setPreset(int typePreset);

    public native int setBitrate(int bitrate);

    public native int setPictureQuanlity(int Quanlity);

    /**
     * Non-static inner class, so each EncodeResult holds a reference to its encoder.
     */
    public class EncodeResult {
        public int length;
        public boolean syncSample;
    }
}
