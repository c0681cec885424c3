package backend;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's song catalogue and the works sung on it: melodies (accompaniment, original, lyric and
 * pitch file served as files; the backend makes each melody's audio itself, a plain tone as long as its
 * lyric, as 16-bit PCM WAV at 44.1 kHz stereo, and its pitch file from the same note), the hot and
 * daily lists, search, artists by category, a melody's ranks (in an event too), choruses to join and a
 * chorus with the works that joined it, uploads of works, a user's works, favourites and started
 * choruses, the plays of a work.
 */
public final class SongCmds implements Backend.Module {
    public static final SongCmds INSTANCE = new SongCmds();
    public static final int SONG_DELETED = 204036, ALREADY_FAVOURED = 207002, NOT_FAVOURED = 207003, UPLOAD_EXPIRED = 204009,
            UPLOAD_INCOMPLETE = 204010;
    private static final Set<String> MINE = new HashSet<String>(Arrays.asList("collect.list", "collect.status", "collect.add",
            "collect.del", "song.uploadSong", "song.createChorus", "song.uploadMv", "song.createMvChorus", "song.getUploadMvAuth",
            "song.uploadMvByPiece", "song.mergeMvPiece", "song.delSongList", "song.delSong"));

    public static class Melody {
        public int id, artistType, singCount, seconds;
        public String name, artist, music, original, lyric, mel, size;
        /** The note its accompaniment plays, in Hz; its pitch file (mel) names it for each word of the lyric. */
        public double hz = 440;
        /** The day (yyyyMMdd) the song is recommended to sing on, or null. */
        public String recommendedOn;
    }

    /**
     * What a work adds to Backend.Work here: its melody (null for a take sung to no song), whether it
     * starts a chorus (and how many joined, and the parts its singer took), the chorus start it
     * joined (or null), its length, and as its upload told: the place, the device, whether sung with a mic (1), the reverb (eqIndex).
     */
    public static class Sung {
        public Backend.Work work;
        public Melody melody;
        public boolean startsChorus;
        public long joins;
        public String chorusInfo = "", place = "", device = "";
        public Sung source;
        public int length, singWithMic, eqIndex;
    }

    /** A file sent in pieces: who sends it, its pieces by index (null until sent), its file name's extension. */
    private static class Pieces {
        int uid;
        byte[][] pieces;
        String ext;
    }

    private final Map<Integer, Melody> melodies = new LinkedHashMap<Integer, Melody>();
    private final Map<Long, Sung> sung = new LinkedHashMap<Long, Sung>();
    private final Map<Integer, Set<Long>> favourites = new LinkedHashMap<Integer, Set<Long>>();
    /** Files being sent in pieces, by the auth handed for them; merged files, by the fileAuth handed for them. */
    private final Map<String, Pieces> sending = new LinkedHashMap<String, Pieces>();
    private final Map<String, String> merged = new LinkedHashMap<String, String>();
    private int nextMelody = 501;

    private SongCmds() {
    }

    // ---- state, as the tests set it up ----

    /** A melody whose accompaniment, original and lyric the backend serves; it lasts until its lyric ends. */
    public synchronized Melody addMelody(Backend b, String name, String artist, int artistType, int singCount, String lyric) {
        Melody m = new Melody();
        m.id = nextMelody++;
        m.name = name;
        m.artist = artist;
        m.artistType = artistType;
        m.singCount = singCount;
        m.seconds = lyricSeconds(lyric);
        byte[] music = tone(m.seconds, m.hz);
        m.music = b.putFile("music" + m.id + ".mp3", music);
        m.original = b.putFile("original" + m.id + ".mp3", tone(m.seconds, 660));
        m.size = String.format(Locale.US, "%.1f", music.length / 1048576.0);
        m.lyric = b.putFile("lyric" + m.id + ".lrc", lyric.getBytes(StandardCharsets.UTF_8));
        m.mel = b.putFile("mel" + m.id + ".mel", pitch(lyric, m.hz));
        melodies.put(m.id, m);
        return m;
    }

    public synchronized List<Melody> melodies() {
        return new ArrayList<Melody>(melodies.values());
    }

    public synchronized void removeMelody(int id) {
        melodies.remove(id);
    }

