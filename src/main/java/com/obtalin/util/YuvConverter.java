/*
 * Wraps the native "yuv" library for pixel format conversion through a native handle. The
 * constructor gets the handle from init. The convert methods pass the handle and return -1 once
 * release has set it back to 0.
 */
package com.obtalin.util;

public class YuvConverter {
    static{
        System.loadLibrary("yuv");
    }
    private long mContext = 0;
    public YuvConverter(){
      mContext = init();
    }

    /***************************************************
     * the Y plane followed by a 2x2 U and V plane
     *
     ***************************************************/
    public int convertAbgrToI420(byte[] in_data, byte[] out_data, int width, int height)
    {
        if (mContext != 0) {
            // For I420, out_data needs width*height*3/2 bytes. Example: 4x2 gives 8 Y bytes plus 2
            // U bytes and 2 V bytes, 12 in total.
            return convertAbgrToI420(mContext,in_data, out_data, width, height);
        } else
            return -1;
    }

    public int convertArgbToAbgr(byte[] in_data, byte[] out_data, int width, int height) {
        if (mContext != 0) {
            return convertArgbToAbgr(mContext,in_data, out_data, width, height);
        } else
            return -1;
    }
    public void release(){
        release(mContext);
        mContext = 0;
    }
    native private long init();
    native private int convertAbgrToI420(long context,byte[] in_data, byte[] out_data, int width, int height);
    native private int convertArgbToAbgr(long context,byte[] in_data, byte[] out_data, int width, int height);
    native private int release(long context);
}
