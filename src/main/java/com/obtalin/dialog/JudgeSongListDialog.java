/*
 * Shows a fixed-height bottom sheet listing tracks, with the playing one highlighted, a play-mode
 * toggle, an optional refresh button and pull-up paging. It talks to the player side through
 * EventBus: it posts ShowEvent 2045 with a tapped position and 2047 to request a refresh. It
 * receives 2044 with a new playing position and 2048 with a refreshed list. It registers in
 * onCreate and unregisters in onDismiss. For fromType 1, further pages come from
 * BannerRequestManager; each result is appended to the player's playlist, turned into an EventData
 * 2064 carrying "fromType,hasMore", and the adapter contents are cached under keys built from the
 * first track's singer id.
 */
package com.obtalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.PlayListAdapter;
import com.obtalin.activity.UserInfoActivity;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshRecyclerView;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.model.Playlist;
import com.obtalin.model.TrackInfo;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.WorkInfo;
import com.obtalin.musicbox.MusicBoxCommand;
import com.obtalin.musicbox.MusicBoxEventBus;
import com.obtalin.util.ChatNavigator;
import com.obtalin.util.IntentUtils;
import com.utils.CacheUtils;
import com.utils.RecyclerViewUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 歌曲列表
 */

public class JudgeSongListDialog extends BaseCustomDialog implements
        View.OnClickListener, PlayListAdapter.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<RecyclerView>, BannerRequestManager.EventListener {
    /**
     * Height in dp, converted to pixels in onCreate.
     */
    private final int dialogHeight = 300;
    /**
     * Keys under which newInstance stores its arguments and onCreate reads them back.
     */
    private static String playingPositionKey = "PlayingPosition";
    private static String dataKey = "Data";
    private static String playModeKey = "PlayMode";
    private static String showRefreshKey = "ShowRefresh";
    private static String fromTypeKey = "FromType";
    private static String hasMoreKey = "HasMoreData";
    /**
     * Index into tracks of the highlighted song, also used to scroll and to mark isPlaying when
     * caching.
     */
    private int playingPosition;
    /**
     * These keys embed the first track's singer id and this class's simple name, so each singer's
     * list is cached separately.
     */
    private String songListCacheKey;
    private String songListTagKey;
    private String songListHaveDataKey;
    private TextView primaryTitle, secondaryTitle;//标题
    private ImageButton playModeButton;//播放模式
    private TypedArray playModeIcons;
    private String[] modeHints;
    private PlayListAdapter adapter;
    private RecyclerView recyclerView;
    private FrameLayout refreshLayout;//刷新按钮
    private boolean showRefresh;
    private Playlist.PlaylistPlaybackMode playbackMode;
    /**
     * Items are treated as TrackInfo wherever they are read.
     */
    private List tracks;//歌曲列表
    private BannerRequestManager requestManager;
    private boolean hasMoreData;
    private int fromType;
    private HasMoreListener hasMoreListener;
    private PullToRefreshRecyclerView pullRefreshLayout;
    private final int fallbackPageSize = 10;
    /**
     * Used both as the request page size and as the full-page threshold that signals more data.
     */
    private final int pageSize = 15;
    /**
     * Count of pages already held, sent as the next page number when more tracks are requested.
     */
    private int pageNumber;

    /**
     * data must actually be an ArrayList of Parcelables because of the cast; the playback mode
     * travels as its enum name.
     */
    public static JudgeSongListDialog newInstance(int fromType, List data, int playingPosition, Playlist.PlaylistPlaybackMode playbackMode, boolean hasMoreData, boolean showRefresh) {
        JudgeSongListDialog instance = new JudgeSongListDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(dataKey, (ArrayList<? extends Parcelable>) data);
        bundle.putInt(playingPositionKey, playingPosition);
        bundle.putString(playModeKey, playbackMode.name());
        bundle.putBoolean(showRefreshKey, showRefresh);
        bundle.putInt(fromTypeKey, fromType);
        bundle.putBoolean(hasMoreKey, hasMoreData);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Singer id of the first track, or 0 for an empty list.
     */
    private int getOwnerId() {
        if (tracks != null && tracks.size() > 0) {
            return ((TrackInfo) tracks.get(0)).getSongSummary().singerID;
        }
        return 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        DisplayMetrics dm = getDisplayMetrics();
        // Full screen width and 300 dp high, anchored to the bottom.
        setSize(dm.widthPixels, dpToPx(dialogHeight));
        setGravity(Gravity.BOTTOM);
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            playingPosition = bundle.getInt(playingPositionKey);
            tracks = bundle.getParcelableArrayList(dataKey);
            playbackMode = Playlist.PlaylistPlaybackMode.valueOf(bundle.getString(playModeKey));
            showRefresh = bundle.getBoolean(showRefreshKey, false);
            fromType = bundle.getInt(fromTypeKey);
            hasMoreData = bundle.getBoolean(hasMoreKey);
        }
        // Built after tracks are restored so getOwnerId sees them; singer 42 gives
        // "song._getUserSongList_42_JudgeSongListDialog".
        songListCacheKey = "song._getUserSongList_" + getOwnerId() + "_" + getClass().getSimpleName();
        songListTagKey = "song._getUserSongList_Tag_" + getOwnerId() + "_" + getClass().getSimpleName();
        songListHaveDataKey = "song._getUserSongList_Have_Data_" + getOwnerId() + "_" + getClass().getSimpleName();
        playModeIcons = getResources().obtainTypedArray(R.array.play_mode_array);
        modeHints = getResources().getStringArray(R.array.song_mode_hint_array);
        // Must be balanced by the unregister in onDismiss, or the dialog keeps receiving events
        // after closing.
        EventBus.getDefault().register(this);
        requestManager = BannerRequestManager.getInstance();
        HttpRequest req = new HttpRequest();
        req.addCmd("song._getUserSongList");
        // Only responses to the song._getUserSongList command reach onSuccess and onError.
        requestManager.addListener(this, req);
        if (fromType == 1) {
            // Derives pages already loaded from the track count, rounding up: 30 tracks give 2
            // pages and 31 give 3.
            pageNumber = getTrackCount() / pageSize + (getTrackCount() % pageSize > 0 ? 1 : 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_home_recommend, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pullRefreshLayout = (PullToRefreshRecyclerView) findView(R.id.pull_to_refresh_layout);
        // Pulling from the end is enabled only while more data is expected.
        pullRefreshLayout.setMode(hasMoreData ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.DISABLED);
        pullRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) pullRefreshLayout.getRefreshableView();
        recyclerView.setVerticalScrollBarEnabled(true);
        RecyclerViewUtils.setLinearLayout(recyclerView, false);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSmoothScrollbarEnabled(true);
        // The adapter starts with the same list object as tracks.
        adapter = new PlayListAdapter(tracks, playingPosition);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        View divider = findView(R.id.head_divider);
        // Dims the divider background to alpha 10 out of 255.
        divider.getBackground().setAlpha(10);

        findView(R.id.tv_close).setOnClickListener(this);

        refreshLayout = (FrameLayout) view.findViewById(R.id.fl_refresh);
        // INVISIBLE rather than GONE keeps the header layout the same when refresh is off.
        refreshLayout.setVisibility(showRefresh ? View.VISIBLE : View.INVISIBLE);
        refreshLayout.setOnClickListener(this);
        // Starts with the progress child hidden and the refresh button shown.
        setRefreshState(false);
        if (showRefresh) {
            // Child 1 of the refresh frame is the button, matching the order setRefreshState
            // relies on: child 0 progress, child 1 button.
            View ibtnRefresh = refreshLayout.getChildAt(1);
            ibtnRefresh.setOnClickListener(this);
        }

        primaryTitle = (TextView) view.findViewById(R.id.tv_primary_title);
        secondaryTitle = (TextView) view.findViewById(R.id.tv_secondary_title);
        refreshTitle();

        playModeButton = (ImageButton) view.findViewById(R.id.img_play_mode);
        // false only syncs the icon with the restored mode without changing it.
        togglePlayMode(false);
        playModeButton.setOnClickListener(this);
        scrollToPlayingPosition();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_refresh:
            case R.id.ibtn_refresh:
                setRefreshState(true);
                // The spinner stays visible until a ShowEvent 2048 arrives.
                EventBus.getDefault().post(new ShowEvent(2047, null));
                break;
            case R.id.tv_close:
                dismiss();
                break;
            case R.id.img_play_mode:
                togglePlayMode(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSongItemClick(View v, int position) {
        // The highlight is not moved here; it changes only when a ShowEvent 2044 comes back.
        EventBus.getDefault().post(new ShowEvent(2045, position));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playModeIcons != null) {
            // The TypedArray from onCreate is released here.
            playModeIcons.recycle();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops both the event subscription and the request listener so neither calls back into a
        // dismissed dialog.
        EventBus.getDefault().unregister(this);
        if (requestManager != null) {
            requestManager.removeListener(this);
            requestManager = null;
        }
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2044:
                if (adapter != null) {
                    // Event 2044 carries the new playing index as an Integer.
                    playingPosition = (Integer) event.data;
                    adapter.setPlayingPosition(playingPosition);
                    scrollToPlayingPosition();
                }
                break;
            case 2048:
                setRefreshState(false);
                // A null payload only stops the spinner; a list replaces tracks and the adapter
                // data, and playback position resets to 0.
                if (event.data != null) {
                    //刷新成功
                    playingPosition = 0;
                    tracks = (List) event.data;
                    adapter.setData((List) event.data);
                    adapter.setPlayingPosition(playingPosition);
                    refreshTitle();
                    scrollToPlayingPosition();
                }
                break;
        }
    }

    private void refreshTitle() {
        int dataSize = tracks == null ? 0 : tracks.size();
        // For fromType 7 the title is the current MusicBoxCommand title plus the count, such as
        // "Mix(12)"; without a command the title is left as is.
        if (fromType == 7) {
            MusicBoxCommand command = MusicBoxEventBus.getInstance().getCommand();
            if (command != null) {
                String title = String.format(Locale.getDefault(), "%s(%d)", command.getTitle(), dataSize);
                primaryTitle.setText(title);
            }
        } else {
            String songName = null;
            if (tracks != null && tracks.size() > 0) {
                Object object = tracks.get(0);
                if (object != null && object instanceof TrackInfo) {
                    songName = ((TrackInfo) object).getSongSummary().songName;
                }
            }
            // All other sources get their title from IntentUtils, using the first track's song
            // name when there is one.
            String title = IntentUtils.getListTitle(getActivity(), fromType, dataSize, songName);
            primaryTitle.setText(title);
        }
        // The mode hint is picked with the same index as the mode icon.
        secondaryTitle.setText(modeHints[getPlayModeIndex()]);
    }

    /**
     * @param needChange 是否需要设置播放模式
     */
    private void togglePlayMode(Boolean needChange) {
        // Advances the mode index and wraps at the icon count: with two icons, REPEAT (1) becomes
        // 2, wraps to 0 and turns into NORMAL.
        if (needChange) {
            int playModeIndex = getPlayModeIndex();
            playModeIndex++;
            setPlayModeByIndex(playModeIndex == playModeIcons.length() ? 0 : playModeIndex);
            refreshTitle();
            // Reports the new mode after the title already shows its hint.
            ChatNavigator.notifyPlayModeChanged(playbackMode);
        }

        playModeButton.setImageDrawable(playModeIcons.getDrawable(getPlayModeIndex()));
    }


    private void setRefreshState(boolean isRefreshing) {
        //0:isRefreshing? refreshing:refresh
        if (isRefreshing) {
            View progress = refreshLayout.getChildAt(0);
            View btnRefresh = refreshLayout.getChildAt(1);
            progress.setVisibility(View.VISIBLE);
            btnRefresh.setVisibility(View.GONE);
        } else {
            View progress = refreshLayout.getChildAt(0);
            View btnRefresh = refreshLayout.getChildAt(1);
            progress.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
        }
    }

    private void scrollToPlayingPosition() {
        recyclerView.scrollToPosition(playingPosition);
    }

    /**
     * REPEAT maps to 1; NORMAL and every other mode map to 0.
     */
    private int getPlayModeIndex() {
        int playModeIndex = 0/*0=顺序播放*/;
        switch (playbackMode) {
            case REPEAT: {
                playModeIndex = 1/*单曲播放*/;
            }
            break;
            case NORMAL:
            default:
                break;
        }
        return playModeIndex;
    }

    private void setPlayModeByIndex(int modeIndex) {
        if (modeIndex == 0) {
            playbackMode = Playlist.PlaylistPlaybackMode.NORMAL;
        } else if (modeIndex == 1) {
            playbackMode = Playlist.PlaylistPlaybackMode.REPEAT;
        }
    }

    private int getTrackCount() {
        return tracks == null ? 0 : tracks.size();
    }

    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case 2064:
                if (event.data == null) {
                    return;
                }
                // The payload is "fromType,hasMore" as built in onSuccess, such as "1,true".
                String[] data = event.data.toString().split(",");
                Integer.parseInt(data[0]);
                hasMoreData = Boolean.parseBoolean(data[1]);
                // Reports the new flag to the host activity set in onAttach.
                hasMoreListener.onHasMoreChanged(hasMoreData);
                adapter.notifyDataSetChanged();
                refreshTitle();
                pullRefreshLayout.onRefreshComplete();
                // The pull mode follows the flag, so pulling stops once the last page has arrived.
                pullRefreshLayout.setMode(hasMoreData ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.DISABLED);
                break;
        }
    }

    @Override
    public void onSuccess(String key, Object data) {
        // Recovers the request parameters from the response key; an unparsable key is ignored.
        Map<String, String> reqParam = requestManager.parseParams(key);
        if (reqParam == null) {
            return;
        }
        String cmd = reqParam.get("cmd");
        if (cmd.equals("song._getUserSongList")) {
            List<WorkInfo> tempTrackList = (List<WorkInfo>) data;
            if (null != tempTrackList && tempTrackList.size() > 0) {
                for (WorkInfo workInfo : tempTrackList) {
                    // Each returned song is appended to the player's current playlist when both
                    // the engine and its playlist exist.
                    PlayerEngine playerEngine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
                    if (playerEngine != null && playerEngine.getPlaylist() != null) {
                        playerEngine.getPlaylist().addSongSummary(workInfo.songSummary);
                    }
                }
                // A full page suggests more: 15 results give hasMore true and 9 give false.
                pageNumber++;
                boolean isHasMoreData = tempTrackList.size() == pageSize;
                onEventMainThread(new EventData(2064, fromType + "," + isHasMoreData));
            } else if (null != tempTrackList) {
                // An empty but non-null page means there is nothing more to load.
                onEventMainThread(new EventData(2064, fromType + ",false"));
            }
            // Snapshots the adapter's tracks as WorkInfo, flagging the one whose song id matches
            // the playing position. The snapshot is cached with the request key and the current
            // pull mode name.
            List<WorkInfo> alTrack = new ArrayList<>();
            if (adapter != null && adapter.getItemCount() > 0) {
                for (TrackInfo track : (List<TrackInfo>) adapter.getData()) {
                    WorkInfo workInfo = new WorkInfo();
                    workInfo.songSummary = track.getSongSummary();
                    workInfo.isPlaying = ((TrackInfo) adapter.getData().get(playingPosition)).getSongSummary().songID == track.getSongSummary().songID;
                    alTrack.add(workInfo);
                }
                CacheUtils.put(getContext(), songListCacheKey, alTrack);
                CacheUtils.put(getContext(), songListTagKey, key);
                CacheUtils.put(getContext(), songListHaveDataKey, pullRefreshLayout.getMode().name());
            }

        }
        // Ends the pull animation for every successful response, whichever command it answered.
        pullRefreshLayout.onRefreshComplete();
    }

    @Override
    public void onError(String key, HttpError error) {
        if (pullRefreshLayout != null) {
            pullRefreshLayout.onRefreshComplete();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host that implements HasMoreListener receives hasMore updates.
        if (activity != null && activity instanceof HasMoreListener) {
            try {
                hasMoreListener = (HasMoreListener) activity;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
        // For fromType 1, when UserInfoActivity is not running, the next page is requested
        // directly using the first track's singer id, page size, page count and current item
        // count. Every other case delegates loading to ChatNavigator.
        if (fromType == 1 && !ActivityLauncher.getInstance().isActivityRunning(UserInfoActivity.class.getName())) {
            if (tracks != null && tracks.size() > 0) {
                TrackInfo track = (TrackInfo) tracks.get(0);
                requestManager.requestSongs("", track.getSongSummary().singerID, pageSize, pageNumber, adapter.getItemCount(), 1);
            }
        } else {
            ChatNavigator.loadMore(fromType);
        }
    }


    @Override
    protected int getThemeType() {
        // Selects theme type 1 from the base dialog.
        return 1;
    }

    /**
     * Implemented by the host activity to learn whether further pages remain.
     */
    public static interface HasMoreListener {
        public void onHasMoreChanged(boolean hasMoreData);
    }
}
