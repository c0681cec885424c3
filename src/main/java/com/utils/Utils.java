package com.utils;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Hashing, the authcode cipher, stack trace text and resource lookup by name.
 */
public class Utils {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** Lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String md5hash(String s) {
        try {
            return md5(s.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String md5(byte[] data) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * The authcode cipher (RC4 keyed from md5 of key, with a 4-char random salt and a 16-char
     * md5 check): encode gives salt + unpadded Base64, decode gives the text or "" when the check
     * or the expiry (seconds, 0 = none) fails.
     */
    public static String authCrypto(String text, boolean encode, String key, int expiry) {
        try {
            String k = md5hash(key);
            String keya = md5hash(k.substring(0, 16)), keyb = md5hash(k.substring(16, 32));
            long now = System.currentTimeMillis() / 1000;
            String keyc = encode ? md5hash(String.valueOf(System.nanoTime())).substring(28) : text.substring(0, 4);
            byte[] cryptkey = (keya + md5hash(keya + keyc)).getBytes(LATIN1);
            byte[] data = encode
                    ? (String.format(Locale.US, "%010d", expiry > 0 ? expiry + now : 0)
                       + md5(concat(text.getBytes("UTF-8"), keyb.getBytes(LATIN1))).substring(0, 16)).getBytes(LATIN1)
                    : android.util.Base64.decode(text.substring(4), android.util.Base64.DEFAULT);
            if (encode) data = concat(data, text.getBytes("UTF-8"));
            int[] box = new int[256];
            for (int i = 0; i < 256; i++) box[i] = i;
            for (int i = 0, j = 0; i < 256; i++) {
                j = (j + box[i] + (cryptkey[i % cryptkey.length] & 0xff)) % 256;
                int t = box[i]; box[i] = box[j]; box[j] = t;
            }
            byte[] out = new byte[data.length];
            for (int i = 0, a = 0, j = 0; i < data.length; i++) {
                a = (a + 1) % 256;
                j = (j + box[a]) % 256;
                int t = box[a]; box[a] = box[j]; box[j] = t;
                out[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 256]);
            }
            if (encode) {
                return keyc + android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP).replace("=", "");
            }
            long exp = Long.parseLong(new String(out, 0, 10, LATIN1));
            byte[] body = new byte[out.length - 26];
            System.arraycopy(out, 26, body, 0, body.length);
            boolean ok = (exp == 0 || exp - now > 0)
                    && new String(out, 10, 16, LATIN1).equals(md5(concat(body, keyb.getBytes(LATIN1))).substring(0, 16));
            return ok ? new String(body, "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The throwable's stack trace as text. */
    public static String getError(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The id of resource name of the given type ("drawable", ...), or 0. */
    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
