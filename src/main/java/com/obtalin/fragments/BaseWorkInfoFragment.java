/*
 * Shows a paged, pull-to-refresh list of WorkInfo items loaded through the shared
 * BannerRequestManager. setupViews, run from onViewCreated after EventBus registration, wires
 * pull-down to reload page 0 and pull-up to load the next page, creates the adapter and registers
 * this fragment as listener for the user song list request. onSuccess decodes the request tag back
 * into parameters, can merge a combined songs, audio and video response into one list through
 * buildWorkList, drops song lists for another user, and hands lists to handleWorkList, which
 * updates the adapter, page counter and refresh mode. onDestroyView undoes the handler, adapter,
 * listener and event bus work.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.http.Response;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.a.WorkInfoAdapter;
import com.obtalin.event.EventData;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshRecyclerView;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.model.PageResult;
import com.obtalin.model.WorkInfo;
import com.obtalin.util.KeywordListener;
import com.obtalin.util.WindowUtils;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.ChatNavigator;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseWorkInfoFragment extends BaseFragment implements View.OnLongClickListener, BannerRequestManager.EventListener, KeywordListener {
    protected PullToRefreshRecyclerView pullToRefreshLayout;
    /**
     * Used only by autoRefresh; its queue is cleared in onDestroyView so a pending refresh is
     * dropped once the view is gone.
     */
    private Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected WorkInfoAdapter adapter;
    /**
     * Next page index to request: set to 1 after a first-page load and incremented after each
     * later page.
     */
    protected int page;
    protected BannerRequestManager requestManager;
    /**
     * Set when an event starts a load; the next 2066 or 2075 event then also shows the page
     * message and notifies the mode, and clears it.
     */
    private boolean refreshing;
    protected int position = 0;

    protected abstract void configureRefresh();

    protected abstract int getUserId();

    protected abstract void onNoMoreData();

    protected abstract int getItemLayout();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            position = bundle.getInt("position", 0);
        }
        requestManager = BannerRequestManager.getInstance();
    }

    /**
     * recyclerView is not assigned here, so the subclass must set it before the adapter is
     * attached below.
     */
    protected void setupViews(View view) {
        pullToRefreshLayout = (PullToRefreshRecyclerView) findViewById(R.id.pull_to_refresh_layout);
        configureRefresh();
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With an empty list there is nothing to page after, so the spinner is simply
                // stopped.
                if (adapter.getItemCount() == 0) {
                    pullToRefreshLayout.onRefreshComplete();
                } else {
                    loadPage(page);
                }
            }
        });

        adapter = new WorkInfoAdapter(recyclerView, getItemLayout(), getUserId(), isHeaderEnabled());
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(this);
        requestUserSongList();
    }

    protected void requestUserSongList() {
        HttpRequest request = new HttpRequest("song._getUserSongList");
        requestManager.addListener(this, request);
    }

    public void loadPage(int page) {
        // A zero uid means no logged-in token, so no request goes out and the refreshing state and
        // spinner are reset.
        if (AppData.getInstance().tokenInfo.uid != 0) {
            // Pages hold 15 items, the same threshold handleWorkList uses to detect the last page;
            // the current item count is passed along too.
            requestManager.requestSongs(getRequestType(), getUserId(), 15, page, adapter.getItemCount(), getSourceType());
        } else {
            refreshing = false;
            if (pullToRefreshLayout != null) {
                pullToRefreshLayout.onRefreshComplete();
            }
        }
    }

    protected String getRequestType() {
        return "";
    }

    protected int getSourceType() {
        return 2;
    }

    @Override
    public final void onSuccess(String tag, Object response) {
        // The tag carries the request parameters, and a tag that does not decode is ignored; a
        // missing or non-numeric page stays 0 and the result is treated as a first page.
        Map<String, String> params = requestManager.parseParams(tag);
        if (params == null)
            return;
        int page = 0;
        try {
            page = Integer.parseInt(params.get("page"));
        } catch (Exception e) {

        }

        String cmd = params.get("cmd");
        Object result = response;
        // 解析包含歌曲、短音频、短视频的组合结果
        if (getSourceType() == 2 && cmd.equals("song._getUserSongList") && shouldParseCombinedResponse()) {
            Response res = new Response(response.toString());
            if (res.isSuccess()) {
                JSONObject resultObj = res.getJson();
                JSONArray resultArr = resultObj.optJSONArray("songList");
                JSONArray audioArr = resultObj.optJSONArray("shortAudioList");
                List<WorkInfo> audioWorkInfos = null;
                if (audioArr != null && audioArr.length() > 0) {
                    audioWorkInfos = parseWorkInfos(audioArr);
                }
                JSONArray videoArr = resultObj.optJSONArray("shortVideoList");
                List<WorkInfo> videoWorkInfos = null;
                if (videoArr != null && videoArr.length() > 0) {
                    videoWorkInfos = parseWorkInfos(videoArr);
                }
                // isFirstPage is page == 0; the default buildWorkList ignores the counts and the
                // audio and video lists and returns only the songs.
                result = buildWorkList(page == 0, resultObj.optInt("count"), resultObj.optInt("shortAudioNum"),
                        resultObj.optInt("shortVideoNum"), audioWorkInfos, videoWorkInfos, parseWorkInfos(resultArr));
            } else {
                // A failed combined response leaves a null result, which ends processing below
                // without touching the adapter.
                result = null;
            }
        }

        // JSON results go only to handleResponse and skip the list handling.
        if (result instanceof JSONObject) {
            handleResponse(result, page, cmd);
            return;
        } else if (cmd.equals("song._getUserSongList")) {
            try {
                // A song list for a different uid, or with no parsable uid, is dropped so it never
                // lands in this user's list.
                int uid = Integer.parseInt(params.get("uid"));
                if (uid != getUserId()) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
        }
        // Any other non-JSON result is cast to a WorkInfo list; a null one stops here.
        List<WorkInfo> workInfos = (List<WorkInfo>) result;
        if (workInfos == null) return;

        handleWorkList(page, workInfos);
        handleResponse(result, page, cmd);
    }

    private void handleWorkList(int page, List<WorkInfo> workInfos) {
        boolean more = true;
        // Example: a page 2 result is appended and moves page from 2 to 3, while a page 0 result
        // replaces the items and sets page to 1.
        if (page > 0) {
            adapter.appendItems(workInfos);

            this.page++;
        } else {
            // With prependsCachedList the cached list is shown first and the fresh page appended
            // after it; an empty cache clears the adapter's items so the fresh page stands alone.
            if (prependsCachedList()) {
                List<WorkInfo> workInfosAll = getCachedList();
                if (workInfosAll == null || workInfosAll.size() == 0) {
                    if (adapter.getItems() != null) {
                        adapter.getItems().clear();
                    }
                } else {
                    adapter.setItems(workInfosAll);
                }
                if (adapter.getItemCount() == 0) {
                    adapter.setItems(workInfos);
                } else
                    adapter.appendItems(workInfos);
            } else
                adapter.setItems(workInfos);
            this.page = 1;
        }

        // Fewer than 15 items marks the end: onNoMoreData runs and the notification carries
        // more=false. Example: a full first page of 15 switches to pull-from-end mode unless
        // keepsRefreshMode returns true.
        if (workInfos.size() < 15) {
            onNoMoreData();
            more = false;
        } else {
            if (this.page == 1 && !keepsRefreshMode())
                pullToRefreshLayout.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        }
        pullToRefreshLayout.onRefreshComplete();
        // Broadcasts the new page with type 2066 and the more flag through ChatNavigator.
        ChatNavigator.notifyUpdate(2066, workInfos, more);
    }

    protected boolean keepsRefreshMode() {
        return false;
    }

    protected boolean prependsCachedList() {
        return false;
    }

    protected boolean isHeaderEnabled() {
        return false;
    }

    protected List<WorkInfo> getCachedList() {
        return null;
    }


    protected void cancelRequests() {
        requestManager.removeListener(this);
    }

    @Override
    public void onError(String tag, HttpError error) {
        pullToRefreshLayout.onRefreshComplete();
        if (error != null) {
            Logger.log("Chat", "Error : " + error.getMessage() + "   " + error.getCode());
            ToastUtils2.show(error.getMessage(), Gravity.CENTER);
        } else {
            ToastUtils2.show(R.string.unknown_exception, Gravity.CENTER);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending autoRefresh; the registrations made in onViewCreated and setupViews
        // are undone here so a recreated view can register again.
        handler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.release();
        }
        cancelRequests();
        EventBus.getDefault().unregister(this);
    }

    protected boolean shouldParseCombinedResponse() {
        return false;
    }

    protected List<WorkInfo> buildWorkList(boolean isFirstPage, int totalCount, int shortAudioNum, int shortVideoNum,
                                           List<WorkInfo> audios, List<WorkInfo> videos, List<WorkInfo> songs) {
        return songs;
    }

    public abstract void handleResponse(Object response, int page, String cmd);

    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case 2065:
            case 2076:
                // Same guard as pull-up: with no items the spinner is stopped instead of loading
                // another page.
                if (adapter.getItemCount() == 0) {
                    pullToRefreshLayout.onRefreshComplete();
                } else {
                    refreshing = true;
                    loadPage(page);
                }
                break;
            case 2066:
            case 2075:
                // The payload must be a PageResult; a null one is ignored and leaves refreshing
                // unchanged.
                if (event.data == null) return;
                PageResult pageResult = (PageResult) event.data;
                boolean hasNext = pageResult.hasMore;
                if (refreshing) {
                    WindowUtils.show(pageResult.message);
                    adapter.setHasMore(hasNext);
                    ChatNavigator.notifyMode(1, hasNext);
                } else {
                    adapter.setHasMore(hasNext);
                }
                refreshing = false;
                break;
        }
    }

    protected void autoRefresh() {
        // The 400 ms delay is posted on the handler so onDestroyView can cancel it before it
        // touches the view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshLayout.setRefreshing();
                loadPage(0);
            }
        }, 400);
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    protected List<WorkInfo> parseWorkInfos(JSONArray array) {
        List<WorkInfo> list = new ArrayList<>();
        // Builds one WorkInfo per array element, keeping the array's order.
        for (int i = 0; i < array.length(); ++i) {
            JSONObject data = array.optJSONObject(i);
            WorkInfo workInfo = new WorkInfo();
            workInfo.toObject(data);
            list.add(workInfo);
        }
        return list;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before setupViews so events can reach the fragment once the list exists;
        // onDestroyView unregisters it.
        EventBus.getDefault().register(this);
        setupViews(view);
    }
}
