package com.obtalin.ktv.utils;

import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.MedalInfo;
import com.obtalin.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The title icons shown beside a user's name in a KTV room: the icons of the user's medals, as
 * far as the user's info is cached.
 */
public class KtvUserTitles {
    public static String[] getTitleIcons(int uid) {
        UserInfo info = UserInfoManager.getInstance().getCacheUserInfo(uid);
        if (info == null || info.medalInfos == null) return new String[0];
        String[] icons = new String[info.medalInfos.size()];
        for (int i = 0; i < icons.length; i++) {
            MedalInfo medal = info.medalInfos.get(i);
            icons[i] = medal.url;
        }
        return icons;
    }

    /** Puts the user's title icons into json under "userTileIcons". */
    public static void putTitles(JSONObject json, int uid) throws JSONException {
        JSONArray array = new JSONArray();
        for (String icon : getTitleIcons(uid)) array.put(icon);
        json.put("userTileIcons", array);
    }
}
