package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Families (clans) of the newer screens: the creation rules and check, creating one, search by
 * name, a family's page, joining (at once or by application) and reviewing applications. A user
 * is in one family at most; only its creator manages it.
 */
public final class FamilyCmds implements Backend.Module {
    public static final FamilyCmds INSTANCE = new FamilyCmds();
    public static final int IN_A_FAMILY = 223001, NO_SUCH_FAMILY = 223002, NAME_TAKEN = 223003, NOT_MANAGER = 223004, ALREADY_APPLIED = 223005;

    public static class Family {
        public int id, creator, limit, joinType;
        public String name, desc;
        public long createTime;
        public final Set<Integer> members = new LinkedHashSet<Integer>();
        /** applyId -> uid, in order of application. */
        public final Map<Integer, Integer> applications = new LinkedHashMap<Integer, Integer>();
    }

    /** The rules shown before creating a family. */
    public volatile String conditions = "";
    private final Map<Integer, Family> families = new LinkedHashMap<Integer, Family>();
    private int nextId = 501, nextApply = 1;

    /** A family made on the server, as another user's app would. */
    public synchronized Family add(int creator, String name, String desc, int joinType) {
        Family f = new Family();
        f.id = nextId++;
        f.creator = creator;
        f.name = name;
        f.desc = desc;
        f.limit = 20;
        f.joinType = joinType;
        f.createTime = System.currentTimeMillis() / 1000;
        f.members.add(creator);
        families.put(f.id, f);
        return f;
    }

    /** The user leaves the family they are in (a creator's family goes on without them). */
    public synchronized void leaveAll(int uid) {
        for (Family f : families.values()) f.members.remove(uid);
    }

    public synchronized Family familyOf(int uid) {
        for (Family f : families.values()) if (f.members.contains(uid)) return f;
        return null;
    }

    public synchronized Family byName(String name) {
        for (Family f : families.values()) if (f.name.equals(name)) return f;
        return null;
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if (!cmd.startsWith("family.")) return null;
        if (cmd.equals("family.setUpConditions")) return Backend.ok().put("conditions", conditions);
        if (cmd.equals("family._searchByName")) {
            String key = String.valueOf(p.get("keyword")).toLowerCase();
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (Family f : families.values()) if (f.name.toLowerCase().contains(key)) found.add(json(backend, f, me));
            Map<String, String> paging = new LinkedHashMap<String, String>(p);
            paging.put("qty", String.valueOf(Backend.num(p, "pageSize")));
            return Backend.ok().put("familyList", new JSONArray(Backend.page(found, paging)));
        }
        Family f = families.get((int) Backend.num(p, "familyId"));
        if (cmd.equals("family._getFamily")) {
            return f == null ? Backend.error(NO_SUCH_FAMILY, "No such family") : Backend.ok().put("data", json(backend, f, me));
        }
        if (me == null) return Backend.error(Backend.NOT_LOGGED_IN, "Please log in");
        if (cmd.equals("family.checkSetUp") || cmd.equals("family.setUpFamily")) {
            if (familyOf(me) != null) return Backend.error(IN_A_FAMILY, "You are in a family already");
            if (cmd.equals("family.checkSetUp")) return Backend.ok();
            String name = p.get("name");
            if (name == null || name.trim().isEmpty()) return Backend.error(Backend.UNKNOWN, "No name");
            if (byName(name) != null) return Backend.error(NAME_TAKEN, "This name is taken");
            Family created = add(me, name, p.get("desc"), (int) Backend.num(p, "joinStyle"));
            created.limit = (int) Backend.num(p, "size");
            return Backend.ok().put("data", Backend.obj("id", created.id));
        }
        if (f == null) return Backend.error(NO_SUCH_FAMILY, "No such family");
        if (cmd.equals("family.applyJoin")) {
            if (familyOf(me) != null) return Backend.error(IN_A_FAMILY, "You are in a family already");
            if (f.applications.containsValue(me)) return Backend.error(ALREADY_APPLIED, "You have applied already");
            if (f.joinType == 0) f.members.add(me);
            else f.applications.put(nextApply++, me);
            return Backend.ok();
        }
        if (f.creator != me) return Backend.error(NOT_MANAGER, "Only the family's manager can do this");
        if (cmd.equals("family.applyJoinList")) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Map.Entry<Integer, Integer> a : f.applications.entrySet()) {
                Backend.User u = backend.user(a.getValue());
                list.add(Backend.obj("applyId", a.getKey(), "uid", u.uid, "nick", u.nick, "time", f.createTime));
            }
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(list, p))));
        }
        if (cmd.equals("family.reviewApplyJoin")) {
            Integer uid = f.applications.remove((int) Backend.num(p, "applyId"));
            if (uid == null) return Backend.error(NO_SUCH_FAMILY, "No such application");
            boolean agree = Backend.num(p, "operation") == 0 && familyOf(uid) == null;
            if (agree) f.members.add(uid);
            return Backend.ok().put("data", Backend.obj("agree", agree));
        }
        return null;
    }

    private JSONObject json(Backend backend, Family f, Integer me) throws JSONException {
        Backend.User creator = backend.user(f.creator);
        boolean in = me != null && f.members.contains(me);
        return Backend.obj("id", f.id, "createTime", f.createTime, "creater", f.creator, "name", f.name, "desc", f.desc,
                "pic", "", "limit", f.limit, "joinType", f.joinType, "inFamily", in ? 1 : 0,
                "canManager", me != null && me == f.creator ? 1 : 0,
                "createrInfo", Backend.obj("uid", f.creator, "nick", creator == null ? "" : creator.nick, "icon", ""));
    }
}
