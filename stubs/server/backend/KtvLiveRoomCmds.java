package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The live KTV rooms of the newer screens: the lists by type (1 public, 2 family), newest first, and a room by id. */
public final class KtvLiveRoomCmds implements Backend.Module {
    public static final KtvLiveRoomCmds INSTANCE = new KtvLiveRoomCmds();
    public static final int NO_SUCH_ROOM = 225001;
    private final List<JSONObject> rooms = new ArrayList<JSONObject>();
    private int nextId = 700001;

    /** Returns the new room's id. */
    public synchronized int add(int type, String name, Backend.User owner, int people) {
        int id = nextId++;
        rooms.add(0, Backend.obj("id", id, "type", type, "name", name, "roomOwnerId", owner.uid,
                "roomOwnerName", owner.nick, "peopleCount", people, "roomCoverUrl", ""));
        return id;
    }

    @Override
    public synchronized JSONObject handle(Backend backend, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if ("room._getRoom".equals(cmd)) {
            for (JSONObject room : rooms) if (room.getInt("id") == Backend.num(p, "id")) return Backend.ok().put("data", room);
            return Backend.error(NO_SUCH_ROOM, "No such room");
        }
        if (!"room._getAllRoom".equals(cmd)) return null;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject room : rooms) if (room.getInt("type") == Backend.num(p, "type")) list.add(room);
        return Backend.ok().put("data", Backend.obj("list", new JSONArray(Backend.page(list, p))));
    }
}
