/*
 * Describes one block of a file upload: target url, params, file, block size and position.
 */
package com.obtalin.model;

public class UploadData {
    public String url;
    public String params;
    public String filePath;
    public String fileName;
    public long blockSize;
    public int blockIndex;
    public int blockCount;
}
