package com.obtalin.model.source;

import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.manager.CacheManager;
import com.obtalin.model.loader.CmdDataLoader;
import com.obtalin.url.URLParam;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the KTV room list of one type (qty rooms a page). The first page is kept in the cache
 * so the rooms can be shown before the list is loaded again.
 */
public class RoomListRequest extends CmdDataLoader<KtvRoomInfo> {
    private final int type;
    private int qty;

    public RoomListRequest(String baseUrl, String cmd, int type) {
        super(baseUrl, cmd, false);
        this.type = type;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    @Override
    public String buildUrl(int page) {
        URLParam param = new URLParam(url);
        param.addParam("type", type);
        param.addParam("qty", qty);
        param.addParam("page", page);
        return param.outputBase64Encode(true, true);
    }

    @Override
    public List<KtvRoomInfo> parseData(boolean refresh, JSONObject json) {
        if (refresh) {
            CacheManager.getInstance().cacheJson(cacheKey(), json, true);
        }
        return parseRooms(json);
    }

    /** The rooms of the cached first page, or null when nothing is cached. */
    public List<KtvRoomInfo> readCache(boolean distinguishUid) {
        JSONObject json = CacheManager.getInstance().loadJsonFromCache(cacheKey(), distinguishUid);
        return json == null ? null : parseRooms(json);
    }

    private String cacheKey() {
        return url + "_" + type;
    }

    private static List<KtvRoomInfo> parseRooms(JSONObject json) {
        List<KtvRoomInfo> rooms = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        if (array == null && json.optJSONObject("data") != null) {
            array = json.optJSONObject("data").optJSONArray("list");
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject room = array.optJSONObject(i);
            if (room != null) {
                rooms.add(new KtvRoomInfo(room));
            }
        }
        return rooms;
    }
}