    // These three take the backend's lock before this module's, as a request does (dispatch, then handle or sungJson).

    /** A work of uid on the melody; a chorus start when startsChorus, joined by `joins` singers. */
    public Sung addWork(Backend b, int uid, Melody m, String mode, int praise, boolean startsChorus, int joins) {
        synchronized (b) {
            synchronized (this) {
                Sung s = new Sung();
                s.work = b.addWork(uid, m.name, mode, 0);
                s.work.seconds = s.length = m.seconds;
                for (int i = 0; i < praise; i++) s.work.praise.add(-1 - i); // listeners who are not users here
                s.melody = m;
                s.startsChorus = startsChorus;
                s.joins = joins;
                sung.put(s.work.id, s);
                return s;
            }
        }
    }

    /** A work of uid that joins the chorus start: one more join. */
    public Sung join(Backend b, int uid, Sung chorus, int praise) {
        synchronized (b) {
            synchronized (this) {
                Sung s = addWork(b, uid, chorus.melody, chorus.work.mode, praise, false, 0);
                s.source = chorus;
                chorus.joins++;
                return s;
            }
        }
    }

    /** The user's works the backend has, newest first. */
    public List<Sung> worksOf(Backend b, int uid) {
        synchronized (b) {
            synchronized (this) {
                List<Sung> list = new ArrayList<Sung>();
                for (Sung s : live(b, uid)) if (s.work.uid == uid) list.add(0, s);
                return list;
            }
        }
    }

    public synchronized void favour(int uid, long workId) {
        if (!favourites.containsKey(uid)) favourites.put(uid, new LinkedHashSet<Long>());
        favourites.get(uid).add(workId);
    }

    // ---- cmds ----

