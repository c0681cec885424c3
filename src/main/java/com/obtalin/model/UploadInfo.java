package com.obtalin.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved state of a block upload: its upload auth, block count and which blocks are done.
 * toString gives the JSON it is saved as.
 */
public class UploadInfo {
    public String auth;
    public int blockCount;
    public List<Boolean> isSuccesses = new ArrayList<Boolean>();

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
