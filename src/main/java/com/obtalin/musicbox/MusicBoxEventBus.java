/*
 * Acts as a single shared hub for the music box. execute sends one command's song request, and the
 * reply handler parses the songs. A non-empty result is rotated to start at the chosen song and
 * handed to the app's player, which then plays it on repeat. Every listener is told the outcome.
 * The command is held in pending until the reply arrives, and it becomes the current command only
 * after its songs start playing.
 */
package com.obtalin.musicbox;

import com.http.Response;
import com.obtalin.AppApplication;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongSummary;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs music box commands: loads the songs of a command, plays them in the app's player from the
 * chosen song on, keeps the command as the current one and tells the listeners (a null list when
 * loading failed).
 */
public class MusicBoxEventBus implements HttpJsonTask.HttpResponseHandler {
    private static final int TASK_MUSIC_BOX = 4301;
    private static MusicBoxEventBus instance;

    public interface MusicBoxListener {
        void onPlayListLoaded(List<SongSummary> playList);
    }

    private final List<MusicBoxListener> listeners = new ArrayList<>();
    private MusicBoxCommand command;
    private MusicBoxCommand pending;

    public static synchronized MusicBoxEventBus getInstance() {
        if (instance == null) {
            instance = new MusicBoxEventBus();
        }
        return instance;
    }

    public void addListener(MusicBoxListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MusicBoxListener listener) {
        listeners.remove(listener);
    }

    /** The command now playing, null before one has been played. */
    public MusicBoxCommand getCommand() {
        return command;
    }

    public void execute(MusicBoxCommand cmd) {
        // Any earlier music-box task with the same id is removed first, so pending is the command
        // that the next reply belongs to.
        TaskManager.getInstance().delTask(TASK_MUSIC_BOX);
        pending = cmd;
        HttpJsonTask task = new HttpJsonTask(TASK_MUSIC_BOX, cmd.toParam().outputBase64Encode(true, true));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        Response response = new Response(data);
        List<SongSummary> songs = null;
        if (response.isSuccess()) {
            JSONObject dataObj = response.getJSONFromData();
            // Songs come from data.list when the reply has a data object, otherwise from a
            // top-level songList array.
            JSONArray array = dataObj != null ? dataObj.optJSONArray("list") : data.optJSONArray("songList");
            songs = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                songs.add(new SongSummary(array.optJSONObject(i)));
            }
            // An empty list is reported as null, the same as a failed load, and nothing is played.
            if (songs.isEmpty()) {
                songs = null;
            } else {
                play(pending, songs);
            }
        }
        // Listeners are called from a copy, so a listener may add or remove itself while being
        // called.
        for (MusicBoxListener listener : new ArrayList<>(listeners)) {
            listener.onPlayListLoaded(songs);
        }
    }

    private void play(MusicBoxCommand cmd, List<SongSummary> songs) {
        // If no song matches the start id (by default -1), playback starts at 0. If several songs
        // match, the last one wins.
        int start = 0;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).songID == cmd.getStartSongId()) {
                start = i;
            }
        }
        Playlist playlist = new Playlist();
        // Rotates the list so that it begins at start: with 5 songs and start 3, the order is 3,
        // 4, 0, 1, 2.
        for (int i = 0; i < songs.size(); i++) {
            playlist.addSongSummary(songs.get((start + i) % songs.size()));
        }
        PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
        engine.openPlaylist(playlist);
        engine.setPlaybackMode(Playlist.PlaylistPlaybackMode.REPEAT);
        engine.play();
        // This is set only after playback starts, so a failed load keeps the previous command.
        command = cmd;
    }
}
