// Stand-in for ToolsFinal's MD5Coder: the hex MD5 of a string.
package cn.finalteam.toolsfinal.coder;

import java.security.MessageDigest;

public class MD5Coder {
    public static String getMD5Code(String s) {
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
