/*
 * Java wrapper over a native pitch detector from the auraj library; the constructor calls create,
 * finalize calls close, and context is used only by native methods.
 */
package com.obtalin.audio;

public class PitchDetector {
	static
    {
    	System.loadLibrary("auraj");
    }
    
    public PitchDetector(int samplerate, int channels)
    {
    	create(samplerate, channels);
    }
    
    @Override
    protected void finalize() throws Throwable {
    	close();
    	super.finalize();
    }
    
    public native int create(int samplerate, int channels);
    public native int close();
    public native int offer(float[] input, int count);
    public native float getPitch();
    
    private long context;
}