    @Override
    public synchronized JSONObject handle(Backend b, String cmd, Map<String, String> p, Integer me) throws JSONException {
        if (cmd.equals("melody._hotRecommend") || cmd.equals("melody._hot") || cmd.equals("melody._search")
                || cmd.equals("melody._searchByArtist")) {
            List<Melody> list = new ArrayList<Melody>();
            String word = String.valueOf(p.get("string")).toLowerCase();
            if (cmd.equals("melody._search") && Backend.num(p, "type") == 1) {
                // type 1 searches choruses: the chorus starts on the songs that match, the newest first
                List<Sung> starts = new ArrayList<Sung>();
                for (Sung s : live(b, me)) if (s.startsChorus && (s.melody.name + " " + s.melody.artist).toLowerCase().contains(word)) starts.add(0, s);
                JSONArray out = new JSONArray();
                for (Sung s : Backend.page(starts, p)) out.put(chorusJson(b, s));
                return Backend.ok().put("melodyList", out);
            }
            for (Melody m : melodies.values()) {
                if (cmd.equals("melody._hotRecommend") && !day(p).equals(m.recommendedOn)) continue;
                if (cmd.equals("melody._search") && !(m.name + " " + m.artist).toLowerCase().contains(word)) continue;
                if (cmd.equals("melody._searchByArtist") && !m.artist.equalsIgnoreCase(word)) continue;
                list.add(m);
            }
            if (cmd.equals("melody._hot")) {
                Collections.sort(list, new Comparator<Melody>() {
                    @Override
                    public int compare(Melody a, Melody c) {
                        return c.singCount - a.singCount;
                    }
                });
            }
            JSONArray out = new JSONArray();
            for (Melody m : Backend.page(list, p)) out.put(melodyJson(m));
            return Backend.ok().put("melodyList", out);
        }
        if (cmd.equals("melody._searchById")) {
            Melody m = melodies.get((int) Backend.num(p, "id"));
            return m == null ? Backend.error(SONG_DELETED, "This song has been deleted") : Backend.ok().put("data", melodyJson(m));
        }
        if (cmd.equals("melody._singCount")) {
            Melody m = melodies.get((int) Backend.num(p, "song"));
            if (m == null) return Backend.error(SONG_DELETED, "This song has been deleted");
            m.singCount++;
            return Backend.ok();
        }
        if (cmd.equals("song._singCount")) {
            // a work played
            Backend.Work w = b.work(Backend.num(p, "song"));
            if (w == null) return Backend.error(Backend.NO_SUCH_SONG, "No such song");
            w.listen++;
            return Backend.ok();
        }
        if (cmd.equals("artist._getArtistByType")) {
            int type = (int) Backend.num(p, "type");
            Map<String, Integer> artists = new LinkedHashMap<String, Integer>();
            for (Melody m : melodies.values()) {
                if (m.artistType == type && !artists.containsKey(m.artist)) artists.put(m.artist, m.id);
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> a : artists.entrySet()) {
                list.put(Backend.obj("id", a.getValue(), "name", a.getKey(), "type", type));
            }
            return Backend.ok().put("data", Backend.obj("lastModified", nextMelody, "list", list));
        }
        if (cmd.equals("melody._getRank") || cmd.equals("melody._getChorusRank")) {
            final boolean chorus = cmd.equals("melody._getChorusRank");
            Melody m = melodies.get((int) Backend.num(p, "song"));
            List<Sung> list = new ArrayList<Sung>();
            for (Sung s : live(b, me)) if (s.melody == m && s.startsChorus == chorus && s.source == null) list.add(s);
            Collections.sort(list, new Comparator<Sung>() {
                @Override
                public int compare(Sung a, Sung c) {
                    return chorus ? Long.compare(c.joins, a.joins) : c.work.praise.size() - a.work.praise.size();
                }
            });
            return Backend.ok().put("title", m == null ? "" : m.name).put("subTitle", "").put("data", works(b, list, p));
        }
        if (cmd.equals("melody._getEventRank")) {
            // the event's works on the melody, the best judged first
            Melody m = melodies.get((int) Backend.num(p, "song"));
            List<Sung> list = new ArrayList<Sung>();
            for (long id : CommunityCmds.INSTANCE.eventSongs((int) Backend.num(p, "issue"))) {
                if (sung.containsKey(id) && sung.get(id).melody == m && b.work(id, me) != null) list.add(sung.get(id));
            }
            Collections.sort(list, new Comparator<Sung>() {
                @Override
                public int compare(Sung a, Sung c) {
                    return CommunityCmds.INSTANCE.score(c.work.id) - CommunityCmds.INSTANCE.score(a.work.id);
                }
            });
            return Backend.ok().put("title", m == null ? "" : m.name).put("subTitle", "").put("data", works(b, list, p));
        }
        if (cmd.equals("song._getChorusMelody")) {
            // a chorus start: its melody to sing along with, or (paged) the works that joined it, the most praised first
            Sung start = sung.get(Backend.num(p, "id"));
            if (start == null || !start.startsChorus || b.work(start.work.id, me) == null) {
                return Backend.error(Backend.NO_SUCH_SONG, "No such song");
            }
            if (!p.containsKey("page")) return Backend.ok().put("data", chorusJson(b, start));
            List<Sung> list = new ArrayList<Sung>();
            for (Sung s : live(b, me)) if (s.source == start) list.add(s);
            Collections.sort(list, new Comparator<Sung>() {
                @Override
                public int compare(Sung a, Sung c) {
                    return c.work.praise.size() - a.work.praise.size();
                }
            });
            return Backend.ok().put("data", Backend.obj("chorusRank", works(b, list, p)));
        }
        if (cmd.startsWith("song._get") && cmd.endsWith("ChorusMelody") || cmd.equals("song.getChorusMelodyOfMyFriend")) {
            Backend.User user = me == null ? null : b.user(me);
            List<Sung> list = new ArrayList<Sung>();
            for (Sung s : live(b, me)) {
                if (!s.startsChorus) continue;
                if (cmd.equals("song._getMvChorusMelody") && !"video".equals(s.work.mode)) continue;
                if (cmd.equals("song.getChorusMelodyOfMyFriend") && (user == null || !user.focus.contains(s.work.uid))) continue;
                list.add(s);
            }
            if (cmd.equals("song._getRecommendChorusMelody")) {
                Collections.sort(list, new Comparator<Sung>() {
                    @Override
                    public int compare(Sung a, Sung c) {
                        return Long.compare(c.joins, a.joins);
                    }
                });
            } else {
                Collections.reverse(list);
            }
            JSONArray out = new JSONArray();
            for (Sung s : Backend.page(list, p)) out.put(chorusJson(b, s));
            return Backend.ok().put("data", Backend.obj("status", user != null && user.focus.isEmpty() ? 1 : 0, "list", out));
        }
        if (cmd.equals("song._getChorusMelodyList")) {
            int uid = (int) Backend.num(p, "singer");
            List<Sung> list = new ArrayList<Sung>();
            for (Sung s : live(b, me)) if (s.work.uid == uid && s.startsChorus) list.add(s);
            Collections.reverse(list);
            return Backend.ok().put("data", Backend.obj("list", works(b, list, p)));
        }
        if (!MINE.contains(cmd)) return null;
        if (me == null) return Backend.error(Backend.NOT_LOGGED_IN, "Please log in");
        if (!favourites.containsKey(me)) favourites.put(me, new LinkedHashSet<Long>());
        Set<Long> favoured = favourites.get(me);
        if (cmd.equals("collect.status")) return Backend.ok().put("data", Backend.obj("status", favoured.contains(Backend.num(p, "id"))));
        if (cmd.equals("collect.add")) {
            if (b.work(Backend.num(p, "id")) == null) return Backend.error(Backend.NO_SUCH_SONG, "No such song");
            return favoured.add(Backend.num(p, "id")) ? Backend.ok() : Backend.error(ALREADY_FAVOURED, "Already in your favorites");
        }
        if (cmd.equals("collect.del")) {
            return favoured.remove(Backend.num(p, "id")) ? Backend.ok() : Backend.error(NOT_FAVOURED, "Not in your favorites");
        }
        if (cmd.equals("song.delSong")) {
            Backend.Work w = b.work(Backend.num(p, "song"));
            if (w == null || w.uid != me) return Backend.error(Backend.NO_SUCH_SONG, "No such song");
            b.deleteWork(w.id);
            return Backend.ok();
        }
        if (cmd.equals("collect.list")) {
            // the newest favourite first
            List<Backend.Work> list = new ArrayList<Backend.Work>();
            for (long id : favoured) if (b.work(id, me) != null) list.add(0, b.work(id));
            int start = (int) Backend.num(p, "start"), qty = (int) Backend.num(p, "qty");
            JSONArray page = new JSONArray();
            for (Backend.Work w : list.subList(Math.min(start, list.size()), Math.min(start + qty, list.size()))) page.put(b.workJson(w));
            return Backend.ok().put("data", Backend.obj("start", start + page.length(), "list", page));
        }
        if (cmd.equals("song.delSongList")) {
            JSONArray ids = new JSONArray(p.get("song"));
            for (int i = 0; i < ids.length(); i++) {
                Backend.Work w = b.work(ids.getLong(i));
                if (w == null || w.uid != me) return Backend.error(Backend.NO_SUCH_SONG, "No such song");
            }
            for (int i = 0; i < ids.length(); i++) b.deleteWork(ids.getLong(i));
            return Backend.ok();
        }
        if (cmd.equals("song.getUploadMvAuth")) {
            Pieces file = new Pieces();
            file.uid = me;
            file.pieces = new byte[(int) Math.max(0, Math.min(Backend.num(p, "total"), 1000))][];
            file.ext = String.valueOf(p.get("ext")).replaceAll("[^A-Za-z0-9]", "");
            if (file.pieces.length == 0) return Backend.error(UPLOAD_INCOMPLETE, "A file of no pieces");
            String auth = UUID.randomUUID().toString().replace("-", "");
            sending.put(auth, file);
            return Backend.ok().put("data", Backend.obj("auth", auth));
        }
        if (cmd.equals("song.uploadMvByPiece") || cmd.equals("song.mergeMvPiece")) {
            Pieces file = sending.get(p.get("auth"));
            if (file == null || file.uid != me) return Backend.error(UPLOAD_EXPIRED, "No such upload");
            if (cmd.equals("song.uploadMvByPiece")) {
                int current = (int) Backend.num(p, "current");
                byte[] piece = b.filePart("song");
                if (current < 0 || current >= file.pieces.length) return Backend.error(UPLOAD_INCOMPLETE, "No such piece");
                if (piece == null) return Backend.error(Backend.NO_FILE, "No file was sent");
                file.pieces[current] = piece;
                return Backend.ok();
            }
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] piece : file.pieces) {
                if (piece == null) return Backend.error(UPLOAD_INCOMPLETE, "A piece is missing");
                whole.write(piece, 0, piece.length);
            }
            sending.remove(p.get("auth"));
            String fileAuth = UUID.randomUUID().toString().replace("-", "");
            merged.put(fileAuth, b.putFile("mv" + me + "-" + fileAuth + "." + file.ext, whole.toByteArray()));
            return Backend.ok().put("data", Backend.obj("fileAuth", fileAuth));
        }
        // a work published: its audio sent with it, or (an MV) its video sent in pieces before, named by fileAuth
        boolean mv = cmd.equals("song.uploadMv") || cmd.equals("song.createMvChorus");
        boolean startsChorus = cmd.equals("song.createChorus") || cmd.equals("song.createMvChorus");
        String title = p.get("title") == null ? "" : URLDecoder.decode(p.get("title"), StandardCharsets.UTF_8);
        int melodyId = (int) Backend.num(p, "melodyId");
        // a take joining a chorus names the chorus start it sang with; a take sung to no song (0) is named by its singer
        boolean joins = !startsChorus && Backend.num(p, "isChorus") == 1;
        Sung source = joins ? sung.get((long) melodyId) : null;
        if (joins && (source == null || !source.startsChorus || b.work(source.work.id, me) == null)) {
            return Backend.error(Backend.NO_SUCH_SONG, "No such song");
        }
        Melody m = joins ? source.melody : melodies.get(melodyId);
        if (m == null && (melodyId != 0 || startsChorus) || title.isEmpty()) return Backend.error(Backend.UNKNOWN, "No such melody");
        String parts = p.get("chorusInfo");
        if (startsChorus && (parts == null || parts.isEmpty())) return Backend.error(Backend.UNKNOWN, "No parts");
        String media = mv ? merged.remove(String.valueOf(p.get("fileAuth"))) : b.keepFile("song");
        if (media == null && mv) return Backend.error(UPLOAD_EXPIRED, "No such upload");
        if (media == null) return Backend.error(Backend.NO_FILE, "No file was sent");
        Sung s = new Sung();
        s.work = b.addWork(me, title, mv ? "video" : "audio", 0);
        s.work.desc = p.get("desc");
        s.work.media = media;
        s.work.seconds = s.length = (int) Backend.num(p, "length");
        s.melody = m;
        s.startsChorus = startsChorus;
        if (p.containsKey("place")) s.place = p.get("place");
        if (p.containsKey("device")) s.device = p.get("device");
        s.singWithMic = (int) Backend.num(p, "singWithMic");
        s.eqIndex = (int) Backend.num(p, "eqIndex");
        if (startsChorus) s.chorusInfo = parts;
        if (joins) {
            s.source = source;
            source.joins++;
        }
        sung.put(s.work.id, s);
        return Backend.ok().put("songId", s.work.id);
    }

    /** The day asked for as yyyyMMdd, today when none is. */
    private static String day(Map<String, String> p) {
        return p.containsKey("date") ? p.get("date") : new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** The works the backend still has and shows the viewer, oldest first. */
    private List<Sung> live(Backend b, Integer me) {
        List<Sung> list = new ArrayList<Sung>();
        for (Sung s : sung.values()) if (b.work(s.work.id, me) != null) list.add(s);
        return list;
    }

    private JSONArray works(Backend b, List<Sung> list, Map<String, String> p) throws JSONException {
        JSONArray out = new JSONArray();
        for (Sung s : Backend.page(list, p)) out.put(b.workJson(s.work));
        return out;
    }

    /** The work as the backend answers it (json), with what it adds here when it was sung on a melody of this module. */
    synchronized JSONObject sungJson(Backend.Work w, JSONObject json) throws JSONException {
        Sung s = sung.get(w.id);
        if (s == null) return json;
        return json.put("melodyId", s.melody == null ? 0 : s.melody.id)
                .put("isChorus", s.startsChorus || s.source != null ? 1 : 0).put("chorusSourceId", s.source == null ? 0 : s.source.work.id).put("chorusNumber", s.joins).put("length", s.length)
                .put("place", s.place).put("device", s.device).put("singWithMic", s.singWithMic).put("eqIndex", s.eqIndex);
    }

    private static JSONObject melodyJson(Melody m) {
        return Backend.obj("id", m.id, "name", m.name, "artist", m.artist, "size", m.size, "singCount", m.singCount,
                "music", m.music, "lyric", m.lyric, "original", m.original, "mel", m.mel, "icon", "", "isChorus", 0);
    }

    /** Whole seconds until the lyric's last line ([start,length] in ms) ends; at least one. */
    static int lyricSeconds(String lyric) {
        long end = 0;
        Matcher line = Pattern.compile("(?m)^\\[(\\d+),(\\d+)\\]").matcher(lyric);
        while (line.find()) end = Math.max(end, Long.parseLong(line.group(1)) + Long.parseLong(line.group(2)));
        return (int) Math.max(1, (end + 999) / 1000);
    }

    /** A sine tone of this pitch and length as a WAV file: 16-bit PCM, 44.1 kHz, stereo. */
    static byte[] tone(int seconds, double hz) {
        int rate = 44100, frames = seconds * rate;
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 4).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
            wav.putShort(s).putShort(s);
        }
        return wav.array();
    }

    /**
     * The pitch file of a lyric sung on one note, as the sing screen's pitch views read it: an int (little-endian) that
     * is the highest row, then for each word its start and end (ms), the note's level (its semitone in the octave, from
     * C) and its row (the level, counted from 1), each int XORed with the key the first int gives.
     */
    static byte[] pitch(String lyric, double hz) {
        int level = (int) Math.round(12 * Math.log(hz / 65.406) / Math.log(2)) % 12, rows = 12, key = ~(rows ^ 0x045c12);
        Matcher line = Pattern.compile("(?m)^\\[(\\d+),\\d+\\](.*)$").matcher(lyric);
        ByteBuffer out = ByteBuffer.allocate(4 + 16 * lyric.length()).order(ByteOrder.LITTLE_ENDIAN).putInt(rows);
        while (line.find()) {
            Matcher word = Pattern.compile("<(\\d+),(\\d+),\\d+>").matcher(line.group(2));
            while (word.find()) {
                int start = Integer.parseInt(line.group(1)) + Integer.parseInt(word.group(1));
                out.putInt(start ^ key).putInt((start + Integer.parseInt(word.group(2))) ^ key).putInt(level ^ key).putInt((level + 1) ^ key);
            }
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    /**
     * A video as the app saves an MV take (the file of its muxer stand-in, stubs/shadows): a RIFF file
     * with a video track of black 16x16 I420 frames, 25 a second ("vtrk", "vfrm" chunks), then the
     * tone's WAV format and samples as its sound.
     */
    static byte[] clip(int seconds, double hz) {
        byte[] tone = tone(seconds, hz);
        int frames = seconds * 25, frame = 16 * 16 * 3 / 2;
        ByteBuffer clip = ByteBuffer.allocate(tone.length + 20 + frames * (16 + frame)).order(ByteOrder.LITTLE_ENDIAN);
        clip.put(tone, 0, 12).putInt(4, clip.capacity() - 8);
        clip.put("vtrk".getBytes(StandardCharsets.US_ASCII)).putInt(12).putInt(25).putInt(16).putInt(16);
        for (int i = 0; i < frames; i++) {
            clip.put("vfrm".getBytes(StandardCharsets.US_ASCII)).putInt(8 + frame).putInt(i * 40).putInt(1);
            for (int j = 0; j < frame; j++) clip.put((byte) (j < 16 * 16 ? 16 : 128));
        }
        clip.put(tone, 12, tone.length - 12);
        return clip.array();
    }

    private static JSONObject chorusJson(Backend b, Sung s) throws JSONException {
        Backend.User starter = b.user(s.work.uid);
        // the accompaniment to sing along with is the chorus start itself
        return melodyJson(s.melody).put("id", s.work.id).put("isChorus", 1).put("nick", starter == null ? "" : starter.nick)
                .put("chorusNumber", s.joins).put("uid", s.work.uid).put("chorusInfo", s.chorusInfo).put("music", b.media(s.work));
    }
}
