package backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live KTV rooms of the newer screens: the lists by type (1 public, 2 family), newest first,
 * a room by id, creating a family's room, and its owner's settings: cover, notice, most people,
 * password (only the owner sees it), admins and the blacklist, which the admins keep too. The
 * rooms a user owns or is an admin of are the ones they control.
 */
public final class KtvLiveRoomCmds implements Backend.Module {
    public static final KtvLiveRoomCmds INSTANCE = new KtvLiveRoomCmds();
    public static final int NO_SUCH_ROOM = 225001, NOT_ROOM_OWNER = 225002, BAD_ROOM_SETTING = 225003;
    private static final int FAMILY = 2, FEWEST_PEOPLE = 5;

    public static class Room {
        public int id, type, owner, people, maxPeople, peopleLimit = 50, familyId;
        public String name, ownerName, cover = "", notice = "", password = "";
        public boolean hasPackets;
        public final Set<Integer> admins = new LinkedHashSet<Integer>(), blacklist = new LinkedHashSet<Integer>();

        public boolean mayControl(int uid) {
            return uid == owner || admins.contains(uid);
        }

        JSONObject json(Integer me) throws JSONException {
            JSONObject json = Backend.obj("id", id, "type", type, "name", name, "roomOwnerId", owner, "roomOwnerName", ownerName,
                    "peopleCount", people, "roomCoverUrl", cover, "notice", notice, "maxPeopleCount", maxPeople,
                    "peopleLimit", peopleLimit, "hasPassword", !password.isEmpty(), "hasPackets", hasPackets,
                    "admins", new JSONArray(admins));
            return me != null && me == owner ? json.put("password", password) : json;
        }
    }

    private final List<Room> rooms = new ArrayList<Room>();
    private int nextId = 700001;

    /** Returns the new room's id. */
    public synchronized int add(int type, String name, Backend.User owner, int people) {
        Room room = new Room();
        room.id = nextId++;
        room.type = type;
        room.name = name;
        room.owner = owner.uid;
        room.ownerName = owner.nick;
        room.people = people;
        room.maxPeople = room.peopleLimit;
        rooms.add(0, room);
        return room.id;
    }

    public synchronized Room room(int id) {
        for (Room room : rooms) if (room.id == id) return room;
        return null;
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if (!cmd.startsWith("room.")) return null;
        if ("room._getAllRoom".equals(cmd)) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Room room : rooms) if (room.type == Backend.num(p, "type")) list.add(room.json(me));
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(list, p))));
        }
        Room room = room((int) Backend.num(p, p.containsKey("roomId") ? "roomId" : "id"));
        if ("room._getRoom".equals(cmd)) return room == null ? Backend.error(NO_SUCH_ROOM, "No such room") : Backend.ok().put("data", room.json(me));
        if (cmd.equals("room.sendRedEnvelopes")) return null;
        if (me == null) return Backend.error(Backend.NOT_LOGGED_IN, "Please log in");
        if (cmd.equals("room.getRoomUserCtrl")) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Room r : rooms) if (r.mayControl(me)) list.add(r.json(me));
            return Backend.ok().put("data", Backend.obj("list", new JSONArray(list)));
        }
        if (cmd.equals("room.createRoom")) return create(backend, p, me);
        if (room == null) return Backend.error(NO_SUCH_ROOM, "No such room");
        if (!room.mayControl(me)) return Backend.error(NOT_ROOM_OWNER, "Only the room's owner can do this");
        Backend.User user = backend.user((int) Backend.num(p, "uid"));
        if (cmd.equals("room.getBlackList")) {
            JSONArray list = new JSONArray();
            for (int uid : room.blacklist) list.put(Backend.obj("uid", uid, "nickname", backend.user(uid).nick, "head", backend.user(uid).head));
            return Backend.ok().put("data", list);
        }
        if (cmd.equals("room.addBlackList") || cmd.equals("room.removeBlackList")) {
            if (user == null || user.uid == room.owner) return Backend.error(Backend.NO_SUCH_USER, "No such user");
            if (cmd.equals("room.addBlackList")) room.blacklist.add(user.uid);
            else room.blacklist.remove(user.uid);
            return Backend.ok();
        }
        if (me != room.owner) return Backend.error(NOT_ROOM_OWNER, "Only the room's owner can do this");
        if (cmd.equals("room.addAdmin") || cmd.equals("room.removeAdmin") || cmd.equals("room.deleteAdmin")) {
            if (user == null || user.uid == room.owner) return Backend.error(Backend.NO_SUCH_USER, "No such user");
            if (cmd.equals("room.addAdmin")) room.admins.add(user.uid);
            else room.admins.remove(user.uid);
            return Backend.ok();
        }
        if (cmd.equals("room.updateNotice")) room.notice = String.valueOf(p.get("notice"));
        else if (cmd.equals("room.updatePassword")) room.password = p.containsKey("password") ? p.get("password") : "";
        else if (cmd.equals("room.updateMaxPeopleCount")) {
            int count = (int) Backend.num(p, "count");
            if (count < FEWEST_PEOPLE || count > room.peopleLimit) return Backend.error(BAD_ROOM_SETTING, "Not a possible number of people");
            room.maxPeople = count;
        } else if (cmd.equals("room._uploadRoomPic")) {
            String cover = backend.keepFile("uploadFile");
            if (cover == null) return Backend.error(Backend.NO_FILE, "No picture");
            room.cover = cover;
        } else {
            return null;
        }
        return Backend.ok().put("data", room.json(me));
    }

    /** A family's room, made by its creator with a cover; the family has one at most. */
    private JSONObject create(Backend backend, Map<String, String> p, int me) throws JSONException {
        FamilyCmds.Family family = FamilyCmds.INSTANCE.familyOf(me);
        if (family == null || family.id != Backend.num(p, "familyId") || family.creator != me) {
            return Backend.error(FamilyCmds.NOT_MANAGER, "Only the family's creator can do this");
        }
        int count = (int) Backend.num(p, "count");
        String name = p.get("name");
        String cover = backend.keepFile("uploadFile");
        if (room(family.roomId) != null || name == null || name.isEmpty() || cover == null || count < FEWEST_PEOPLE) {
            return Backend.error(BAD_ROOM_SETTING, "The family has a room already, or the room lacks a name, a cover or people");
        }
        Room room = room(add(FAMILY, name, backend.user(me), 0));
        room.familyId = family.id;
        room.cover = cover;
        room.notice = String.valueOf(p.get("notice"));
        room.password = p.containsKey("password") ? p.get("password") : "";
        room.peopleLimit = count;
        room.maxPeople = count;
        family.roomId = room.id;
        return Backend.ok().put("data", room.json(me));
    }
}
