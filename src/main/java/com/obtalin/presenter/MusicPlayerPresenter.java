/*
 * Connects the music box player screen to the app-wide PlayerEngine and current AdvancedPlayer,
 * which it looks up on each call rather than holding. start posts a ticker on the main looper that
 * refreshes an active view: a changed song is shown again, play state changes update the button
 * and cover rotation, and position and buffer feed the progress bar unless the user is dragging
 * it. User actions go straight to the engine or SongDataMgr; their answers arrive as ClientEvents
 * through EventBus, registered in the constructor and unregistered by the ticker once the activity
 * finishes.
 */
package com.obtalin.presenter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.obtalin.AppApplication;
import com.obtalin.activity.WorkActivity;
import com.obtalin.dialog.JudgeSongListDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.Playlist;
import com.obtalin.model.PlaylistEntry;
import com.obtalin.model.SongSummary;
import com.obtalin.model.TrackInfo;
import com.obtalin.musicbox.MusicBoxEventBus;
import com.obtalin.player.AdvancedPlayer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Drives the music box player screen from the app's player: the song playing, its progress (read
 * twice a second while the screen lives), play/pause/next/previous and seeking, and the favorite
 * and follow states of the song and its singer (through SongDataMgr's events).
 */
public class MusicPlayerPresenter implements PlayerContract.Presenter {
    private final PlayerContract.PlayerView view;
    /**
     * Main-looper handler, so the ticker and its view calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The summary last shown; refresh compares it by reference with the engine's current entry.
     */
    private SongSummary song;
    /**
     * Whether the singer is followed, as last reported by a focus event.
     */
    private boolean focused;
    /**
     * True between onSeekStart and seekTo; refresh leaves the progress bar alone meanwhile.
     */
    private boolean seeking;
    /**
     * Last play state passed to the view, so updatePlayState and the cover rotation change only on
     * a transition.
     */
    private boolean wasPlaying;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The view's context is cast to Activity; once it is finishing the ticker unregisters
            // from EventBus and stops reposting itself.
            if (((Activity) view.getContext()).isFinishing()) {
                EventBus.getDefault().unregister(MusicPlayerPresenter.this);
                return;
            }
            // While the view is inactive the ticker keeps running but updates nothing.
            if (view.isActive()) {
                refresh();
            }
            handler.postDelayed(this, 500);
        }
    };

    public MusicPlayerPresenter(PlayerContract.PlayerView view) {
        this.view = view;
        view.setPresenter(this);
        EventBus.getDefault().register(this);
    }

    private PlayerEngine engine() {
        return AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
    }

    /** Shows the song the music box plays; without one, the music box is opened to choose songs. */
    @Override
    public void load() {
        PlaylistEntry entry = engine().getCurPlaylistEntry();
        // Both a music box command and a current entry are needed; if either is missing the music
        // box is opened for a result instead.
        if (MusicBoxEventBus.getInstance().getCommand() == null || entry == null) {
            view.openMusicBox(true);
            return;
        }
        showSong(entry.getSongSummary());
    }

    @Override
    public void start() {
        // Removed first so repeated start calls never leave two tickers running.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    private void showSong(SongSummary summary) {
        song = summary;
        view.showSong(summary);
        view.resetProgress();
        view.setPlayEnabled(true);
        // Favorite and follow state are asked for again for each song shown; onEventMainThread
        // applies the answers.
        SongDataMgr.getInstance().checkCollectStatus(summary.songID);
        SongDataMgr.getInstance().checkFocus(summary.singerID);
    }

    private void refresh() {
        PlaylistEntry entry = engine().getCurPlaylistEntry();
        // Reference comparison: a new summary object is shown again even for the same song.
        if (entry != null && entry.getSongSummary() != song) {
            showSong(entry.getSongSummary());
        }
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            wasPlaying = playing;
            view.updatePlayState();
            view.setCoverRotating(playing);
        }
        view.showLoading(engine().isBuffering());
        AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
        // A zero duration would make the percentage divide by zero, so progress waits until the
        // duration is known.
        if (player != null && !seeking && player.getDuration() > 0) {
            long position = player.getCurrentPosition(), duration = player.getDuration();
            view.setSeekEnabled(true);
            // Progress is in percent: 30 s into a 120 s song gives 30000 * 100 / 120000 = 25.
            view.updateProgress((int) (position * 100 / duration), player.getPlayerControl().getBufferPercentage(),
                    formatTime(position), formatTime(duration), position);
        }
    }

    private static String formatTime(long ms) {
        // Minutes are not wrapped at an hour: 3,725,000 ms gives 62:05.
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    public boolean isPlaying() {
        return engine().isPlaying();
    }

    public void play() {
        engine().play();
    }

    public void pause() {
        engine().pause();
    }

    public void playNext() {
        engine().next();
    }

    public void playPrevious() {
        engine().prev();
    }

    public void onSeekStart() {
        seeking = true;
    }

    /** While dragging, the time shown follows the thumb. */
    public void onSeekProgressChanged(int progress, int max) {
        AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
        if (player != null && max > 0) {
            // Maps the thumb to a time: progress 25 of max 100 on a 200,000 ms song gives 50,000
            // ms, shown as 00:50.
            long position = player.getDuration() * progress / max;
            view.updateProgress(progress, player.getPlayerControl().getBufferPercentage(), formatTime(position), formatTime(player.getDuration()), position);
        }
    }

    public void seekTo(int progress, int max) {
        // seeking is cleared even when max is 0, so refresh resumes updating the bar.
        seeking = false;
        if (max > 0) {
            // Passed as a fraction of the song, e.g. 25 of 100 becomes 0.25.
            engine().seekTo(progress / (float) max);
        }
    }

    public void setFavorite(boolean favorite) {
        // With no song shown, favorite and follow requests are ignored.
        if (song != null) {
            if (favorite) {
                SongDataMgr.getInstance().addCollect(song.songID);
            } else {
                SongDataMgr.getInstance().delCollect(song.songID);
            }
        }
    }

    public boolean isFocused() {
        return focused;
    }

    public void toggleFocus() {
        if (song != null) {
            // Toggles from the last known state; focused changes only when the answering event
            // arrives.
            if (focused) {
                SongDataMgr.getInstance().cancelFocus(song.singerID);
            } else {
                SongDataMgr.getInstance().addFocus(song.singerID);
            }
        }
    }

    /** The songs of the music box, in the play list dialog. */
    public void showPlayList(FragmentManager manager) {
        Playlist playlist = engine().getPlaylist();
        if (playlist == null) {
            return;
        }
        ArrayList<TrackInfo> tracks = new ArrayList<>();
        // Each entry is wrapped in a TrackInfo carrying only its summary.
        for (PlaylistEntry entry : playlist.getAllTracks()) {
            TrackInfo track = new TrackInfo();
            track.setSongSummary(entry.getSongSummary());
            tracks.add(track);
        }
        JudgeSongListDialog.newInstance(7, tracks, playlist.getSelectedIndex(), engine().getPlaybackMode(), false, false)
                .show(manager, "music_box_play_list");
    }

    /** The cover opens the song's own page. */
    public void onCoverClick() {
        if (song != null) {
            Intent intent = new Intent(view.getContext(), WorkActivity.class);
            intent.putExtra("info", song);
            view.getContext().startActivity(intent);
        }
    }

    public void onEventMainThread(ClientEvent event) {
        if (event.type == ClientEvent.B_CHECK_FAVORITE_OVER) {
            ContentValues cv = (ContentValues) event.data;
            int action = cv.getAsInteger("action"), result = cv.getAsInteger("result");
            // A negative result is ignored. With action 0 the favorite state is result == 1; with
            // any other action it is action == 1.
            if (result >= 0) {
                view.setFavorite(action == 0 ? result == 1 : action == 1);
            }
        } else if (event.type == ClientEvent.B_CHECK_FOCUS_OVER && (Integer) event.data >= 0) {
            focused = (Integer) event.data == 1;
            view.updateFocusState();
        } else if (event.type == ClientEvent.B_ADD_FOCUS_OVER || event.type == ClientEvent.B_CANCEL_FOCUS_OVER) {
            // Adding and cancelling both carry the new state in the focus value.
            focused = ((ContentValues) event.data).getAsBoolean("focus");
            view.updateFocusState();
        }
    }
}
