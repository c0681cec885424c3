package com.obtalin.im.utils;

import com.obtalin.url.URLParam;

import java.util.HashMap;
import java.util.Map;

/**
 * The form fields of a multipart API request: the request itself as the encoded "param" field.
 */
public class ParamsBuilder {
    public static Map<String, String> build(String cmd, String key, int value) {
        URLParam param = new URLParam(cmd);
        param.addParam(key, value);
        Map<String, String> form = new HashMap<String, String>();
        form.put("param", param.outputBase64Encode(true, true));
        return form;
    }
}
