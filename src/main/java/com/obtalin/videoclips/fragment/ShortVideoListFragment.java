/*
 * Shows a two-column grid of popular short videos, with a header row that holds a strip of newer
 * clips, and loads it page by page from VideoClipsApi. When the activity is created, any cached
 * first-page response is drawn at once. Pull-to-refresh resets page to 0, and load-more increments
 * it; both results come back through onSuccess or onError into handleResponse. handleResponse
 * fills the header strip, then replaces the adapter rows on page 0 or appends them on later pages,
 * and sets hasMore from whether a full page of pageSize entries arrived. The item decoration and
 * the span lookup both turn adapter positions into data positions by subtracting one when a header
 * exists, so they must match the adapter's header and footer layout.
 */
package com.obtalin.videoclips.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.http.Response;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.ShortVideoActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.LoadMoreView;
import com.obtalin.component.LoadingLayout;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.PtrDefaultHandler;
import com.obtalin.component.ultraptr.PtrFrameLayout;
import com.obtalin.component.ultraptr.PtrHandler;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.media.PlayerEngine;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.player.AdvancedPlayer;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongSummary;
import com.obtalin.util.CacheManager;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.IntentUtils;
import com.obtalin.util.LoginUtils;
import com.obtalin.util.PermissionUtils;
import com.obtalin.util.PlaylistUtils;
import com.obtalin.util.PtrStyleUtils;
import com.obtalin.util.ToastUtils;
import com.obtalin.videoclips.adapter.VideoClipsAdapter;
import com.obtalin.videoclips.activity.VideoClipsListActivity;
import com.obtalin.videoclips.api.VideoClipsApi;
import com.obtalin.videoclips.binder.VideoClipsItemBinder;
import com.obtalin.videoclips.model.VideoClipsInfo;
import com.utils.FinityItemLayout;
import com.obtalin.util.GridSpacingDecoration;
import com.obtalin.util.PlayerHelper;
import com.utils.RecyclerViewUtils;
import com.utils.ScrollListener;
import com.utils.ViewInject;
import com.utils.ViewInjector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 短视频热门列表Fragment
 */
