package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listening lists of the newer screens: the short videos (the newest as a strip, the most played
 * as the list), the works put up for judging that the music box's "random listen" plays in a
 * random order.
 */
public final class ListenCmds implements Backend.Module {
    public static final ListenCmds INSTANCE = new ListenCmds();
    private static final int NEW_STRIP = 4;
    private final List<JSONObject> shortVideos = new ArrayList<JSONObject>();
    private final List<Long> forJudging = new ArrayList<Long>();
    private long nextVideo = 900001;

    public synchronized long addShortVideo(Backend.User singer, String name, int listen) {
        long id = nextVideo++;
        shortVideos.add(Backend.obj("id", id, "uid", singer.uid, "nickname", singer.nick, "name", name, "mode", "video",
                "listen", listen, "createTime", Backend.now(), "mp3", "", "head", ""));
        return id;
    }

    public synchronized void putUpForJudging(Backend.Work work) {
        forJudging.add(work.id);
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if ("song._getHotShortVideo".equals(cmd)) {
            List<JSONObject> hot = new ArrayList<JSONObject>(shortVideos), newest = new ArrayList<JSONObject>(shortVideos);
            Collections.sort(hot, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Long.compare(b.optLong("listen"), a.optLong("listen"));
                }
            });
            Collections.reverse(newest);
            JSONObject data = Backend.obj("hotList", new JSONArray(Backend.page(hot, p)));
            if (Backend.num(p, "page") == 0) data.put("newList", new JSONArray(newest.subList(0, Math.min(NEW_STRIP, newest.size()))));
            return Backend.ok().put("data", data);
        }
        if ("judge._getJudgeSongList".equals(cmd)) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (long id : forJudging) if (backend.work(id) != null) list.add(backend.workJson(backend.work(id)));
            Collections.shuffle(list);
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(list, p))));
        }
        return null;
    }
}
