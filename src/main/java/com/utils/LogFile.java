package com.utils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A log file opened for appending.
 */
public class LogFile {
    private FileOutputStream mOut;

    public boolean open(String path) {
        try {
            mOut = new FileOutputStream(path, true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() {
        try {
            if (mOut != null) mOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOut = null;
    }
}
