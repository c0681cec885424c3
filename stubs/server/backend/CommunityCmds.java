package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's community cmds: a user's works, photo walls, user search, the friends feed (the works
 * and shares of those one follows, a share being a work passed on with the sharer's words), people
 * nearby (by the locations users report), event judging and votes, the discover plugins, push-notice
 * switches and the latest app version.
 */
public final class CommunityCmds implements Backend.Module {
    public static final CommunityCmds INSTANCE = new CommunityCmds();
    public static final int NO_SUCH_PHOTO = 201010, ALREADY_JUDGED = 206004, NO_VOTES = 206006, BAD_SETTING = 100002;
    private static final Set<String> MINE = new HashSet<String>(Arrays.asList("user.getPhotoWall", "user.uploadPhotoWall",
            "user.delPhotoWall", "user.searchUser", "user.getFriendDynamic", "user.shareDynamic", "user.reportLocation", "user.nearbyPeople",
            "event.getSongList", "event.judge", "event.checkInEvent", "event.voteForSong", "notice.list", "notice.change"));

    public static class Photo {
        public int id;
        public String url;
    }

    private static class Share {
        int uid;
        long song, time;
        String comment;
    }

    private static class Place {
        double lat, lng;
        long time;
    }

    private final Map<Integer, List<Photo>> walls = new HashMap<Integer, List<Photo>>();
    private final List<Share> shares = new ArrayList<Share>();
    private final Map<Integer, Place> places = new HashMap<Integer, Place>();
    private final Map<Integer, List<Long>> events = new HashMap<Integer, List<Long>>();
    /** songId -> (uid -> stars) */
    private final Map<Long, Map<Integer, Integer>> judged = new HashMap<Long, Map<Integer, Integer>>();
    /** songId -> the votes it got; uid -> the votes the user has left to give */
    private final Map<Long, Integer> votes = new HashMap<Long, Integer>();
    private final Map<Integer, Integer> votesLeft = new HashMap<Integer, Integer>();
    private final Map<Integer, int[]> notices = new HashMap<Integer, int[]>();
    private final List<JSONObject> plugins = new ArrayList<JSONObject>();
    private JSONObject version;
    private int nextPhoto = 1;

    private CommunityCmds() {
    }

    // ---- state, as the tests set it up and read it back ----

    public synchronized List<Photo> wall(int uid) {
        if (!walls.containsKey(uid)) walls.put(uid, new ArrayList<Photo>());
        return walls.get(uid);
    }

    /** A photo on the user's wall, served at its URL. */
    public synchronized Photo addPhoto(Backend b, int uid, byte[] picture) {
        return addPhoto(uid, b.putFile("wall" + uid + "-" + nextPhoto + ".jpg", picture));
    }

    private Photo addPhoto(int uid, String url) {
        Photo ph = new Photo();
        ph.id = nextPhoto++;
        ph.url = url;
        wall(uid).add(ph);
        return ph;
    }

    /** The user's wall as a profile shows it. */
    public synchronized JSONArray wallJson(int uid) {
        return photos(wall(uid));
    }

    /** Where the user last reported to be. */
    public synchronized void place(int uid, double lat, double lng) {
        Place pl = new Place();
        pl.lat = lat;
        pl.lng = lng;
        pl.time = Backend.now();
        places.put(uid, pl);
    }

    /** The works to be judged in event issue. */
    public synchronized void event(int issue, long... songIds) {
        List<Long> list = new ArrayList<Long>();
        for (long id : songIds) list.add(id);
        events.put(issue, list);
    }

    /** The works to be judged in event issue (none for an unknown issue). */
    public synchronized List<Long> eventSongs(int issue) {
        return events.containsKey(issue) ? new ArrayList<Long>(events.get(issue)) : new ArrayList<Long>();
    }

    /** The stars each judge gave the song. */
    public synchronized Map<Integer, Integer> judged(long songId) {
        if (!judged.containsKey(songId)) judged.put(songId, new LinkedHashMap<Integer, Integer>());
        return judged.get(songId);
    }

    /** The votes the user has left to give to the works of the events. */
    public synchronized void votesLeft(int uid, int left) {
        votesLeft.put(uid, left);
    }

    /** The votes the work got. */
    public synchronized int votes(long songId) {
        return votes.containsKey(songId) ? votes.get(songId) : 0;
    }

    /** A user's seven push-notice switches (index 1..7), all on until changed. */
    public synchronized int[] notices(int uid) {
        if (!notices.containsKey(uid)) notices.put(uid, new int[] {0, 1, 1, 1, 1, 1, 1, 1});
        return notices.get(uid);
    }

    public synchronized void addPlugin(int id, String title, String url, String detail) {
        plugins.add(Backend.obj("id", id, "title", title, "icon", "", "url", url, "urlTitle", "", "detail", detail, "tailIcon", ""));
    }

    public synchronized void clearPlugins() {
        plugins.clear();
    }

    /** The latest release: version name "a.b.<versionCode>", its change log and apk; null: none. */
    public synchronized void release(String version, String changeLog, String apkUrl) {
        this.version = version == null ? null : Backend.obj("version", version, "minVersion", 0, "title", "Update", "desc", "New version",
                "url", apkUrl, "changeLog", changeLog, "force", 0);
    }

    // ---- cmds ----

    @Override
    public synchronized JSONObject handle(Backend b, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if (cmd.equals("plugin._versionInfo")) {
            return version == null ? Backend.error(Backend.UNKNOWN, "No release") : new JSONObject(version.toString()).put("code", 0);
        }
        if (cmd.equals("activity._getActivityInfo")) return Backend.ok().put("data", new JSONArray(plugins));
        if (cmd.equals("song._getUserSongList")) {
            List<Backend.Work> list = new ArrayList<Backend.Work>();
            for (Backend.Work w : b.works(me)) if (w.uid == Backend.num(p, "uid")) list.add(0, w);
            return Backend.ok().put("songList", works(b, Backend.page(list, p)));
        }
        if (!MINE.contains(cmd)) return null;
        if (me == null) return Backend.error(Backend.NOT_LOGGED_IN, "Please log in");
        Backend.User user = b.user(me);
        if (cmd.equals("user.getPhotoWall")) return Backend.ok().put("list", photos(wall(me)));
        if (cmd.equals("user.uploadPhotoWall")) {
            String url = b.keepFile("wall");
            return url == null ? Backend.error(Backend.NO_FILE, "No picture was sent") : Backend.ok().put("head", addPhoto(me, url).url);
        }
        if (cmd.equals("user.delPhotoWall")) {
            JSONArray ids = new JSONArray(p.get("id"));
            List<Photo> gone = new ArrayList<Photo>();
            for (int i = 0; i < ids.length(); i++) {
                Photo ph = null;
                for (Photo x : wall(me)) if (x.id == ids.getInt(i)) ph = x;
                if (ph == null) return Backend.error(NO_SUCH_PHOTO, "No such photo");
                gone.add(ph);
            }
            wall(me).removeAll(gone);
            return Backend.ok();
        }
        if (cmd.equals("user.searchUser")) {
            String text = String.valueOf(p.get("string")).trim().toLowerCase();
            JSONObject byId = new JSONObject();
            List<Backend.User> byNick = new ArrayList<Backend.User>();
            for (Backend.User u : b.users()) {
                if (String.valueOf(u.uid).equals(text) && Backend.num(p, "page") == 0) byId = b.userJson(u, me);
                if (!text.isEmpty() && u.nick.toLowerCase().contains(text)) byNick.add(u);
            }
            JSONArray nicks = new JSONArray();
            for (Backend.User u : Backend.page(byNick, p)) nicks.put(b.userJson(u, me));
            return Backend.ok().put("data", Backend.obj("idList", byId, "nickList", nicks));
        }
        if (cmd.equals("user.getFriendDynamic")) {
            List<Object> list = new ArrayList<Object>();
            for (Backend.Work w : b.works(me)) if (user.focus.contains(w.uid)) list.add(0, w);
            for (Share s : shares) if (user.focus.contains(s.uid)) list.add(0, s);
            Collections.sort(list, new Comparator<Object>() {
                @Override
                public int compare(Object x, Object y) {
                    return Long.compare(time(y), time(x));
                }
            });
            JSONArray feed = new JSONArray();
            for (Object o : Backend.page(list, p)) feed.put(o instanceof Share ? shareJson(b, (Share) o, me) : b.workJson((Backend.Work) o).put("type", 1));
            return Backend.ok().put("data", feed);
        }
        if (cmd.equals("user.shareDynamic")) {
            if (b.work(Backend.num(p, "song"), me) == null) return Backend.error(Backend.NO_SUCH_SONG, "No such song");
            // shareToRC 0: not to the feed
            if (Backend.num(p, "shareToRC") == 1) {
                Share s = new Share();
                s.uid = me;
                s.song = Backend.num(p, "song");
                s.comment = p.get("comment");
                s.time = Backend.now();
                shares.add(s);
            }
            return Backend.ok();
        }
        if (cmd.equals("user.reportLocation")) {
            place(me, Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")));
            return Backend.ok();
        }
        if (cmd.equals("user.nearbyPeople")) return nearby(b, p, me);
        if (cmd.equals("event.getSongList")) {
            List<Long> ids = events.get((int) Backend.num(p, "issue"));
            if (ids == null) return Backend.error(Backend.UNKNOWN, "No such event");
            JSONArray list = new JSONArray();
            for (long id : ids) {
                Backend.Work w = b.work(id, me);
                if (w != null && w.uid != me && !judged(id).containsKey(me)) {
                    list.put(b.workJson(w).put("isFan", user.focus.contains(w.uid)).put("startTime", 0));
                }
            }
            return Backend.ok().put("data", Backend.obj("canShareBeforeListen", false, "list", list));
        }
        if (cmd.equals("event.judge")) {
            long id = Backend.num(p, "songId");
            List<Long> ids = events.get((int) Backend.num(p, "issue"));
            int star = (int) Backend.num(p, "star");
            if (ids == null || !ids.contains(id) || star < 0 || star > 5) return Backend.error(Backend.NO_SUCH_SONG, "No such song");
            if (judged(id).containsKey(me)) return Backend.error(ALREADY_JUDGED, "Already rated");
            judged(id).put(me, star);
            int rank = 1;
            for (long other : ids) if (score(other) > score(id)) rank++;
            return Backend.ok().put("data", Backend.obj("score", score(id), "rank", rank));
        }
        if (cmd.equals("event.checkInEvent") || cmd.equals("event.voteForSong")) {
            long id = Backend.num(p, "songId");
            List<Long> event = null;
            for (List<Long> ids : events.values()) if (ids.contains(id)) event = ids;
            if (event == null) return Backend.error(Backend.NO_SUCH_SONG, "Not in an event");
            int left = votesLeft.containsKey(me) ? votesLeft.get(me) : 0;
            if (cmd.equals("event.voteForSong")) {
                if (left <= 0) return Backend.error(NO_VOTES, "No votes left");
                votesLeft.put(me, left - 1);
                votes.put(id, votes(id) + 1);
                return Backend.ok();
            }
            int rank = 1;
            for (long other : event) if (votes(other) > votes(id)) rank++;
            return Backend.ok().put("data", Backend.obj("score", votes(id), "rank", rank, "myVotes", left));
        }
        if (cmd.equals("notice.list")) {
            JSONObject list = new JSONObject();
            for (int i = 1; i <= 7; i++) list.put(String.valueOf(i), notices(me)[i]);
            return Backend.ok().put("data", Backend.obj("list", list));
        }
        if (cmd.equals("notice.change")) {
            int id = (int) Backend.num(p, "id"), status = (int) Backend.num(p, "status");
            if (id < 1 || id > 7 || status < 0 || status > 1) return Backend.error(BAD_SETTING, "No such setting");
            notices(me)[id] = status;
            return Backend.ok();
        }
        return null;
    }

    /** The stars the song got, summed. */
    public synchronized int score(long songId) {
        int sum = 0;
        for (int stars : judged(songId).values()) sum += stars;
        return sum;
    }

    private static JSONArray works(Backend b, List<Backend.Work> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (Backend.Work w : list) out.put(b.workJson(w));
        return out;
    }

    private static long time(Object feedEntry) {
        return feedEntry instanceof Share ? ((Share) feedEntry).time : ((Backend.Work) feedEntry).createTime;
    }

    /** A share as the feed shows it (type 2): the sharer, their words and the work with its singer, or isDel once it is gone or hidden from the reader. */
    private static JSONObject shareJson(Backend b, Share s, Integer me) throws JSONException {
        Backend.Work w = b.work(s.song, me);
        Backend.User sharer = b.user(s.uid);
        JSONObject json = w == null ? Backend.obj("id", s.song, "isDel", true) : b.workJson(w).put("songOwner", b.userJson(b.user(w.uid), null));
        return json.put("type", 2).put("uid", s.uid).put("nickname", sharer.nick).put("head", sharer.head).put("comment", s.comment).put("createAt", s.time);
    }

    private static JSONArray photos(List<Photo> wall) {
        JSONArray out = new JSONArray();
        for (Photo ph : wall) out.put(Backend.obj("id", ph.id, "thumbnail", ph.url, "original", ph.url, "url", ph.url));
        return out;
    }

    /** Users with a reported place, nearest first, of the sex asked for (0 female, 1 male, 2 all). */
    private JSONObject nearby(Backend b, Map<String, String> p, int me) throws JSONException {
        final double lat = Double.parseDouble(p.get("latitude")), lng = Double.parseDouble(p.get("longitude"));
        int sex = (int) Backend.num(p, "sex");
        List<Backend.User> list = new ArrayList<Backend.User>();
        for (Backend.User u : b.users()) {
            if (u.uid != me && places.containsKey(u.uid) && (sex == 2 || u.sex == sex)) list.add(u);
        }
        Collections.sort(list, new Comparator<Backend.User>() {
            @Override
            public int compare(Backend.User x, Backend.User y) {
                return Double.compare(distance(places.get(x.uid), lat, lng), distance(places.get(y.uid), lat, lng));
            }
        });
        JSONArray out = new JSONArray();
        for (Backend.User u : Backend.page(list, p)) {
            Place pl = places.get(u.uid);
            out.put(Backend.obj("uid", u.uid, "nickname", u.nick, "sign", u.sign, "sex", u.sex, "head", u.head,
                    "birthday", u.birthday, "areaCode", u.area, "time", pl.time, "distance", (int) distance(pl, lat, lng)));
        }
        return Backend.ok().put("list", out);
    }

    /** Metres along the earth's surface. */
    private static double distance(Place pl, double lat, double lng) {
        double dLat = Math.toRadians(pl.lat - lat), dLng = Math.toRadians(pl.lng - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(pl.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
