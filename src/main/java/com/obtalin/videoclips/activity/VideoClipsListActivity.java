/*
 * Shows the newest short videos in a spaced two-column grid, with paging driven by the shared list
 * activity. requestList asks the API for a page. onSuccess and onError pass only replies whose cmd
 * is song._getNewShortVideo on to handleResult. handleResult turns each data.newList entry into a
 * VideoClipsInfo, creates the adapter on the first success, replaces or appends items by page, and
 * updates the loading layout and pull mode.
 */
package com.obtalin.videoclips.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.http.HttpJsonResponse;
import com.obtalin.activity.ShortAudioActivity;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.model.SongSummary;
import com.obtalin.util.ToastUtils;
import com.obtalin.util.DensityUtils;
import com.obtalin.videoclips.adapter.VideoClipsAdapter;
import com.obtalin.videoclips.api.VideoClipsApi;
import com.obtalin.videoclips.model.VideoClipsInfo;
import com.utils.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 最新短视频
 */
public class VideoClipsListActivity extends ShortAudioActivity {

    protected VideoClipsAdapter clipsAdapter;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        
    }

    @Override
    protected void requestList(int page, int size) {
        //通过子类实现，API请求
        VideoClipsApi.getInstance().requestNewVideos(page, size, loader);
    }

    @Override
    protected void setupList(RecyclerView listView) {
        // Two columns, with 8dp gaps converted to pixels for the screen density.
        RecyclerViewUtils.setGridSpacing(listView, 2, DensityUtils.dip2px(getContext(), 8));
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Only pulling up for further pages is enabled here.
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    @Override
    public void onSuccess(final FamilySuccessEvent result) {
        FamilyJsonReader json = new FamilyJsonReader(result.getJsonText());
        String cmd = json.getString("cmd");
        if (cmd.equals("song._getNewShortVideo")) {
            // The reply carries its own page number, which decides below whether the items replace
            // or extend the list.
            int page = json.getInt("page");
            handleResult(true, result.getData(), false, page);
        }
    }

    @Override
    public void onError(final ErrorEvent result) {
        FamilyJsonReader json = new FamilyJsonReader(result.getJsonText());
        String cmd = json.getString("cmd");
        if (cmd.equals("song._getNewShortVideo")) {
            int page = json.getInt("page");
            handleResult(false, result, false, page);
        }
    }

    private void handleResult(boolean result, Object data, boolean fromCache, int page) {
        if (result) {
            HttpJsonResponse response = new HttpJsonResponse(data.toString());
            if (response.isSuccess()) {
                JSONObject jsonData = response.optJSONObject("data");
                // A missing data object or newList array yields size 0, which shows the empty
                // state on page 0.
                JSONArray array = jsonData == null ? null : jsonData.optJSONArray("newList");
                int size = array == null ? 0 : array.length();
                List<VideoClipsInfo> items = new ArrayList<>();
                for (int i = 0; i < size; ++i) {
                    JSONObject item = array.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, so items can hold fewer
                    // entries than size.
                    if (item != null) {
                        VideoClipsInfo info = new VideoClipsInfo();
                        info.clipType = 0;
                        SongSummary summary = new SongSummary();
                        summary.toObject(item);
                        info.song = summary;
                        items.add(info);
                    }
                }

                if (clipsAdapter == null) {
                    clipsAdapter = new VideoClipsAdapter();
                    listView.setAdapter(clipsAdapter);
                }

                // Page 0 is a fresh load and replaces the list; later pages are appended.
                if (page == 0) {
                    clipsAdapter.setData(items);
                } else {
                    clipsAdapter.addData(items);
                }


                if (page == 0 && size == 0) {
                    loadingLayout.showEmpty();
                } else {
                    // A short page counts as the last one. With a pageSize of 15, a reply of 9
                    // entries disables pulling, while 15 keeps pull-up on. size counts raw array
                    // entries, including any that were skipped.
                    if (size < pageSize) {
                        refreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                    } else {
                        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }

                    loadingLayout.showContent();
                }
            } else {
                if (page == 0) {
                    loadingLayout.showFailure();
                } else {
                    // A failed later page steps currentPage back by one, never below 0, so the
                    // next pull asks for that page again.
                    currentPage = Math.max(0, currentPage - 1);
                }

                ToastUtils.showToast(response.message);
            }
        } else {
            ErrorEvent error = (ErrorEvent) data;
            if (page == 0) {
                loadingLayout.showFailure();
            } else {
                currentPage = Math.max(0, currentPage - 1);
            }

            ToastUtils.showToast(error.getMessage());
        }

        // Runs on every branch of handleResult, so the pull indicator stops whatever the outcome.
        refreshView.onRefreshComplete();
    }

    @Override
    protected String getTitleText() {
        return "最新短視頻";
    }

}
