package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wallet: each user's gold and diamonds (shown in the profile as "gold" and "diamond") and the
 * record of every change, newest first (type 3 gold, 2 diamonds). A gift the user gets is kept in
 * the profile's "gifts".
 */
public final class WalletCmds implements Backend.Module {
    public static final WalletCmds INSTANCE = new WalletCmds();
    private final List<JSONObject> records = new ArrayList<JSONObject>();

    /** Changes the balance of the currency (3 gold, 2 diamonds) and records why. */
    public synchronized void change(Backend.User user, int type, int amount, String title) {
        String key = type == 3 ? "gold" : "diamond";
        Integer old = (Integer) user.more.get(key);
        user.more.put(key, (old == null ? 0 : old) + amount);
        records.add(Backend.obj("uid", user.uid, "type", type, "title", title, "amount", amount, "time", Backend.now()));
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

    private static Map<String, Object> user(Backend.User u) {
        if (!u.more.containsKey("gifts")) u.more.put("gifts", new JSONArray());
        return u.more;
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if (!"user._walletRecord".equals(cmd)) return null;
        if (me == null) return Backend.error(Backend.NOT_LOGGED_IN, "Please log in");
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject r : records) if (r.getInt("uid") == me && r.getInt("type") == Backend.num(p, "type")) mine.add(r);
        Collections.reverse(mine);
        return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(mine, p))));
    }
}
