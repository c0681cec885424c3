/*
 * Describes a discover entry with a title, icons, detail text, a target url and a display mode,
 * filled from JSON by setData. Fields start at defaults, and only keys present in the object
 * replace them, so setData can layer a partial update onto an existing instance. clone copies
 * every field into a fresh instance.
 */
package com.obtalin.model;

import com.obtalin.util.Util;

import org.json.JSONObject;

public class DiscoverPluginInfo {

    /**
     * Values for mode, chosen in setData from the JSON "mode" string; 0 is also the fallback.
     */
    public static int MODE_NEW_ACTIVITY = 0;
    public static int MODE_CUR_ACTIVITY_TOP = 1;
    public static int MODE_CUR_ACTIVITY_BOTTOM = 2;
    public static int MODE_CUR_ACTIVITY_FILL = 3;

    public int id = 0;
    public String title = "";
    public String icon = "";
    public String detail = "";
    public String tailIcon = "";
    public String url = "";
    public String urlTitle = "";
    public int mode = MODE_NEW_ACTIVITY;

    public DiscoverPluginInfo(JSONObject obj) {
        setData(obj);
    }

    public void setData(JSONObject obj) {
        if (obj != null) {
            if (obj.has("id")) {
                id = obj.optInt("id");
            }
            if (obj.has("title")) {
                title = obj.optString("title");
            }
            if (obj.has("icon")) {
                icon = obj.optString("icon");
                // Every backslash is removed from the value, so a\b becomes ab. url and tailIcon
                // are treated the same way.
                icon = icon.replace("\\", "");
            }
            if (obj.has("url")) {
                url = obj.optString("url");
                url = url.replace("\\", "");
            }
            if (obj.has("urlTitle")) {
                urlTitle = obj.optString("urlTitle");
                // An empty urlTitle falls back to title. At this point title holds either the
                // value read above or the value it had before.
                if (Util.isEmptyStr(urlTitle)) {
                    urlTitle = title;
                }
            }
            if (obj.has("detail")) {
                detail = obj.optString("detail");
            }
            if (obj.has("tailIcon")) {
                tailIcon = obj.optString("tailIcon");
                tailIcon = tailIcon.replace("\\", "");
            }
            // Matching ignores case: "Top" gives 1, "BOTTOM" gives 2 and "fill" gives 3. Any other
            // string, including an empty one, resets mode to 0. Without a mode key the current
            // value stays.
            if (obj.has("mode")) {
                String xmode = obj.optString("mode");
                if (xmode.equalsIgnoreCase("top")) {
                    mode = MODE_CUR_ACTIVITY_TOP;
                }else if (xmode.equalsIgnoreCase("bottom")) {
                    mode = MODE_CUR_ACTIVITY_BOTTOM;
                }else if (xmode.equalsIgnoreCase("fill")) {
                    mode = MODE_CUR_ACTIVITY_FILL;
                }else {
                    mode = MODE_NEW_ACTIVITY;
                }
            }
        }
    }

    @Override
    public DiscoverPluginInfo clone() {
        // Passing null makes setData skip everything, which gives a default instance whose fields
        // are then overwritten.
        DiscoverPluginInfo dpi = new DiscoverPluginInfo(null);
        dpi.id = id;
        dpi.title = title;
        dpi.icon = icon;
        dpi.detail = detail;
        dpi.tailIcon = tailIcon;
        dpi.url = url;
        dpi.urlTitle = urlTitle;
        dpi.mode = mode;

        return dpi;
    }
}
