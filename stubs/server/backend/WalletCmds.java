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
 * The wallet: each user's gold and diamonds (shown in the profile as "gold" and "diamond") and the
 * record of every change, newest first (type 3 gold, 2 diamonds). The gifts on offer (tools): one
 * given to a work's singer is paid in gold, one given in a KTV room in diamonds; what a user gave
 * counts as their wealth, what they got as their popularity (the profile's "popularityInfo") and
 * their gifts (the profile's "gifts"). The users ranked by wealth or popularity, a work's givers,
 * and red envelopes sent into a KTV room.
 */
public final class WalletCmds implements Backend.Module {
    public static final WalletCmds INSTANCE = new WalletCmds();
    public static final int NOT_ENOUGH = 224001, NO_SUCH_TOOL = 224002, NOT_PERMITTED = 224003;
    private static final int DIAMOND = 2, GOLD = 3;
    private final List<JSONObject> records = new ArrayList<JSONObject>();
    private final Map<Integer, JSONObject> tools = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, Integer> wealth = new HashMap<Integer, Integer>();
    /** songId -> (giver uid -> what their gifts cost). */
    private final Map<Long, Map<Integer, Integer>> givers = new HashMap<Long, Map<Integer, Integer>>();
    private int nextTool = 1;

    /** Changes the balance of the currency (3 gold, 2 diamonds) and records why. */
    public synchronized void change(Backend.User user, int type, int amount, String title) {
        user.more.put(type == GOLD ? "gold" : "diamond", balance(user, type) + amount);
        records.add(Backend.obj("uid", user.uid, "type", type, "title", title, "amount", amount, "time", Backend.now()));
    }

    public synchronized int balance(Backend.User user, int type) {
        Integer old = (Integer) user.more.get(type == GOLD ? "gold" : "diamond");
        return old == null ? 0 : old;
    }

    /** A gift the user got, added to the same gift's count. */
    public synchronized void giveGift(Backend.User to, int giftId, String name, int count) throws JSONException {
        JSONArray gifts = (JSONArray) user(to).get("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject g = gifts.getJSONObject(i);
            if (g.getInt("giftId") == giftId) {
                g.put("count", g.getInt("count") + count);
                return;
            }
        }
        gifts.put(Backend.obj("giftId", giftId, "name", name, "count", count, "icon", giftId + ".png", "uid", to.uid));
    }

    /** A gift on offer at a price; returns its id. */
    public synchronized int addTool(String name, int price) {
        int id = nextTool++;
        tools.put(id, Backend.obj("id", id, "name", name, "price", price, "icon", id + ".png", "isBig", 0, "fileResource", ""));
        return id;
    }

    public synchronized int popularity(Backend.User user) {
        JSONObject info = (JSONObject) user.more.get("popularityInfo");
        return info == null ? 0 : info.optInt("popularity");
    }

    public synchronized void addPopularity(Backend.User user, int amount) {
        user.more.put("popularityInfo", Backend.obj("popularity", popularity(user) + amount));
    }

    public synchronized int wealth(Backend.User user) {
        Integer given = wealth.get(user.uid);
        return given == null ? 0 : given;
    }

    private static Map<String, Object> user(Backend.User u) {
        if (!u.more.containsKey("gifts")) u.more.put("gifts", new JSONArray());
        return u.more;
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if (cmd.equals("tool._getToolList")) return Backend.ok().put("data", Backend.obj("list", new JSONArray(tools.values())));
        if (cmd.equals("tool._userWealthList") || cmd.equals("tool._userPopularityList")) return rank(backend, cmd.equals("tool._userWealthList"), p);
        if (cmd.equals("song._giftPeople")) {
            Map<Integer, Integer> costs = givers.containsKey(Backend.num(p, "songId")) ? givers.get(Backend.num(p, "songId")) : new HashMap<Integer, Integer>();
            List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(costs.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
                @Override
                public int compare(Map.Entry<Integer, Integer> a, Map.Entry<Integer, Integer> b) {
                    return b.getValue() - a.getValue();
                }
            });
            JSONArray people = new JSONArray();
            for (Map.Entry<Integer, Integer> e : Backend.page(list, p)) {
                people.put(Backend.obj("uid", e.getKey(), "name", backend.user(e.getKey()).nick, "cost", e.getValue()));
            }
            return Backend.ok().put("data", Backend.obj("list", people));
        }
        if (!cmd.equals("user._walletRecord") && !cmd.equals("tool.giveTool") && !cmd.equals("room.sendRedEnvelopes")) return null;
        if (me == null) return Backend.error(Backend.NOT_LOGGED_IN, "Please log in");
        Backend.User user = backend.user(me);
        if (cmd.equals("tool.giveTool")) return give(backend, user, p);
        if (cmd.equals("room.sendRedEnvelopes")) return redEnvelopes(user, p);
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject r : records) if (r.getInt("uid") == me && r.getInt("type") == Backend.num(p, "type")) mine.add(r);
        Collections.reverse(mine);
        return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(mine, p))));
    }

    /** To a work's singer in gold (songId), or to a user in a KTV room in diamonds (roomId, uid). */
    private JSONObject give(Backend backend, Backend.User user, Map<String, String> p) throws JSONException {
        JSONObject tool = tools.get((int) Backend.num(p, "toolId"));
        int num = (int) Backend.num(p, "num");
        boolean toWork = p.containsKey("songId");
        Backend.Work work = toWork ? backend.work(Backend.num(p, "songId")) : null;
        if (tool == null || num <= 0) return Backend.error(NO_SUCH_TOOL, "No such gift");
        if (toWork && work == null) return Backend.error(Backend.NO_SUCH_SONG, "No such song");
        if (!toWork && KtvLiveRoomCmds.INSTANCE.room((int) Backend.num(p, "roomId")) == null) {
            return Backend.error(KtvLiveRoomCmds.NO_SUCH_ROOM, "No such room");
        }
        Backend.User to = backend.user(toWork ? work.uid : (int) Backend.num(p, "uid"));
        if (to == null || to == user) return Backend.error(Backend.NO_SUCH_USER, "No such user");
        int type = toWork ? GOLD : DIAMOND, cost = tool.getInt("price") * num;
        if (cost > balance(user, type)) return Backend.error(NOT_ENOUGH, type == GOLD ? "Not enough gold" : "Not enough diamonds");
        change(user, type, -cost, tool.getString("name") + " x" + num + " to " + to.nick);
        wealth.put(user.uid, wealth(user) + cost);
        addPopularity(to, cost);
        giveGift(to, tool.getInt("id"), tool.getString("name"), num);
        if (toWork) {
            if (!givers.containsKey(work.id)) givers.put(work.id, new LinkedHashMap<Integer, Integer>());
            Map<Integer, Integer> costs = givers.get(work.id);
            costs.put(user.uid, (costs.containsKey(user.uid) ? costs.get(user.uid) : 0) + cost);
        }
        return Backend.ok().put("data", Backend.obj("gold", balance(user, GOLD), "diamond", balance(user, DIAMOND)));
    }

    /** Cost type 1 in diamonds, otherwise gold; each envelope holds one at least; the sender needs permission. */
    private JSONObject redEnvelopes(Backend.User user, Map<String, String> p) throws JSONException {
        KtvLiveRoomCmds.Room room = KtvLiveRoomCmds.INSTANCE.room((int) Backend.num(p, "roomId"));
        int type = Backend.num(p, "costType") == 1 ? DIAMOND : GOLD, money = (int) Backend.num(p, "money"), num = (int) Backend.num(p, "num");
        if (room == null) return Backend.error(KtvLiveRoomCmds.NO_SUCH_ROOM, "No such room");
        if (!Boolean.TRUE.equals(user.more.get("sendPermission"))) return Backend.error(NOT_PERMITTED, "You may not send red envelopes yet");
        if (num <= 0 || money < num) return Backend.error(KtvLiveRoomCmds.BAD_ROOM_SETTING, "Each envelope needs one at least");
        if (money > balance(user, type)) return Backend.error(NOT_ENOUGH, type == GOLD ? "Not enough gold" : "Not enough diamonds");
        change(user, type, -money, "Red envelopes in " + room.name);
        room.hasPackets = true;
        return Backend.ok().put("data", Backend.obj("gold", balance(user, GOLD), "diamond", balance(user, DIAMOND)));
    }

    /** The users who gave (wealth) or got (popularity) gifts, most first, with the asked user's own figure. */
    private JSONObject rank(Backend backend, final boolean byWealth, Map<String, String> p) throws JSONException {
        List<Backend.User> list = new ArrayList<Backend.User>();
        for (Backend.User u : backend.users()) if ((byWealth ? wealth(u) : popularity(u)) > 0) list.add(u);
        Collections.sort(list, new Comparator<Backend.User>() {
            @Override
            public int compare(Backend.User a, Backend.User b) {
                return byWealth ? wealth(b) - wealth(a) : popularity(b) - popularity(a);
            }
        });
        String key = byWealth ? "wealth" : "popularity";
        JSONArray out = new JSONArray();
        int from = Math.min((int) Backend.num(p, "offset"), list.size());
        for (Backend.User u : list.subList(from, Math.min(from + (int) Backend.num(p, "pageSize"), list.size()))) {
            out.put(Backend.obj("uid", u.uid, "nick", u.nick, "value", byWealth ? wealth(u) : popularity(u)));
        }
        Backend.User asked = backend.user((int) Backend.num(p, "uid"));
        if (asked == null) return Backend.error(Backend.NO_SUCH_USER, "No such user");
        JSONObject userData = Backend.obj("uid", asked.uid, "nick", asked.nick, key, byWealth ? wealth(asked) : popularity(asked));
        return Backend.ok().put("data", Backend.obj("userData", userData, "list", out));
    }
}
