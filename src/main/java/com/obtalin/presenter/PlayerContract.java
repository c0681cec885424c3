/*
 * Declares both sides of the music box player screen: the view methods the presenter calls to show
 * the song, progress, loading, favorite and follow state and to open the music box, and the
 * presenter's load and start entry points.
 */
package com.obtalin.presenter;

import android.content.Context;

import com.obtalin.model.SongSummary;

/** The player screen of the music box and the presenter that drives it. */
public class PlayerContract {
    public interface PlayerView {
        void setPresenter(Presenter presenter);

        Context getContext();

        boolean isActive();

        void showLoading(boolean show);

        void showSong(SongSummary song);

        void updatePlayState();

        /**
         * MusicPlayerPresenter passes progress as a percent while refreshing but as the raw slider
         * value while dragging; position is in ms.
         */
        void updateProgress(int progress, int buffer, String currentTime, String duration, long position);

        void resetProgress();

        void setFavorite(boolean isFavorite);

        void updateFocusState();

        void setPlayEnabled(boolean enabled);

        void setSeekEnabled(boolean enabled);

        void setCoverRotating(boolean rotating);

        void openMusicBox(boolean forResult);
    }

    public interface Presenter {
        void load();

        void start();
    }
}
