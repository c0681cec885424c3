package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each user's friend groups: the default group 0 holds the friends not put elsewhere (a friend is
 * a user followed both ways); the user makes, renames and deletes the others (a deleted group's
 * friends go back to the default one) and moves a friend between groups.
 */
public final class FriendGroupCmds implements Backend.Module {
    public static final FriendGroupCmds INSTANCE = new FriendGroupCmds();
    public static final String DEFAULT_GROUP = "Friends";
    public static final int NO_SUCH_GROUP = 226001;
    /** uid -> (group id -> name), groups besides 0. */
    private final Map<Integer, Map<Integer, String>> groups = new HashMap<Integer, Map<Integer, String>>();
    /** uid -> (friend uid -> group id), friends not in group 0. */
    private final Map<Integer, Map<Integer, Integer>> placed = new HashMap<Integer, Map<Integer, Integer>>();
    private int nextId = 1;

    public synchronized Map<Integer, String> groupsOf(int uid) {
        Map<Integer, String> g = groups.get(uid);
        if (g == null) groups.put(uid, g = new LinkedHashMap<Integer, String>());
        return g;
    }

    public synchronized int addGroup(int uid, String name) {
        groupsOf(uid).put(nextId, name);
        return nextId++;
    }

    public synchronized void place(int uid, int friend, int group) {
        if (!placed.containsKey(uid)) placed.put(uid, new HashMap<Integer, Integer>());
        placed.get(uid).put(friend, group);
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if (!cmd.startsWith("friend.")) return null;
        if (me == null) return Backend.error(Backend.NOT_LOGGED_IN, "Please log in");
        Map<Integer, String> mine = groupsOf(me);
        String name = p.get("name");
        if (cmd.equals("friend.getGroupList")) {
            Map<Integer, JSONArray> friends = new LinkedHashMap<Integer, JSONArray>();
            friends.put(0, new JSONArray());
            for (int id : mine.keySet()) friends.put(id, new JSONArray());
            Map<Integer, Integer> where = placed.containsKey(me) ? placed.get(me) : new HashMap<Integer, Integer>();
            for (Backend.User u : backend.users()) {
                if (!backend.user(me).focus.contains(u.uid) || !u.focus.contains(me)) continue;
                Integer g = where.get(u.uid);
                friends.get(g != null && friends.containsKey(g) ? g : 0).put(Backend.obj("uid", u.uid, "nickname", u.nick, "head", u.head, "sign", u.sign));
            }
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Map.Entry<Integer, JSONArray> e : friends.entrySet()) {
                list.add(Backend.obj("id", e.getKey(), "name", e.getKey() == 0 ? DEFAULT_GROUP : mine.get(e.getKey()),
                        "count", e.getValue().length(), "friends", e.getValue()));
            }
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(list)));
        }
        if (cmd.equals("friend.createGroup")) {
            if (name == null || name.trim().isEmpty()) return Backend.error(Backend.UNKNOWN, "No name");
            int id = addGroup(me, name);
            return Backend.ok().put("data", Backend.obj("id", id, "name", name, "count", 0));
        }
        int group = (int) Backend.num(p, "group");
        if (cmd.equals("friend.changeFriendGroup")) {
            Backend.User friend = backend.user((int) Backend.num(p, "uid"));
            if (friend == null || !backend.user(me).focus.contains(friend.uid) || !friend.focus.contains(me)) {
                return Backend.error(Backend.NO_SUCH_USER, "No such friend");
            }
            if (group != 0 && !mine.containsKey(group)) return Backend.error(NO_SUCH_GROUP, "No such group");
            place(me, friend.uid, group);
            return Backend.ok();
        }
        if (!cmd.equals("friend.editGroup") && !cmd.equals("friend.delGroup")) return null;
        if (!mine.containsKey(group)) return Backend.error(NO_SUCH_GROUP, "No such group");
        if (cmd.equals("friend.editGroup")) {
            if (name == null || name.trim().isEmpty()) return Backend.error(Backend.UNKNOWN, "No name");
            mine.put(group, name);
        } else {
            mine.remove(group);
            if (placed.containsKey(me)) placed.get(me).values().removeAll(Collections.singleton(group));
        }
        return Backend.ok();
    }
}
