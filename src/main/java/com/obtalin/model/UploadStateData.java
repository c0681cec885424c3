/*
 * Pairs an upload state code, one of the three constants, with the result string reported for that
 * state.
 */
package com.obtalin.model;

public class UploadStateData {
    public final static int STATE_DOWNLOADING = 1;
    public final static int STATE_FAIL = 2;
    public final static int STATE_SUCCESS = 3;
    public int state;
    public String result;
    public UploadStateData(int state, String result) {
        this.state = state;
        this.result = result;
    }
}
