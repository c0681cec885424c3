/*
 * Reports an upload's outcome as one of the status codes below, plus a result.
 */
package com.obtalin.template;

public interface OnUploadListener {

    int KOWN_ERROR = 1;
    int UNKOWN_ERROR = -1;
    int SUCCESS = 0;
    int TIMEOUT = -2;
    int SERVER_EXCEPTION = -3;

    void onUploaded(int code, Object result);

}
