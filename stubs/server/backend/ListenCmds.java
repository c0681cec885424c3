package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listening lists of the newer screens: the short videos (the newest as a strip, the most played
 * as the list, a user's own) and short audio clips (a user's own, or the most played of others as
 * recommended), each a work of the backend whose file it makes from the work's data, the works put
 * up for judging that the music box's "random listen" plays in a random order, the good voices of
 * the day, week or month (the works of that time most praised), each user's music sheets in the
 * music box (a default one, which stays, and the ones they make), who may listen to a work (public
 * 0, private 1, friends 2), and the stickers offered for recording.
 */
public final class ListenCmds implements Backend.Module {
    public static final ListenCmds INSTANCE = new ListenCmds();
    public static final int NO_SUCH_SHEET = 227001;
    public static final String DEFAULT_SHEET = "My favourites";
    private static final int NEW_STRIP = 4, RECOMMENDED = 0;
    private static final long DAY = 24 * 3600;
    private final List<Long> shortVideos = new ArrayList<Long>(), shortAudios = new ArrayList<Long>();
    private final List<Long> forJudging = new ArrayList<Long>();
    private final Map<Integer, List<Sheet>> sheets = new HashMap<Integer, List<Sheet>>();
    private final Map<Long, Integer> shown = new HashMap<Long, Integer>();
    private final List<JSONObject> stickers = new ArrayList<JSONObject>();
    private int nextSheet = 1;

    /** A music sheet: its works in the order they were put in. */
    public static class Sheet {
        public int umsId, uid;
        public String name;
        public long time;
        public boolean isDefault;
        public final List<Long> songs = new ArrayList<Long>();

        JSONObject json() {
            return Backend.obj("umsId", umsId, "uid", uid, "name", name, "num", songs.size(), "time", time, "default", isDefault ? 1 : 0);
        }
    }

    public long addShortVideo(Backend b, Backend.User singer, String name, int listen) {
        return addClip(shortVideos, b.addWork(singer.uid, name, "video", listen));
    }

    public long addShortAudio(Backend b, Backend.User singer, String name, int listen) {
        return addClip(shortAudios, b.addWork(singer.uid, name, "audio", listen));
    }

    private synchronized long addClip(List<Long> clips, Backend.Work work) {
        clips.add(work.id);
        return work.id;
    }

    public synchronized void putUpForJudging(Backend.Work work) {
        forJudging.add(work.id);
    }

    /** The user's music sheets, the default one first. */
    public synchronized List<Sheet> sheets(int uid) {
        if (!sheets.containsKey(uid)) {
            sheets.put(uid, new ArrayList<Sheet>());
            addSheet(uid, DEFAULT_SHEET).isDefault = true;
        }
        return sheets.get(uid);
    }

    public synchronized Sheet addSheet(int uid, String name) {
        Sheet sheet = new Sheet();
        sheet.umsId = nextSheet++;
        sheet.uid = uid;
        sheet.name = name;
        sheet.time = Backend.now();
        sheets(uid).add(sheet);
        return sheet;
    }

    /** Who may listen to the work: 0 anyone, 1 its singer, 2 the singer's friends. */
    public synchronized int shown(long workId) {
        Integer show = shown.get(workId);
        return show == null ? 0 : show;
    }

