package shadows;

import com.braderix.ktvlibrary.Karaoke;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the KTV room engine (native library karaoke, com.braderix.ktvlibrary.Karaoke) and
 * the room server behind it, which can't be had. The server holds the rooms of this one device's
 * user: the first to join a room owns it; a text goes to the room's members; a song request joins
 * the room's queue, whose first entry sings when no one is singing, until it is cancelled. The
 * addresses the app sets are kept by no one and never dialled. Answers go to the engine's Java
 * callback onEvent as event 10000 with a marshalled EventNative.PEventMessage, as the library
 * sends them; onEvent hands them to the thread that built the engine. There are no other voices:
 * GetEncodeInfo and FetchPcmData return null. The other natives do nothing or return 0.
 */
@Implements(Karaoke.class)
public class ShadowKaraoke {
    private static final int JOIN = 10001, ADD_USER = 10002, USER_LEAVE = 10003, TEXT = 10005, REQUEST_SONG = 10006,
            SING = 10007, CANCEL_SONG = 10008, ROOM_INFO = 10013, SONG_LIST = 10014;
    /** One frame of the voice stream the Java side plays: 2048 bytes of 16-bit mono at 24000 Hz. */
    private static final long FRAME_MILLIS = 2048 * 1000 / (2 * 24000);
    /** The server's rooms by id; it also guards every room. */
    private static final Map<Integer, Room> ROOMS = new HashMap<Integer, Room>();
    private static int nextMaixuId = 1;

    private static class Room {
        final int id;
        int owner;
        final Map<Integer, ShadowKaraoke> members = new LinkedHashMap<Integer, ShadowKaraoke>();
        final List<Karaoke.MaixuInfo> queue = new ArrayList<Karaoke.MaixuInfo>();
        /** The queue entry being sung, or null. */
        Karaoke.MaixuInfo singing;

        Room(int id) {
            this.id = id;
        }
    }

    @RealObject
    private Karaoke engine;
    private int uid;
    private Room room;

    @Implementation
    protected void SetUserInfo(int uid, String token) {
        this.uid = uid;
    }

    @Implementation
    protected void JoinRoom(int room_id) {
        synchronized (ROOMS) {
            Room r = ROOMS.get(room_id);
            if (r == null) {
                r = new Room(room_id);
                r.owner = uid;
                ROOMS.put(room_id, r);
            }
            r.members.put(uid, this);
            room = r;
            send(JOIN, new int[] {room_id, 0});
            toMembers(ADD_USER, new int[] {uid});
            send(ROOM_INFO, new int[0]);
            send(SONG_LIST, new int[0]);
        }
    }

    @Implementation
    protected int GetOwner() {
        synchronized (ROOMS) {
            return room == null ? -1 : room.owner;
        }
    }

    @Implementation
    protected int[] GetAdminList() {
        return new int[0];
    }

    @Implementation
    protected int GetUserCount() {
        synchronized (ROOMS) {
            return room == null ? 0 : room.members.size();
        }
    }

    @Implementation
    protected int[] GetUseList(int start, int len) {
        synchronized (ROOMS) {
            List<Integer> uids = room == null ? new ArrayList<Integer>() : new ArrayList<Integer>(room.members.keySet());
            uids = uids.subList(Math.min(start, uids.size()), Math.min(start + len, uids.size()));
            int[] list = new int[uids.size()];
            for (int i = 0; i < list.length; i++) list[i] = uids.get(i);
            return list;
        }
    }

    @Implementation
    protected void SendText(String content) {
        synchronized (ROOMS) {
            if (room != null) toMembers(TEXT, new int[] {uid, (int) (System.currentTimeMillis() / 1000)}, content);
        }
    }

    @Implementation
    protected void RequestSongInfo(int repertoire_id, int type, String uuid) {
        synchronized (ROOMS) {
            if (room == null) return;
            Karaoke.MaixuInfo entry = new Karaoke.MaixuInfo();
            entry.uid = uid;
            entry.songId = repertoire_id;
            entry.times = type;
            entry.leftTimes = type;
            entry.maixuId = nextMaixuId++;
            entry.info = uuid;
            room.queue.add(entry);
            send(REQUEST_SONG, new int[] {uid, entry.songId, entry.times, entry.maixuId}, entry.info);
            toMembers(SONG_LIST, new int[0]);
            singNext();
        }
    }

    @Implementation
    protected void CansongSong(int list_id) {
        synchronized (ROOMS) {
            if (room == null) return;
            for (Iterator<Karaoke.MaixuInfo> i = room.queue.iterator(); i.hasNext(); ) {
                Karaoke.MaixuInfo entry = i.next();
                if (entry.maixuId == list_id) {
                    i.remove();
                    if (entry == room.singing) room.singing = null;
                    send(CANCEL_SONG, new int[] {list_id, 0});
                    toMembers(SONG_LIST, new int[0]);
                    singNext();
                    return;
                }
            }
            send(CANCEL_SONG, new int[] {list_id, 1});
        }
    }

    @Implementation
    protected void UserLeaveRoom() {
        synchronized (ROOMS) {
            if (room == null) return;
            toMembers(USER_LEAVE, new int[] {uid, 0});
            room.members.remove(uid);
            if (room.members.isEmpty()) ROOMS.remove(room.id);
            room = null;
        }
    }

    @Implementation
    protected Karaoke.MaixuInfo[] SyncSongList() {
        synchronized (ROOMS) {
            if (room == null) return null;
            Karaoke.MaixuInfo[] list = new Karaoke.MaixuInfo[room.queue.size()];
            for (int i = 0; i < list.length; i++) {
                Karaoke.MaixuInfo entry = room.queue.get(i), copy = new Karaoke.MaixuInfo();
                copy.uid = entry.uid;
                copy.songId = entry.songId;
                copy.times = entry.times;
                copy.leftTimes = entry.leftTimes;
                copy.maixuId = entry.maixuId;
                copy.info = entry.info;
                list[i] = copy;
            }
            return list;
        }
    }

    /**
     * No one else speaks, so no frame comes: the fetch waits a frame's time and returns none.
     */
    @Implementation
    protected Karaoke.UserVoice[] FetchPcmData() {
        try {
            Thread.sleep(FRAME_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** When no one is singing, the first entry of the queue sings: the room hears who. */
    private void singNext() {
        if (room.singing == null && !room.queue.isEmpty()) {
            Karaoke.MaixuInfo entry = room.singing = room.queue.get(0);
            toMembers(SING, new int[] {entry.uid, entry.times, entry.songId, entry.maixuId}, entry.info);
        }
    }

    private void toMembers(int event, int[] ints, String... strings) {
        for (ShadowKaraoke member : room.members.values()) member.send(event, ints, strings);
    }

    /** Hands the event to the engine's callback, marshalled as the library does. */
    private void send(int event, int[] ints, String... strings) {
        Object message = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(Karaoke.class.getClassLoader(), "com.braderix.ktvlibrary.EventNative$PEventMessage"));
        ReflectionHelpers.setField(message, "event", event);
        ReflectionHelpers.setField(message, "para_int", ints);
        ReflectionHelpers.setField(message, "para_string", strings);
        byte[] bytes = ReflectionHelpers.callInstanceMethod(message, "marshall");
        ReflectionHelpers.callInstanceMethod(engine, "onEvent", ClassParameter.from(int.class, 10000),
                ClassParameter.from(byte[].class, bytes), ClassParameter.from(String.class, null));
    }
}
