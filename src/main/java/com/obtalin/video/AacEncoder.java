/*
 * Java binding to an AAC encoder in the native "viraj" library. The constructor calls create with
 * the channel count before it sets the sample rate and bitrate. The int results of these three
 * calls are ignored.
 */
package com.obtalin.video;

public class AacEncoder {
    private long context;
    static {
        System.loadLibrary("viraj");
    }
    public AacEncoder(int samplePerSeconds, int bitrate, int channelCount) {
        create(channelCount);
        setInputSamplerate(samplePerSeconds);
        setBitrate(bitrate);
    }
    public native int setInputSamplerate(int samplePerSeconds);
    public native int setBitrate(int bitrate);
    public native int create(int channelCount);
    public native int encode(byte[] rawData, byte[] aacData, int encodedLength, byte[] framePara);
    public native int encodeInterleaved(byte[] rawInterleavedData, int encodedLength, byte[] aacData);
    public native int flush(byte[] data);
    public native int close();
    public native int getAudioSpecificConfig(byte[] asc);
}
