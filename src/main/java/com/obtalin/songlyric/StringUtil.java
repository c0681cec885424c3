/*
 * Small text helpers: coloring a range of a string, copying to the clipboard, emptiness checks, a
 * byte scan, URL decoding that never throws, and splitting a "key=value" list into a map.
 */
package com.obtalin.songlyric;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import com.obtalin.util.Util;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {
    /**
     * Color.parseColor throws IllegalArgumentException for an unknown color string; start and end
     * must lie within text, and the exclusive flags keep text later inserted at either edge
     * uncolored.
     */
    public static SpannableStringBuilder applyColorSpan(String text, String colorStr, int start, int end) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor(colorStr)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets no label, and the text is trimmed before it is copied.
        ClipData clipData = ClipData.newPlainText(null, text.trim());
        clipMgr.setPrimaryClip(clipData);
    }

    public static boolean isTextEmpty(EditText et) {
        String textValue = et.getText().toString().trim();
        return !(textValue != null && textValue.length() > 0);
    }

    /**
     * Returns true as soon as any byte of the default-charset encoding has its top bit clear, so
     * "中a" is true because of 'a'; an empty string gives false.
     */
    public static boolean hasAsciiByte(String content) {
        byte[] bytes = content.getBytes();
        int size = bytes.length;
        boolean bool = false;
        for (int i = 0; i < size; i++) {
            if ((bytes[i] & 0x80) == 0) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    /**
     * Whitespace-only strings count as empty, as do null and "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    /**
     * On a bad escape such as "%zz" the input comes back unchanged; "+" decodes to a space.
     */
    public static String URLDecoder(String src) {
        String result = src;
        try {
            result = java.net.URLDecoder.decode(src, "UTF-8");
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns null when any argument is empty, otherwise a map that may be empty. Both separators
     * are regular expressions. Example: "a=1&b=&c" with "&" and "=" gives a→1, b→"" and c→"",
     * because split drops trailing empty parts; "a=1=2" keeps only "1", and a repeated key keeps
     * its last value.
     */
    public static Map<String, String> splitMap(String str_source, String pairSeparator, String keyValueSeparator) {
        Map<String, String> ret = null;
        do {
            if (Util.isEmptyStr(str_source)) {
                break;
            }
            if (Util.isEmptyStr(pairSeparator)) {
                break;
            }
            if (Util.isEmptyStr(keyValueSeparator)) {
                break;
            }
            ret = new HashMap<String, String>();
            String[] results = str_source.split(pairSeparator);
            String key;
            String value;
            for (int i = 0; i < results.length; i++) {
                String temp = results[i];
                if (Util.isEmptyStr(temp)) {
                    continue;
                }
                String[] temp_keyvar = temp.split(keyValueSeparator);
                // A piece such as "=" splits into an empty array, so it is skipped here.
                if (temp_keyvar.length <= 0) {
                    continue;
                }

                key = temp_keyvar[0];
                value = (temp_keyvar.length >= 2) ? temp_keyvar[1] : "";
                ret.put(key, value);
            }
        } while (false);

        return ret;
    }

}
