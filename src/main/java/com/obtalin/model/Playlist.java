package com.obtalin.model;

import android.util.Log;

import com.utils.LogUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Playlist manager class, used to store current media selection and manage navigation in playlist.
 * 
 */
public class Playlist implements Serializable {
    private final static String TAG = "Playlist";
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Maps play position to playlist index, so getSelectedTrack reads
     * playlist.get(mPlayOrder.get(selected)). For example, with order [2, 0, 1] and selected 0,
     * the third entry plays.
     */
    private ArrayList<Integer> mPlayOrder = new ArrayList<Integer>();
    
    public enum PlaylistPlaybackMode {NORMAL, SHUFFLE, REPEAT, SHUFFLE_AND_REPEAT}
    private PlaylistPlaybackMode mPlaylistPlaybackMode = PlaylistPlaybackMode.NORMAL;
    
    /** list of all items stored in playlist */
    protected ArrayList<PlaylistEntry> playlist = null;
    
    /** current position index on playlist */
    protected int selected = -1;
    
    public Playlist() {
        if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
            LogUtils.d(TAG, "Playlist constructor start");    
        }
        playlist = new ArrayList<PlaylistEntry>();
        // On an empty list this builds an empty order and sets selected to 0. getSelectedIndex
        // still reports -1 while the list is empty.
        calculateOrder(true);
        if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
            LogUtils.d(TAG, "Playlist constructor stop");
        }
    }
    
    public PlaylistPlaybackMode getPlaylistPlaybackMode() {
        return mPlaylistPlaybackMode;
    }
    
    public void setPlaylistPlaybackMode(PlaylistPlaybackMode mode) {
        if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
            LogUtils.d(TAG, "(Set mode) selected = " + selected);    
            LogUtils.d(TAG, "Plyback mode set on: " + mode);
        }
        // The order is rebuilt only when moving between the shuffled and unshuffled groups. NORMAL
        // to REPEAT, or SHUFFLE to SHUFFLE_AND_REPEAT, keeps the current order.
        boolean force = false;
        switch (mode) {
            default:
            case NORMAL:
            case REPEAT:
                if ((mPlaylistPlaybackMode == PlaylistPlaybackMode.SHUFFLE) ||
                        (mPlaylistPlaybackMode == PlaylistPlaybackMode.SHUFFLE_AND_REPEAT)) {
                    force = true;    
                }
                break;
            case SHUFFLE:
            case SHUFFLE_AND_REPEAT:
                if ((mPlaylistPlaybackMode == PlaylistPlaybackMode.NORMAL) ||
                        (mPlaylistPlaybackMode == PlaylistPlaybackMode.REPEAT)) {
                    force = true;    
                }
                break;
        }
        mPlaylistPlaybackMode = mode;
        calculateOrder(force);
    }

    /**
     * Add media selection on playlist
     * @param track SongSummary object containing all info described in selection
     */
    public void addSongSummary(SongSummary track) {
        PlaylistEntry playlistEntry = new PlaylistEntry();
        playlistEntry.setSongSummary(track);
        playlist.add(playlistEntry);
        // The new index goes to the end of the order even in shuffle modes, so an added track is
        // never shuffled in.
        mPlayOrder.add(size() - 1);
    }
    
    /**
     * Is playlist empty
     * @return return's true if playlist is empty
     */
    public boolean isEmpty() {
        return (playlist.size() == 0);
    }
    
    /**
     * Increase current selection index
     */
    public void selectNext() {
        selectNext(false);
    }
    
    /**
     * Increase current selection index
     */
    public void selectNext(boolean isFore) {
        if (!isEmpty()) {
            // When isFore is true in REPEAT mode, the selection stays on the current track.
            if (isFore && this.mPlaylistPlaybackMode == PlaylistPlaybackMode.REPEAT) {
                return;
            }
            selected++;
            // Wraps past the last position: with size 3, position 2 becomes 0.
            selected %= playlist.size();
        }
    }
    
    /**
     * Decrease current selection index
     */
    public void selectPrev() {
        if (!isEmpty()) {
            selected--;
            if (selected < 0) {
                // Stepping back from position 0 wraps to the last position.
                selected = playlist.size() - 1;
            }
        }
    }
    
    /**
     * Set position index on playlist.
     * @param index New selection index
     */
    public void select(int index) {
        if (!isEmpty()) {
            if ((index >= 0) && (index < playlist.size())) {
                // The index is a playlist index. It is stored as that entry's position in the play
                // order.
                selected = mPlayOrder.indexOf(index);
            }
        }
    }
    
    /**
     * Selects a track on the playlist if it exists, otherwise add it to the playlist and select it
     * too.
     * @param songSummary track to select or add
     */
    public void selectOrAdd(SongSummary songSummary) {
        for (int i = 0; i < playlist.size(); i++) {
          // Matches by songID, and the first match wins, so an equal songID is never added twice
          // here.
          if (playlist.get(i).getSongSummary().songID == songSummary.songID) {
            select(i);
            return;
          }
        }
        addSongSummary(songSummary);
        select(playlist.size() - 1);
    }
    
    /**
     * Return current selection index
     * @return current selection index; returns -1 if playlist is empty
     */
    public int getSelectedIndex() {
        // Normalizes the stored value: -1 when empty, 0 when unset but non-empty.
        if (isEmpty()) {
            selected = -1;
        }
        if ((selected == -1) && (!isEmpty())) {
            selected = 0;
        }
        return selected;
    }
    
    /**
     * Return PlaylistEntry object currently selected
     * @return current selection
     */
    public PlaylistEntry getSelectedTrack() {
        PlaylistEntry playlistEntry = null;
        
        int selected = getSelectedIndex();
        if (selected != -1) {
            int realPlayListposition = mPlayOrder.get(selected);
            if (realPlayListposition != -1) {
                playlistEntry = playlist.get(realPlayListposition);
            }
        }
        
        return playlistEntry;
    }
    
    /**
     * Add media selection on playlist
     * @param playlistEntry playlistEntry object
     */
    public void addPlaylistEntry(PlaylistEntry playlistEntry) {
        if (playlistEntry != null) {
            playlist.add(playlistEntry);
            mPlayOrder.add(size() - 1);
        }
    }
    
    /**
     * Return playlist current size
     * @return playlist current size
     */
    public int size() {
        return (playlist == null) ? 0 : playlist.size();
    }
    
    /**
     * Return track placed at the specified position on the playlist
     * @param index position on the playlist
     * @return PlaylistEntry object
     */
    public PlaylistEntry getTrack(int index) {
        return playlist.get(index);
    }
    
    /**
     * Returns array containing all PlaylistEntry objects currently stored on playlist
     * @return array containing all PlaylistEntry objects currently stored on playlist
     */
    public PlaylistEntry[] getAllTracks() {
        PlaylistEntry[] out = new PlaylistEntry[playlist.size()];
        playlist.toArray(out);
        return out;
    }

    /**
     * Removes media selection from playlist
     * @param position position on playlist
     */
    public void remove(int position) {
        if ((playlist != null) && (position < playlist.size()) && (position >= 0)) {
            // Shifts the selection down when it is at or after the removed slot, so it keeps
            // pointing at the same place in the list.
            int orderPosition = mPlayOrder.indexOf(position);
            if (selected >= orderPosition) {
                selected--;
            }
            playlist.remove(position);
            mPlayOrder.remove(orderPosition);
            for (int i = 0; i < mPlayOrder.size(); i++) {
                if (mPlayOrder.get(i) > position) {
                    mPlayOrder.set(i, mPlayOrder.get(i) - 1);
                }
            }
        }
    }
    
    /**
     * Rebuilds the order as 0..size-1 and shuffles it in shuffle modes. It runs only when the
     * order is empty or force is set.
     */
    private void calculateOrder(boolean force) {
        if (mPlayOrder.isEmpty() || force) {
            
            int oldSelected = 0;
            if (!mPlayOrder.isEmpty()) {
                // Holds the playlist index of the current track, so unshuffled modes keep that
                // track selected. The order is non-empty here, and getSelectedIndex turns an unset
                // selection into 0.
                oldSelected = mPlayOrder.get(getSelectedIndex());
                mPlayOrder.clear();
            }
            
            for (int i = 0; i < size(); i++) {
                mPlayOrder.add(i, i);    
            }
            // After deserialization the mode field can be null when the stream carries no value
            // for it.
            if (mPlaylistPlaybackMode == null) {
                mPlaylistPlaybackMode = PlaylistPlaybackMode.NORMAL;
            }
            
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                LogUtils.d(TAG, "Playlist has been maped in " + mPlaylistPlaybackMode + " mode.");
            }
            
            switch (mPlaylistPlaybackMode) {
                default:
                case NORMAL:
                case REPEAT:
                    this.selected = oldSelected;
                    break;
                case SHUFFLE:
                case SHUFFLE_AND_REPEAT:
                    if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                        LogUtils.d(TAG, "Before shuffle: " + Arrays.toString(mPlayOrder.toArray()));
                    }
                    // Shuffles with the default random source, so each rebuild gives a new order.
                    Collections.shuffle(mPlayOrder);
                    this.selected = mPlayOrder.indexOf(this.selected);
                    if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                        LogUtils.d(TAG, "After shuffle: " + Arrays.toString(mPlayOrder.toArray()));
                    }
                    break;
            }
        }
    }
    
    public boolean isLastTrackOnList() {
        // Compares the play-order position, so in shuffle modes this means last in shuffled order.
        return this.selected == this.size() - 1;
    }
    
    /**
     * Deserializing a Serializable class skips field initializers. If the stream lacks mPlayOrder
     * it stays null, so it is rebuilt here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (mPlayOrder == null) {
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                LogUtils.d(TAG, "mPlayOrder is NULL");
            }
            this.mPlayOrder = new ArrayList<Integer>();
            calculateOrder(true);
        }
    }
}
