/*
 * Wraps a native MP3 encoder from the auraj library: a constructor opens and configures a native
 * context, the encode methods turn 16-bit PCM into MP3 bytes, flush drains buffered frames, and
 * close releases the context. The static initializer loads the library before any native method is
 * used.
 */
package com.obtalin.audio;

public class Mp3Encoder {
    /**
     * Not read or written by the Java code; only the native methods can use it.
     */
    private long context;

    // Open a new encoder context
    public native int create();
    
    // Close the encoder
    public native int close();
    
    public native int encode(byte[] left, byte[] right, int samples, byte[] mp3buf);
    /**
     * samples counts frames, not bytes; MP3Builder passes byte length divided by four for 16-bit
     * stereo.
     */
    public native int encodeInterleaved(byte[] pcm, int samples, byte[] mp3buf); // left/right alternating

    public native int flush(byte[] mp3buf);
    
    
    // Configuration methods
    public static final int QUALITY_DEFAULT = 0;
    /**
     * Quality runs from 0 to 9, where the names mark 0 as best and 9 as fastest.
     */
    public static final int QUALITY_MIN     = 0;
    public static final int QUALITY_MAX     = 9;
    public static final int QUALITY_BEST    = 0;
    public static final int QUALITY_NEAR_BEST = 2;
    public static final int QUALITY_GOOD    = 5;
    public static final int QUALITY_OK      = 7;
    public static final int QUALITY_FASTEST = 9;
    public native int setInputSamplerate(int iSampleRate);
    public native int setChannels(int iChanCnt);
    public native int setOutputSamplerate(int iSampleRate);
    public native int setBitrate(int iKbps);
    public native int setCompressionRatio(int ratio);
    public native int setQuality(int iQuality);                      // one of QUALITY_xxxx (e.g. QUALITY_BEST)
    
    
    /**
     * Bitrate is fixed at 128 kbps; the setters can change it afterwards.
     */
    public Mp3Encoder(int inSampleRate, int numChannels) {
        create();
        setInputSamplerate(inSampleRate);
        setChannels(numChannels);
        setBitrate(128);
    }
    
    /** Releases the native encoder when this object is garbage collected. */
    @Override
    protected void finalize()
        throws Throwable
    {
        // close also runs here, so an encoder closed explicitly gets a second close call when it
        // is collected.
        close();
        super.finalize();
    }
    
    
    static {
        System.loadLibrary("auraj");
    }

}
