package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Families (clans) of the newer screens: the creation rules and check, creating one (with its
 * cover), search by name, a family's page with its member count, honor and rank, joining (at once
 * or by application) and reviewing applications, the members and their contribution rank, the
 * family's news, contributing popularity, editing the family and its cover, and the families
 * ranked by honor or by their members' popularity. A user is in one family at most; its creator
 * and the managers the creator names manage it.
 */
public final class FamilyCmds implements Backend.Module {
    public static final FamilyCmds INSTANCE = new FamilyCmds();
    public static final int IN_A_FAMILY = 223001, NO_SUCH_FAMILY = 223002, NAME_TAKEN = 223003, NOT_MANAGER = 223004, ALREADY_APPLIED = 223005,
            NOT_A_MEMBER = 223006, NOT_ENOUGH_POPULARITY = 223007;
    private static final int BY_POPULARITY = 2;

    public static class Family {
        public int id, creator, limit, joinType, honor, roomId;
        public String name, desc, pic = "";
        public long createTime;
        public final Set<Integer> members = new LinkedHashSet<Integer>(), managers = new LinkedHashSet<Integer>();
        /** applyId -> uid, in order of application; applyId -> time of application. */
        public final Map<Integer, Integer> applications = new LinkedHashMap<Integer, Integer>();
        public final Map<Integer, Long> applied = new LinkedHashMap<Integer, Long>();
        /** uid -> popularity given to the family; uid -> time of joining. */
        public final Map<Integer, Integer> contribution = new LinkedHashMap<Integer, Integer>();
        public final Map<Integer, Long> joined = new LinkedHashMap<Integer, Long>();
        /** What happened in the family, oldest first. */
        public final List<JSONObject> news = new ArrayList<JSONObject>();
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
        f.createTime = Backend.now();
        families.put(f.id, f);
        join(f, creator, "created the family");
        return f;
    }

    /** The user leaves the family they are in (a creator's family goes on without them). */
    public synchronized void leaveAll(int uid) {
        for (Family f : families.values()) {
            f.members.remove(uid);
            f.managers.remove(uid);
        }
    }

    public synchronized Family familyOf(int uid) {
        for (Family f : families.values()) if (f.members.contains(uid)) return f;
        return null;
    }

    public synchronized Family byName(String name) {
        for (Family f : families.values()) if (f.name.equals(name)) return f;
        return null;
    }

    /** What the member did, as the family's news tells it. */
    public synchronized void tell(Family f, int uid, String content) {
        f.news.add(Backend.obj("uid", uid, "content", content, "time", Backend.now()));
    }

