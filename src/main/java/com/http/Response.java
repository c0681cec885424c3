/*
 * Holds a server reply both as raw text and, when it parses, as a JSONObject. code comes from
 * "code" and is -1 when the key is missing or the text is empty or unparsable. The accessors read
 * "data" or any other key as an array, object, string, Gson bean or typed list, using JSONUtil and
 * GsonTools. A side map lets callers attach extra objects to a response. isSuccess accepts 0 or
 * 200.
 */
package com.http;

import android.text.TextUtils;

import com.utils.GsonTools;
import com.utils.JSONUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response {

    private static final String CODE = "code";
    private static final String DATA = "data";

    public static final int SUCCESS = 0;

    public int code;
    public JSONObject jo;
    public String result;

    /**
     * Values are stored untyped; getBundle casts each one back to whatever type the caller
     * expects.
     */
    private Map<String, Object> bundle = new HashMap<String, Object>();

    public Response(String result) {
        this.result = result;
        if (!TextUtils.isEmpty(result)) {
            try {
                this.jo = new JSONObject(result);
                // The -1 default means a reply such as {"msg":"x"} parses but still has code -1.
                this.code = this.jo.optInt(CODE, -1);
            } catch (Exception e) {
                // probably not json
                this.code = -1;
            }
        } else
            this.code = -1;
    }

    public Response(JSONObject jsonObject) {
        if (jsonObject != null) {
            // result is rebuilt from the object, so the raw-text accessors also work for a
            // response built from a JSONObject.
            this.result = jsonObject.toString();
            try {
                this.jo = jsonObject;
                this.code = this.jo.optInt(CODE, -1);
            } catch (Exception e) {
                this.code = -1;
            }
        } else
            this.code = -1;
    }

    public void addBundle(String key, Object object) {
        bundle.put(key, object);
    }

    public String getResult() {
        return result;
    }

    public <T> T getBundle(String key) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the value. A missing key yields null.
        return (T) bundle.get(key);
    }

    public JSONObject getJson() {
        return jo;
    }

    public JSONArray getJSONArrayFromResult() {
        JSONArray jsonArray = null;
        try {
            // Parses the whole raw reply as an array. An object body throws JSONException, which
            // is printed, and null is returned.
            jsonArray = new JSONArray(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    public <T> T getBeanFromResult(Class<T> clazz) {
        return GsonTools.fromJson(result, clazz);
    }

    public <T> List<T> getListFromResult(final Class<T> clazz) {
        // This describes ArrayList of clazz so that Gson knows the element type, which generic
        // erasure would otherwise lose.
        Type type = new ParameterizedType() {

            @Override
            public Type getRawType() {
                return ArrayList.class;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }

            @Override
            public Type[] getActualTypeArguments() {
                Type[] type = new Type[1];
                type[0] = clazz;
                return type;
            }
        };
        return GsonTools.fromJson(result, type);
    }

    public JSONArray getJSONArrayFrom(String key) {
        JSONArray array = null;
        if (jo != null) {
            array = JSONUtil.getJSONArray(jo, key);
        } else {
            array = getJSONArrayFromResult();
        }
        return array;
    }

    public JSONArray getJSONArrayFromData() {
        return getJSONArrayFrom(DATA);
    }

    public JSONObject getJSONFrom(String key) {
        JSONObject json = null;
        // Unlike the array lookup, there is no fallback here: without a parsed object the result
        // is null.
        if (jo != null) {
            json = JSONUtil.getJSONObject(jo, key);

        }
        return json;
    }

    public JSONObject getJSONFromData() {
        return getJSONFrom(DATA);
    }

    public String getData() {
        return JSONUtil.getString(jo, DATA);
    }

    public <T> T getBeanFrom(Class<T> clazz, String from) {
        T t = null;
        String json = JSONUtil.getString(jo, from);
        t = GsonTools.fromJson(json, clazz);
        return t;
    }

    public <T> T getBeanFromData(Class<T> clazz) {
        return getBeanFrom(clazz, DATA);
    }

    public <T> List<T> getListFrom(final Class<T> clazz, String from) {
        List<T> temp = null;
        // Returns null when the reply did not parse as an object; otherwise the keyed value's text
        // is deserialised as an ArrayList of clazz.
        if (jo != null) {
            String json = JSONUtil.getString(jo, from);
            Type type = new ParameterizedType() {

                @Override
                public Type getRawType() {
                    return ArrayList.class;
                }

                @Override
                public Type getOwnerType() {
                    return null;
                }

                @Override
                public Type[] getActualTypeArguments() {
                    Type[] type = new Type[1];
                    type[0] = clazz;
                    return type;
                }
            };
            temp = GsonTools.fromJson(json, type);
        }
        return temp;
    }

    public <T> List<T> getListFromData(final Class<T> clazz) {
        return getListFrom(clazz, DATA);
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Returns a boxed Boolean, but it is never null because it is computed from code.
     */
    public Boolean isSuccess() {
        return (this.code == 0) || (this.code == 200);
    }

    public int getCode() {
        return this.code;
    }

}