public class ShortVideoListFragment extends BaseFragment implements View.OnClickListener,
        FamilyListener, ScrollListener.ScrollCallback {
    /**
     * 拉取刷新列表
     */
    protected RecyclerView recyclerView;
    /**
     * 刷新控件
     */
    private PtrClassicFrameLayout refreshLayout;
    /**
     * 页面状态视图
     */
    private LoadingLayout loadingLayout;
    /**
     * 加载更多视图
     */
    private LoadMoreView loadMoreView;
    /**
     * 列表数据适配器
     */
    private VideoClipsAdapter adapter;
    /**
     * 列表滚动监听
     */
    private ScrollListener scrollListener;
    /**
     * 是否有更多数据
     */
    private boolean hasMore;
    /**
     * 数据请求层
     */
    protected FamilyRequestHandler requestHandler;
    /**
     * 数据缓存
     */
    private CacheManager cache;
    @ViewInject(id = R.id.action_title)
    private TextView tv_title;
    /**
     * ViewInjector.inject is given this fragment as the click target, and the action_right and
     * action_back ids of the bindClick fields are the cases that onClick handles.
     */
    @ViewInject(id = R.id.action_right, bindClick = true)
    private TextView tv_right;
    @ViewInject(id = R.id.action_back, bindClick = true)
    private View back;
    /** 页码 */
    protected int page;
    /** 每页item数 */
    protected final int pageSize = 20;
    /**
     * 头部 view
     */
    private View headerView;
    /**
     * 新短视频分类
     */
    private FinityItemLayout newVideoLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (cache == null) {
            // The null check keeps an instance the fragment already holds, so the cache is looked
            // up only once per fragment object.
            cache = CacheManager.getInstance(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_short_video_list, container, false);
        // The third argument is the click listener for the bindClick views, which routes their
        // taps into onClick below.
        ViewInjector.inject(this, view, this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requestHandler is created here, so requestVideoList must not run before onViewCreated;
        // responses come back to this fragment's onSuccess and onError.
        requestHandler = new FamilyRequestHandler(this, this);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
        loadingLayout.showContent();
        View action_bar = view.findViewById(R.id.action_bar);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // Bundle.getInt returns 0 when the top_padding key is absent, so only arguments that
            // set it push the action bar content down.
            int topPadding = bundle.getInt("top_padding");
            action_bar.setPadding(0, topPadding, 0, 0);
        }
        refreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.recom_pull_refresh_view);
        PtrStyleUtils.applyStyle(refreshLayout, getContext(), true);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The refresh starts 200 ms after the pull. The pull indicator stays up until
                // handleResponse calls refreshComplete.
                frame.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refresh();
                    }
                }, 200L);
            }
        });
        loadMoreView = new LoadMoreView(getContext());
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the footer goes through the same onLoadMore path as scrolling, so a
                // retry still checks network and hasMore.
                onLoadMore(recyclerView);
            }
        });

        // The listener calls onLoadMore. Each branch of onLoadMore that sends no request calls
        // finishLoading itself, and a sent request reaches finishLoading at the end of
        // handleResponse, so the listener can fire again.
        scrollListener = new ScrollListener(this);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerViewUtils.setGridLayout(recyclerView, 2);
        final int margin = DensityUtils.dp2px(getContext(), 8.0F);
        recyclerView.addItemDecoration(new GridSpacingDecoration(false, 2, margin, false) {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Positions 0 and the last position are skipped: once the adapter exists, with
                // both header and footer, those are the header and footer rows.
                final int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
                if (null != adapter) {
                    if (position != 0 && position != adapter.getItemCount() - 1) {
                        VideoClipsInfo info;
                        int dataPos;
                        if (adapter.hasHeader()) {
                            dataPos = position - 1;
                        } else {
                            dataPos = position;
                        }
                        info = adapter.getItem(dataPos);
                        // A clipType 1 row is a section title spanning both columns. It gets a
                        // right margin and a half-margin bottom; at data position 0 it also gets a
                        // half-margin top.
                        if (info.clipType == 1) {
                            // 标签
                            int halfMargin = margin / 2;
                            if (dataPos > 0) {
                                outRect.set(0, 0, margin, halfMargin);
                            } else if (dataPos == 0) {
                                outRect.set(0, halfMargin, margin, halfMargin);
                            }
                        } else if (info.clipType == 0) {
                            // 短视频item
                            final int headerCount = adapter.getSectionPosition(dataPos) + 1;// 包括标头
                            final int left_right = (dataPos - headerCount) % 2;
                            // With margin 24, a left clip gets left 24 and right 12, and a right
                            // clip gets left 12 and right 24. The outer edges get a full margin,
                            // and the inner gap adds up to 24. left_right*margin is multiplied
                            // before the integer division.
                            outRect.left = margin - left_right * margin / 2;
                            outRect.right = (left_right + 1) * margin / 2;
                            outRect.bottom = margin;
                        }
                    }
                }
            }
        });

        ((GridLayoutManager) RecyclerViewUtils.getLayoutManager(recyclerView)).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header, footer and section title rows span both columns. Clip rows take one
                // span, which gives the two-column grid.
                if (null != adapter) {
                    if (adapter.hasFooter()) {
                        if (position == adapter.getItemCount() - 1) {
                            return 2;
                        }
                    }
                    if (adapter.hasHeader()) {
                        if (position == 0) {
                            return 2;
                        }
                    }
                    int dataPos;
                    if (adapter.hasHeader()) {
                        dataPos = position - 1;
                    } else {
                        dataPos = position;
                    }
                    VideoClipsInfo info = adapter.getItem(dataPos);
                    // The null check guards against getItem returning null for a position outside
                    // the data.
                    if (null != info && info.clipType == 1) {
                        return 2;
                    }
                }
                return 1;
            }
        });

        final FragmentActivity activity = getActivity();
        // The back button is shown only inside ShortVideoActivity, the same case in which onClick
        // finishes the activity. INVISIBLE keeps its space in the bar so the title does not shift.
        if (null != activity && activity instanceof ShortVideoActivity) {
            back.setVisibility(View.VISIBLE);
        } else {
            back.setVisibility(View.INVISIBLE);
        }
        tv_title.setText(R.string.short_video);
        tv_right.setVisibility(View.GONE);
        tv_right.setText(R.string.short_video_action2);

        // The header is inflated without a parent and handed to the adapter only when
        // handleResponse first creates the adapter.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_video_clips_header, null);
        headerView.findViewById(R.id.tv_title).setOnClickListener(this);
        newVideoLayout = (FinityItemLayout) headerView.findViewById(R.id.fil_new_video_clips);
        final int spc = DensityUtils.dp2px(getContext(), 8.0F);
        newVideoLayout.setChildCount(4);
        newVideoLayout.setSpacing(spc);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // The width is the screen width minus two outer paddings and three inner gaps, split four
        // ways. For example, 1080 px wide with spc 24 gives (1080 - 48 - 72) / 4 = 240.
        int itemWid = (int) ((dm.widthPixels - spc * 2 - spc * 3) / 4f);
        newVideoLayout.setItemWidth(itemWid);
        newVideoLayout.setPadding(spc, 0, spc, 0);

        // The key is the same one handleResponse writes for page 0 network responses. The cached
        // text is replayed as page 0 so it replaces the list, and isFromCache stops it being
        // written back.
        final String cache_key = "song._getHotShortVideo";
        final String cacheData = cache.getString(cache_key);
        if (!TextUtils.isEmpty(cacheData)) {
            handleResponse(true, cacheData, true, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_back:
                final FragmentActivity activity = getActivity();
                // The isFinishing check avoids calling finish again on an activity already
                // closing.
                if (null != activity && activity instanceof ShortVideoActivity
                        && !activity.isFinishing()) {
                    activity.finish();
                }
                break;
            case R.id.tv_title: // 头部标题
                // The header title opens the full clip list screen.
                ActivityLauncher.start(VideoClipsListActivity.class);
                break;
            case R.id.action_right:
                // 权限检测
                checkCameraPermission();
                break;
        }
    }

    /**
     * 检测摄像头权限
     */
    private void checkCameraPermission() {
        final String rationale = getString(R.string.permission_reject_never_common);
        PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback(
                getActivity(), rationale, rationale, null) {
            @Override
            public void onGranted(int requestCode) {
                super.onGranted(requestCode);
            }
        };
        // Camera, audio and storage permissions are asked for together under request code 6666,
        // with the callback built above.
        PermissionUtils.requestPermissions(getActivity(), 6666,
                permissionCallback, "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed on to PermissionUtils, which was given the callback in
        // checkCameraPermission.
        PermissionUtils.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
    }

    /**
     * 刷新列表
     */
    private void refresh() {
        // Page 0 makes handleResponse replace the adapter data, add the section title and write
        // the cache.
        page = 0;
        requestVideoList();
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // The page is advanced before the request. handleError steps it back on failure, so a
        // retry asks for the same page again.
        page++;
        requestVideoList();
    }

    /**
     * 请求列表数据
     */
    protected void requestVideoList() {
        // page and pageSize are read at call time. The response arrives later through
        // requestHandler.
        VideoClipsApi.getInstance().getHotShortVideo(page, pageSize, requestHandler);
    }

    @Override
    public void onSuccess(FamilySuccessEvent event) {
        final FamilyJsonReader reader = new FamilyJsonReader(event.getRequest());
        final String cmd = reader.getString("cmd");
        // Both command names are handled the same way, so a song._userShortVideo request sent
        // through requestHandler also fills this list.
        if (cmd.equals("song._getHotShortVideo") || cmd.equals("song._userShortVideo")) {
            // The page is read back from the request parameters, not from the field, so each
            // response is applied as the page it asked for.
            final int page = reader.getInt("page");
            handleResponse(true, event.getData(), false, page);
        }
    }

    @Override
    public void onError(ErrorEvent event) {
        final FamilyJsonReader reader = new FamilyJsonReader(event.getRequest());
        final String cmd = reader.getString("cmd");
        if (cmd.equals("song._getHotShortVideo") || cmd.equals("song._userShortVideo")) {
            final int page = reader.getInt("page");
            // The ErrorEvent itself is passed as data, and handleResponse casts it back to read
            // the error code.
            handleResponse(false, event, false, page);
        }
    }

    /**
     * 处理服务器响应
     *
     * @param isSuccess 是否为成功
     * @param data      成功或失败数据
     * @param isFromCache 是否从缓存读取数据
     * @param page      页码
     */
    private void handleResponse(boolean isSuccess, Object data, boolean isFromCache, int page) {
        if (isSuccess) {
            // data is the raw response from the network or the cached string; both are parsed from
            // their toString form.
            Response response = new Response(data.toString());
            if (response.isSuccess()) {
                final JSONObject jsonObject = response.getJSONFromData();
                final List<VideoClipsInfo> list = new ArrayList<>();
                // The new-clip strip is set whenever a non-empty newList arrives on any page. An
                // absent or empty newList leaves the previous strip in place.
                if (jsonObject.has("newList")) {
                    JSONArray jsonArray = jsonObject.optJSONArray("newList");
                    int length = jsonArray == null ? 0 : jsonArray.length();
                    if (length > 0) {
                        ArrayList<VideoClipsInfo> infos = new ArrayList<>();
                        parseVideoClips(jsonArray, infos);
                        newVideoLayout.setDataSource(false, infos, itemListener);
                    }
                }
                // size counts the raw hotList entries, including ones parseVideoClips skips, and
                // it alone decides hasMore below.
                int size = 0;
                if (jsonObject.has("hotList")) {
                    JSONArray jsonArray = jsonObject.optJSONArray("hotList");
                    size = jsonArray == null ? 0 : jsonArray.length();
                    if (size > 0) {
                        // The title row is added only on page 0, so it sits at data position 0,
                        // ahead of the first page of clips.
                        if (page == 0) {
                            addSectionHeader("最熱", list);
                        }
                        parseVideoClips(jsonArray, list);
                    }
                }
                // The adapter is created lazily on the first successful response, with the header
                // and the load-more footer attached.
                if (null == adapter) {
                    adapter = new VideoClipsAdapter();
                    adapter.setHeaderView(headerView);
                    adapter.setFooterView(loadMoreView);
                    recyclerView.setAdapter(adapter);
                }
                // An empty parsed list leaves the adapter as it is. Page 0 replaces the data and
                // caches network responses; later pages append.
                if (list.size() > 0) {
                    if (page == 0) {
                        adapter.setData(list);
                        if (!isFromCache) {
                            cache.putString("song._getHotShortVideo", data.toString());
                        }
                    } else {
                        adapter.addData(list);
                    }
                }
                // An empty first page shows the empty state. Fewer than 20 entries means this was
                // the last page. Exactly 20, for example, sets hasMore true, while 7 shows no
                // more.
                if (page == 0 && size == 0) {
                    loadingLayout.showEmpty();
                    hasMore = false;
                    loadMoreView.showNoMore();
                } else if (size < pageSize) {
                    hasMore = false;
                    loadMoreView.showNoMore();
                } else {
                    hasMore = true;
                    loadMoreView.showNormal();
                }
            } else {
                // The server reported a failure inside a transport success, so its code goes down
                // the same error path as a network error.
                handleError(response.code, page);
            }
        } else {
            handleError(((ErrorEvent) data).getCode(), page);
        }
        // Both are called on every outcome, including the cache replay at startup, so the scroll
        // listener and the pull indicator never stay busy.
        scrollListener.finishLoading();
        refreshLayout.refreshComplete();
    }

    /**
     * 处理服务器错误
     *
     * @param resultCode 错误码
     * @param page       页码
     */
    private void handleError(int resultCode, int page) {
        // The parameter decides whether this was a later page, and the field is stepped back with
        // a floor of 0. For example, a failed page 3 sets the field back to 2, so the next
        // loadNextPage asks for 3 again. First-page failures only show a toast.
        if (page > 0) {
            this.page = Math.max(0, this.page - 1);
            loadMoreView.showError();
        }
        ToastUtils.show(resultCode);
    }

    @Override
    public void onLoadMore(RecyclerView rv) {
        if (null != loadMoreView) {
            loadMoreView.showLoading();
            // With no network, the footer shows an error instead of loading, and a tap on it
            // retries through onLoadMore.
            if (!NetworkUtils.hasNetwork(getContext())) {
                loadMoreView.showError();
                scrollListener.finishLoading();
                return;
            }
            // When hasMore is false, no request is made; the footer just shows that there is no
            // more data.
            if (!hasMore) {
                loadMoreView.showNoMore();
                scrollListener.finishLoading();
            } else {
                loadNextPage();
            }
        }
    }

    private void addSectionHeader(String title, List<VideoClipsInfo> list) {
        // The title row carries no song and has clipType 1. The decoration and span lookup treat
        // it as a full-width row, and the click handler ignores it.
        final VideoClipsInfo info = new VideoClipsInfo();
        info.title = title;
        info.clipType = 1;
        list.add(info);
    }

    /**
     * 解析短视频数据
     *
     * @param array 服务器响应数据
     * @param list  列表item对象
     */
    private void parseVideoClips(JSONArray array, List<VideoClipsInfo> list) {
        // A null array counts as empty, and entries that are not JSON objects are skipped. Each
        // remaining entry becomes a clipType 0 row whose SongSummary is filled by toObject.
        int length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            if (null == jsonObject) {
                continue;
            }
            VideoClipsInfo info = new VideoClipsInfo();
            info.clipType = 0;
            SongSummary summary = new SongSummary();
            summary.toObject(jsonObject);
            info.song = summary;
            list.add(info);
        }
    }

    /**
     * Item点击事件
     */
    private VideoClipsItemBinder itemListener = new VideoClipsItemBinder() {
        @Override
        public void onBindItem(int parentPos, int pos, VideoClipsInfo entity, final View view) {
            super.onBindItem(parentPos, pos, entity, view);
            // The bound entity is stored as the view tag, so the click handler reads back the clip
            // for the view that was tapped.
            view.setTag(entity);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    VideoClipsInfo info = (VideoClipsInfo) v.getTag();
                    int songId = (int) info.getSongSummary().songID;
                    // Clicks on rows that are not clips, or that have no song, do nothing.
                    if (null == info || info.clipType != 0 || null == info.song) {
                        return;
                    }
                    List<VideoClipsInfo> infos = new ArrayList<>();
                    infos.add(info);
                    final ActivityLauncher launcher = ActivityLauncher.getInstance();
                    // The user must be logged in before the sing count is changed or playback is
                    // touched.
                    if (!LoginUtils.checkLogin(launcher.getCurrentActivity())) {
                        return;
                    }
                    // The sing count is increased before WorkActivity opens, whether or not the
                    // song is already playing.
                    SongDataMgr.getInstance().addSingCount(songId);
                    Context context = view.getContext();
                    Intent intent = new Intent(context, WorkActivity.class);
                    intent.putExtra("HasMoreData", false);
                    IntentUtils.setFromWhere(intent, 15);
                    // For the song that is already playing, the player gets a one-clip playlist
                    // and WorkActivity opens without the info extra and without a play or pause
                    // call. Otherwise the current media is cleared first.
                    if (PlayerHelper.isSongPlaying(info.song.songID, info.song)) {
                        final AppApplication app = AppApplication.getContext();
                        PlayerEngine controller = app.getMediaStore().getPlayerEngineInterface();
                        if (null != controller) {
                            controller.openPlaylist(PlaylistUtils.createPlaylist(songId, 0, infos));
                        }
                        context.startActivity(intent);
                        return;
                    } else {
                        AppApplication.getContext().getMediaStore().setMyCurrentMedia((AdvancedPlayer) null);
                    }

                    // A one-item playlist built from this clip replaces what the player engine had
                    // open.
                    final Playlist playlist = PlaylistUtils.createPlaylist(songId, 0, infos);
                    final AppApplication app = AppApplication.getContext();
                    PlayerEngine controller = app.getMediaStore().getPlayerEngineInterface();
                    controller.openPlaylist(playlist);

                    intent.putExtra("info", info.song);
                    // Clips that are not videos start playing and pass play=true to WorkActivity;
                    // video clips are opened with the player paused.
                    if (!info.song.isVedio) {
                        controller.play();
                        intent.putExtra("play", true);
                    } else {
                        controller.pause();
                    }
                    context.startActivity(intent);
                }
            });
        }
    };
}