    private void join(Family f, int uid, String content) {
        f.members.add(uid);
        f.joined.put(uid, Backend.now());
        tell(f, uid, content);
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
        if (cmd.equals("family._familyRankList")) return rank(backend, p, me);
        Family f = families.get((int) Backend.num(p, "familyId"));
        if (cmd.equals("family._getFamily")) {
            return f == null ? Backend.error(NO_SUCH_FAMILY, "No such family") : Backend.ok().put("data", json(backend, f, me));
        }
        if (f != null && cmd.equals("family._dynamicList")) {
            List<JSONObject> news = new ArrayList<JSONObject>();
            for (JSONObject n : f.news) news.add(0, new JSONObject(n.toString()).put("nick", backend.user(n.getInt("uid")).nick));
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(news, p))));
        }
        if (f != null && cmd.equals("family._contributeRank")) {
            List<JSONObject> list = members(backend, f);
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return b.optInt("contribution") - a.optInt("contribution");
                }
            });
            return Backend.ok().put("data", Backend.obj("list", slice(list, p)));
        }
        if (me == null) return Backend.error(Backend.NOT_LOGGED_IN, "Please log in");
        if (cmd.equals("family.checkSetUp") || cmd.equals("family.setUpFamily")) {
            if (familyOf(me) != null) return Backend.error(IN_A_FAMILY, "You are in a family already");
            if (cmd.equals("family.checkSetUp")) return Backend.ok();
            String name = p.get("name");
            if (name == null || name.trim().isEmpty()) return Backend.error(Backend.UNKNOWN, "No name");
            if (byName(name) != null) return Backend.error(NAME_TAKEN, "This name is taken");
            String cover = backend.keepFile("cover");
            if (cover == null) return Backend.error(Backend.NO_FILE, "No cover");
            KtvLiveRoomCmds.Room room = KtvLiveRoomCmds.INSTANCE.room((int) Backend.num(p, "ktvRoomId"));
            if (room != null && !room.mayControl(me)) return Backend.error(KtvLiveRoomCmds.NOT_ROOM_OWNER, "Only the room's owner can do this");
            Family created = add(me, name, p.get("desc"), (int) Backend.num(p, "joinStyle"));
            created.limit = (int) Backend.num(p, "size");
            created.pic = cover;
            created.roomId = room == null ? 0 : room.id;
            return Backend.ok().put("data", Backend.obj("id", created.id));
        }
        if (f == null) return Backend.error(NO_SUCH_FAMILY, "No such family");
        if (cmd.equals("family.applyJoin")) {
            if (familyOf(me) != null) return Backend.error(IN_A_FAMILY, "You are in a family already");
            if (f.applications.containsValue(me)) return Backend.error(ALREADY_APPLIED, "You have applied already");
            if (f.joinType == 0) join(f, me, "joined the family");
            else {
                f.applied.put(nextApply, Backend.now());
                f.applications.put(nextApply++, me);
            }
            return Backend.ok();
        }
        if (cmd.equals("family.memberList")) {
            if (!f.members.contains(me)) return Backend.error(NOT_A_MEMBER, "Only the family's members can do this");
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(members(backend, f))));
        }
        if (cmd.equals("family.contribute")) {
            int amount = (int) Backend.num(p, "popularity");
            Backend.User user = backend.user(me);
            if (!f.members.contains(me)) return Backend.error(NOT_A_MEMBER, "Only the family's members can do this");
            if (amount <= 0 || amount > WalletCmds.INSTANCE.popularity(user)) return Backend.error(NOT_ENOUGH_POPULARITY, "Not enough popularity");
            WalletCmds.INSTANCE.addPopularity(user, -amount);
            f.honor += amount;
            f.contribution.put(me, contributionOf(f, me) + amount);
            tell(f, me, "contributed " + amount + " popularity");
            return Backend.ok().put("data", Backend.obj("result", true));
        }
        if (f.creator != me && !f.managers.contains(me)) return Backend.error(NOT_MANAGER, "Only the family's manager can do this");
        if (cmd.equals("family.applyJoinList")) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Map.Entry<Integer, Integer> a : f.applications.entrySet()) {
                Backend.User u = backend.user(a.getValue());
                list.add(Backend.obj("applyId", a.getKey(), "uid", u.uid, "nick", u.nick, "time", f.applied.get(a.getKey())));
            }
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(list, p))));
        }
        if (cmd.equals("family.reviewApplyJoin")) {
            Integer uid = f.applications.remove((int) Backend.num(p, "applyId"));
            if (uid == null) return Backend.error(NO_SUCH_FAMILY, "No such application");
            boolean agree = Backend.num(p, "operation") == 0 && familyOf(uid) == null;
            if (agree) join(f, uid, "joined the family");
            return Backend.ok().put("data", Backend.obj("agree", agree));
        }
        if (cmd.equals("family.editFamily")) {
            String name = p.get("name");
            if (name == null || name.trim().isEmpty()) return Backend.error(Backend.UNKNOWN, "No name");
            if (byName(name) != null && byName(name) != f) return Backend.error(NAME_TAKEN, "This name is taken");
            KtvLiveRoomCmds.Room room = KtvLiveRoomCmds.INSTANCE.room((int) Backend.num(p, "ktvRoomId"));
            if (room != null && room.id != f.roomId && !room.mayControl(me)) {
                return Backend.error(KtvLiveRoomCmds.NOT_ROOM_OWNER, "Only the room's owner can do this");
            }
            f.roomId = room == null ? 0 : room.id;
            f.name = name;
            f.desc = p.get("desc");
            f.limit = (int) Backend.num(p, "size");
            f.joinType = (int) Backend.num(p, "joinStyle");
            return Backend.ok().put("data", Backend.obj("result", true));
        }
        if (cmd.equals("family._uploadFamilyPic")) {
            String pic = backend.keepFile("pic");
            if (pic == null) return Backend.error(Backend.NO_FILE, "No picture");
            f.pic = pic;
            return Backend.ok().put("data", Backend.obj("pic", f.pic));
        }
        int uid = (int) Backend.num(p, "uid");
        if (!f.members.contains(uid) || uid == f.creator) return Backend.error(NOT_A_MEMBER, "No such member");
        if (cmd.equals("family.removeMember")) {
            if (f.managers.contains(uid) && f.creator != me) return Backend.error(NOT_MANAGER, "Only the family's creator can do this");
            f.members.remove(uid);
            f.managers.remove(uid);
            return Backend.ok();
        }
        if (!cmd.equals("family.setManager") && !cmd.equals("family.cancelManager")) return null;
        if (f.creator != me) return Backend.error(NOT_MANAGER, "Only the family's creator can do this");
        if (cmd.equals("family.setManager")) f.managers.add(uid);
        else f.managers.remove(uid);
        return Backend.ok();
    }

    /** Category 2: by the members' popularity; otherwise by honor. */
    private JSONObject rank(Backend backend, Map<String, String> p, Integer me) throws JSONException {
        final boolean byPopularity = Backend.num(p, "category") == BY_POPULARITY;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Family f : families.values()) list.add(json(backend, f, me).put("values", byPopularity ? popularity(backend, f) : f.honor));
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optInt("values") - a.optInt("values");
            }
        });
        return Backend.ok().put("data", Backend.obj("list", slice(list, p)));
    }

    /** The entries from "offset" on, "limit" of them at most. */
    private static JSONArray slice(List<JSONObject> list, Map<String, String> p) {
        int from = Math.min((int) Backend.num(p, "offset"), list.size());
        return new JSONArray(list.subList(from, Math.min(from + (int) Backend.num(p, "limit"), list.size())));
    }

    private static int popularity(Backend backend, Family f) {
        int sum = 0;
        for (int uid : f.members) sum += WalletCmds.INSTANCE.popularity(backend.user(uid));
        return sum;
    }

    private static int contributionOf(Family f, int uid) {
        Integer given = f.contribution.get(uid);
        return given == null ? 0 : given;
    }

    /** The members, the creator first, then the managers, then the others in order of joining. */
    private List<JSONObject> members(Backend backend, Family f) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int rank = 2; rank >= 0; rank--) {
            for (int uid : f.members) {
                int position = uid == f.creator ? 2 : f.managers.contains(uid) ? 1 : 0;
                if (position != rank) continue;
                Backend.User u = backend.user(uid);
                list.add(Backend.obj("uid", uid, "nick", u.nick, "position", position, "contribution", contributionOf(f, uid),
                        "joinTime", f.joined.containsKey(uid) ? f.joined.get(uid) : f.createTime));
            }
        }
        return list;
    }

    private JSONObject json(Backend backend, Family f, Integer me) throws JSONException {
        Backend.User creator = backend.user(f.creator);
        boolean in = me != null && f.members.contains(me);
        int rank = 1;
        for (Family other : families.values()) if (other.honor > f.honor) rank++;
        JSONObject json = Backend.obj("id", f.id, "createTime", f.createTime, "creater", f.creator, "name", f.name, "desc", f.desc,
                "pic", f.pic, "limit", f.limit, "group", f.members.size(), "honor", f.honor, "rank", rank, "joinType", f.joinType,
                "inFamily", in ? 1 : 0, "canManager", me != null && (me == f.creator || f.managers.contains(me)) ? 1 : 0,
                "createrInfo", Backend.obj("uid", f.creator, "nick", creator == null ? "" : creator.nick, "icon", creator == null ? "" : creator.head));
        KtvLiveRoomCmds.Room room = KtvLiveRoomCmds.INSTANCE.room(f.roomId);
        if (room != null) json.put("roomId", room.id).put("room", Backend.obj("id", room.id, "name", room.name, "icon", room.cover, "desc", room.notice));
        return json;
    }
}
