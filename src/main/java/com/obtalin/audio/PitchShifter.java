/*
 * Java wrapper over a native pitch shifter from the auraj library: samples are offered, then
 * received once available() reports enough. The constructor creates native state and applies the
 * semitone shift, and finalize calls close. PCMPlayer feeds it interleaved stereo.
 */
package com.obtalin.audio;

public class PitchShifter {
	static
    {
    	System.loadLibrary("auraj");
    }
    /**
     * 初始化
     *@param samplerate 采样率
     *@param channels 通道数
     *@param pitch 音高增减(半音)
     * */
    public PitchShifter(int samplerate, int channels, int pitch)
    {
    	create(samplerate, channels);
    	setPitchSemiTones(pitch);
    }
    
    @Override
    protected void finalize() throws Throwable {
    	close();
    	super.finalize();
    }
    
    public native int create(int samplerate, int channels);
    public native int close();
    public native int offer(float[] input, int count);
    public native int receive(float[] output, int count);
    public native int available();
    public native int flush();
    
    public native int setPitch(float pitch);
    public native int setPitchSemiTones(int semiTones);
    
    private long context;
}