    /** A sticker with its icon and its images (a zip), served as files. */
    public synchronized void addSticker(Backend b, String name, byte[] icon, byte[] zip) {
        stickers.add(Backend.obj("name", name, "icon", b.putFile("sticker-" + name + ".png", icon), "res", b.putFile("sticker-" + name + ".zip", zip)));
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if ("song._getHotShortVideo".equals(cmd)) {
            List<Backend.Work> hot = mostPlayed(clips(backend, shortVideos, me)), newest = clips(backend, shortVideos, me);
            Collections.reverse(newest);
            JSONObject data = Backend.obj("hotList", json(backend, Backend.page(hot, p)));
            if (Backend.num(p, "page") == 0) data.put("newList", json(backend, newest.subList(0, Math.min(NEW_STRIP, newest.size()))));
            return Backend.ok().put("data", data);
        }
        if ("song._getNewShortVideo".equals(cmd)) {
            List<Backend.Work> newest = clips(backend, shortVideos, me);
            Collections.reverse(newest);
            return Backend.ok().put("data", Backend.obj("newList", json(backend, Backend.page(newest, p))));
        }
        if ("song._userShortVideo".equals(cmd) || "song._userShortAudio".equals(cmd)) {
            boolean video = "song._userShortVideo".equals(cmd);
            boolean recommended = !video && p.containsKey("type") && Backend.num(p, "type") == RECOMMENDED;
            String word = video && p.containsKey("type") ? p.get("type") : "";
            List<Backend.Work> list = new ArrayList<Backend.Work>();
            for (Backend.Work clip : clips(backend, video ? shortVideos : shortAudios, me)) {
                boolean mine = clip.uid == Backend.num(p, "uid");
                if (recommended ? !mine : mine && clip.name.contains(word)) list.add(0, clip);
            }
            if (recommended) list = mostPlayed(list);
            return Backend.ok().put("data", Backend.obj(video ? "shortVideoList" : "shortAudioList", json(backend, Backend.page(list, p))));
        }
        if ("judge._getJudgeSongList".equals(cmd)) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (long id : forJudging) if (backend.work(id, me) != null) list.add(backend.workJson(backend.work(id)));
            Collections.shuffle(list);
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(list, p))));
        }
        if ("songeval._theVoiceList".equals(cmd)) return goodVoices(backend, p, me);
        if ("sticker._getConfig".equals(cmd)) return Backend.ok().put("data", new JSONArray(stickers));
        if (!cmd.startsWith("musicbox.") && !cmd.equals("song.changSongShow")) return null;
        if (me == null) return Backend.error(Backend.NOT_LOGGED_IN, "Please log in");
        if (cmd.equals("song.changSongShow")) {
            Backend.Work work = backend.work(Backend.num(p, "songId"));
            int show = (int) Backend.num(p, "show");
            if (work == null || work.uid != me || show < 0 || show > 2) return Backend.error(Backend.NO_SUCH_SONG, "No such song");
            shown.put(work.id, show);
            return Backend.ok();
        }
        return musicBox(backend, cmd, p, me);
    }

    private JSONObject musicBox(Backend backend, String cmd, Map<String, String> p, int me) throws JSONException {
        List<Sheet> mine = sheets(me);
        if (cmd.equals("musicbox.userMusicSheet")) {
            JSONArray list = new JSONArray();
            for (Sheet sheet : mine) list.put(sheet.json());
            return Backend.ok().put("data", Backend.obj("list", list));
        }
        if (cmd.equals("musicbox.createMusicSheet")) {
            String name = p.get("name");
            if (name == null || name.trim().isEmpty()) return Backend.error(Backend.UNKNOWN, "No name");
            return Backend.ok().put("data", addSheet(me, name).json());
        }
        Sheet sheet = sheet(mine, p.get("umsId"));
        if (sheet == null) return Backend.error(NO_SUCH_SHEET, "No such music sheet");
        if (cmd.equals("musicbox.listMusicSheet")) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (long id : sheet.songs) if (backend.work(id, me) != null) list.add(backend.workJson(backend.work(id)));
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(list, p))));
        }
        if (cmd.equals("musicbox.delMusicSheet")) {
            if (sheet.isDefault) return Backend.error(NO_SUCH_SHEET, "The default music sheet stays");
            mine.remove(sheet);
            return Backend.ok();
        }
        if (!cmd.equals("musicbox.changeSongs")) return null;
        Sheet to = String.valueOf(p.get("newUmsId")).isEmpty() ? null : sheet(mine, p.get("newUmsId"));
        if (to == null && !String.valueOf(p.get("newUmsId")).isEmpty()) return Backend.error(NO_SUCH_SHEET, "No such music sheet");
        for (String id : String.valueOf(p.get("songs")).split(",")) {
            Long song = Long.valueOf(id.trim());
            if (sheet.songs.remove(song) && to != null && !to.songs.contains(song)) to.songs.add(song);
        }
        return Backend.ok();
    }

    private static Sheet sheet(List<Sheet> sheets, String umsId) {
        for (Sheet sheet : sheets) if (String.valueOf(sheet.umsId).equals(umsId)) return sheet;
        return null;
    }

    /** The works of the last day, week or month, most praised first. */
    private JSONObject goodVoices(Backend backend, Map<String, String> p, Integer me) throws JSONException {
        Map<String, Long> periods = new LinkedHashMap<String, Long>();
        periods.put("day", DAY);
        periods.put("week", 7 * DAY);
        periods.put("month", 30 * DAY);
        Long period = periods.get(p.get("type"));
        if (period == null) return Backend.error(Backend.UNKNOWN, "Not one of " + periods.keySet());
        List<Backend.Work> list = new ArrayList<Backend.Work>();
        for (Backend.Work w : backend.works(me)) if (w.createTime > Backend.now() - period) list.add(w);
        Collections.sort(list, new Comparator<Backend.Work>() {
            @Override
            public int compare(Backend.Work a, Backend.Work b) {
                return b.praise.size() - a.praise.size();
            }
        });
        JSONArray out = new JSONArray();
        for (Backend.Work w : Backend.page(list, p)) out.put(backend.workJson(w));
        return Backend.ok().put("data", Backend.obj("list", out));
    }

    /** The clips of this list that the backend still has and shows the viewer, oldest first. */
    private static List<Backend.Work> clips(Backend backend, List<Long> ids, Integer me) {
        List<Backend.Work> list = new ArrayList<Backend.Work>();
        for (long id : ids) if (backend.work(id, me) != null) list.add(backend.work(id));
        return list;
    }

    private static JSONArray json(Backend backend, List<Backend.Work> works) throws JSONException {
        JSONArray out = new JSONArray();
        for (Backend.Work w : works) out.put(backend.workJson(w));
        return out;
    }

    private static List<Backend.Work> mostPlayed(List<Backend.Work> clips) {
        List<Backend.Work> hot = new ArrayList<Backend.Work>(clips);
        Collections.sort(hot, new Comparator<Backend.Work>() {
            @Override
            public int compare(Backend.Work a, Backend.Work b) {
                return Long.compare(b.listen, a.listen);
            }
        });
        return hot;
    }
}
