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
 * The song chooser, search and discover page of the newer screens: the banners of a place in the
 * app (the chooser's is place 1, the discover page's "find"), the chooser's tabs (the day's
 * recommended songs, the most sung songs, the choruses most joined), the singers of a kind most
 * sung, singers by name, the words searched most, and the discover page's entries in groups. The
 * song lists are the catalogue's (SongCmds); a song search passing by is counted for the hot words.
 */
public final class SongChooserCmds implements Backend.Module {
    public static final SongChooserCmds INSTANCE = new SongChooserCmds();
    public static final String FIND = "find";
    private static final int HOT_WORDS = 10;
    private final Map<String, List<JSONObject>> banners = new HashMap<String, List<JSONObject>>();
    private final Map<String, Integer> searched = new HashMap<String, Integer>();
    private final List<List<JSONObject>> findGroups = new ArrayList<List<JSONObject>>();

    /** A banner of a place ("1" the song chooser, FIND the discover page) linking to url, its picture served at the URL returned. */
    public synchronized String addBanner(Backend b, String place, String title, String url, byte[] picture) {
        if (!banners.containsKey(place)) banners.put(place, new ArrayList<JSONObject>());
        String img = b.putFile("banner-" + place + "-" + (banners.get(place).size() + 1) + ".jpg", picture);
        banners.get(place).add(Backend.obj("img", img, "url", url, "title", title, "duration", "5"));
        return img;
    }

    /** An entry of the discover page, in the group (0, 1, ..) it belongs to. */
    public synchronized void addFindEntry(int group, String title, String text, String url, boolean isNew) {
        while (findGroups.size() <= group) findGroups.add(new ArrayList<JSONObject>());
        findGroups.get(group).add(Backend.obj("icon", "", "title", title, "text", text, "url", url, "isNew", isNew));
    }

    @Override
    public synchronized JSONObject handle(Backend b, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if (cmd.equals("melody._search") && p.get("string") != null && !p.get("string").trim().isEmpty()) {
            String word = p.get("string").trim();
            searched.put(word, searched.containsKey(word) ? searched.get(word) + 1 : 1);
            return null;
        }
        if (cmd.equals("banner.getList") || cmd.equals("find._findBanner")) {
            List<JSONObject> list = banners.get(cmd.equals("banner.getList") ? p.get("position") : FIND);
            return Backend.ok().put("data", new JSONArray(list == null ? new ArrayList<JSONObject>() : list));
        }
        if (cmd.equals("find._findList")) {
            JSONArray groups = new JSONArray();
            for (List<JSONObject> group : findGroups) groups.put(new JSONArray(group));
            return Backend.ok().put("data", groups);
        }
        if (cmd.equals("melody.recommend")) return SongCmds.INSTANCE.handle(b, "melody._hotRecommend", p, me);
        if (cmd.equals("melody._singRank")) return SongCmds.INSTANCE.handle(b, "melody._hot", p, me);
        if (cmd.equals("song._chorusRank")) return SongCmds.INSTANCE.handle(b, "song._getRecommendChorusMelody", p, me);
        if (cmd.equals("melody._hotSearch")) {
            List<Map.Entry<String, Integer>> words = new ArrayList<Map.Entry<String, Integer>>(searched.entrySet());
            Collections.sort(words, new Comparator<Map.Entry<String, Integer>>() {
                @Override
                public int compare(Map.Entry<String, Integer> x, Map.Entry<String, Integer> y) {
                    return y.getValue() - x.getValue();
                }
            });
            JSONArray tags = new JSONArray();
            for (Map.Entry<String, Integer> w : words.subList(0, Math.min(HOT_WORDS, words.size()))) {
                tags.put(Backend.obj("title", w.getKey(), "keyword", w.getKey()));
            }
            return Backend.ok().put("data", tags);
        }
        if (!cmd.equals("artist._hotArtist") && !cmd.equals("artist._searchArtist")) return null;
        return artists(cmd.equals("artist._hotArtist"), p);
    }

    /** Hot: the singers of the type, most sung first; search: the singers whose name holds the word. */
    private JSONObject artists(boolean hot, Map<String, String> p) throws JSONException {
        final Map<String, JSONObject> found = new LinkedHashMap<String, JSONObject>();
        final Map<String, Integer> sung = new HashMap<String, Integer>();
        String word = String.valueOf(p.get("string")).toLowerCase();
        for (SongCmds.Melody m : SongCmds.INSTANCE.melodies()) {
            if (hot ? p.containsKey("type") && m.artistType != Backend.num(p, "type") : !m.artist.toLowerCase().contains(word)) continue;
            if (!found.containsKey(m.artist)) found.put(m.artist, Backend.obj("id", m.id, "name", m.artist, "type", m.artistType));
            sung.put(m.artist, (sung.containsKey(m.artist) ? sung.get(m.artist) : 0) + m.singCount);
        }
        List<String> names = new ArrayList<String>(found.keySet());
        if (hot) {
            Collections.sort(names, new Comparator<String>() {
                @Override
                public int compare(String x, String y) {
                    return sung.get(y) - sung.get(x);
                }
            });
        }
        JSONArray list = new JSONArray();
        for (String name : Backend.page(names, p)) list.put(found.get(name));
        return Backend.ok().put("data", Backend.obj("list", list));
    }
}
