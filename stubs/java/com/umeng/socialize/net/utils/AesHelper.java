// Stand-in for the Umeng social share SDK's AesHelper: only md5, the hex MD5 of a string (used for cache file names).
package com.umeng.socialize.net.utils;

import java.security.MessageDigest;

public class AesHelper {
    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
