/*
 * Lists a user's short audio works in a three-column grid that pages through a pull-to-refresh
 * view. Pull-down or reload requests page 0 and pull-up requests the next page. Each response,
 * matched by its cmd, is parsed into WorkInfo items for a ShortWorkAdapter. The user id comes from
 * the uid extra, which createIntent sets. currentPage is shared by refresh, loadMore and the
 * failure path, which steps it back so a failed page is asked for again.
 */
package com.obtalin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.adapter.ShortWorkAdapter;
import com.obtalin.component.LoadingLayout;
import com.obtalin.component.pulltorefresh.PullToRefreshAlphaScrollView;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.model.WorkInfo;
import com.obtalin.util.ToastUtils;
import com.obtalin.videoclips.api.VideoClipsApi;
import com.utils.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShortAudioActivity extends BaseActivity implements View.OnClickListener, LoadingLayout.ReloadCallback, PullToRefreshBase.OnRefreshListener, FamilyListener {
    protected int userId;
    protected RecyclerView listView;
    protected PullToRefreshAlphaScrollView refreshView;
    private TextView titleView;
    protected LoadingLayout loadingLayout;
    protected FamilyRequestHandler loader;
    private ShortWorkAdapter adapter;

    /**
     * Page numbers start at 0, and a result for this page replaces the list instead of adding to
     * it.
     */
    protected final int firstPage = 0;
    protected int pageSize = 20;
    /**
     * Holds the last page asked for. refresh resets it to firstPage, and loadMore increments it
     * before requesting.
     */
    protected int currentPage = 0;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.act_short_audio, null));
        Intent intent = getIntent();
        if (intent != null) {
            userId = intent.getIntExtra("uid", 0);
        }
        initViews();
        // initViews must run first, because refresh sends its request through the loader that
        // initViews creates.
        refresh();
    }

    protected void initViews() {
        refreshView = (PullToRefreshAlphaScrollView) findViewById(R.id.refresh_view);
        listView = (RecyclerView) findViewById(R.id.list);
        titleView = (TextView) findViewById(R.id.action_title);
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        loadingLayout.setOnReloadCallBack(this);
        // Both directions start enabled. handleResult narrows this to pull-down only when a page
        // comes back short or empty.
        refreshView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshView.setOnRefreshListener(this);
        setupList(listView);
        loader = new FamilyRequestHandler(this, this);
        setActionTitle(getTitleText());
        loadingLayout.showLoading();
    }

    protected void setupList(RecyclerView listView) {
        RecyclerViewUtils.initGrid(listView, 3);
    }

    public static Intent createIntent(Context context, int userId) {
        Intent intent = new Intent(context, ShortAudioActivity.class);
        intent.putExtra("uid", userId);
        return intent;
    }

    protected void setActionTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void onSuccess(FamilySuccessEvent result) {
        FamilyJsonReader json = new FamilyJsonReader(result.getParams());
        // Responses are matched by the cmd in their request params, and results for any other
        // command are ignored.
        String cmd = json.getString("cmd");
        if (cmd.equals("song._userShortAudio")
                || cmd.equals("song._userShortVideo")) {
            // The page number is read back from the request params, so a late reply for an older
            // page is handled under its own number.
            int page = json.getInt("page");
            handleResult(true, result.getResult(), page, false);
        }
    }

    @Override
    public void onError(ErrorEvent error) {
        FamilyJsonReader json = new FamilyJsonReader(error.getParams());
        String cmd = json.getString("cmd");
        if (cmd.equals("song._userShortAudio")
                || cmd.equals("song._userShortVideo")) {
            int page = json.getInt("page");
            handleResult(false, error, page, false);
        }
    }
    /**
     * Handles both success and failure; the cache flag is not read here. Each path ends at
     * refreshView.onRefreshComplete, so the spinner stops whatever the outcome.
     */
    private void handleResult(boolean success, Object dataObj, int page, boolean cache) {
        if (success) {
            HttpJsonResponse response = new HttpJsonResponse(dataObj.toString());
            if (response.isSuccess()) {
                JSONObject jsonObject = response.optJSONObject("data");
                String key = getListKey();
                JSONArray listArray = jsonObject.optJSONArray(key);
                if (listArray != null && listArray.length() > 0) {
                    List<WorkInfo> list = parseWorks(listArray);
                    // The adapter is created on the first non-empty page and then reused, so later
                    // pages append to the same list.
                    if (adapter == null) {
                        adapter = new ShortWorkAdapter(listView, 2, userId, false);
                        listView.setAdapter(adapter);
                    }
                    // Page 0 clears old items before adding new ones, so a pull-down refresh
                    // replaces the list instead of growing it.
                    if (page == firstPage) {
                        List<WorkInfo> dataList = adapter.getDataList();
                        if (dataList != null) {
                            dataList.clear();
                        }
                    }
                    adapter.addData(list);
                    if (adapter.getItemCount() <= 0) {
                        loadingLayout.showEmpty();
                    } else {
                        loadingLayout.showContent();
                        // A full page keeps pull-up enabled. With pageSize 20, a page of 20 items
                        // leaves both directions on, while 7 items leave only pull-down.
                        if (list != null && list.size() >= pageSize) {
                            refreshView.setMode(PullToRefreshBase.Mode.BOTH);
                        } else {
                            refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                } else {
                    // An empty or missing array turns off pull-up; on the first page it also clears
                    // old items and shows the empty state.
                    if (page == firstPage) {
                        if (adapter != null && adapter.getDataList() != null) {
                            adapter.getDataList().clear();
                            adapter.notifyDataSetChanged();
                        }
                        loadingLayout.showEmpty();
                    }
                    refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            } else {
                // A response that parses but reports failure is handled like a network error: its
                // message is shown and the page counts as failed.
                ToastUtils.show(response.message);
                onPageFailed(page);
            }
        } else {
            ErrorEvent error = (ErrorEvent) dataObj;
            ToastUtils.show(error.getMessage());
            onPageFailed(page);
        }
        refreshView.onRefreshComplete();
    }

    /** A failed first page, or one with nothing shown, shows the failure; a failed later page is asked for again next time. */
    private void onPageFailed(int page) {
        if (page == firstPage || adapter == null || adapter.getItemCount() <= 0) {
            loadingLayout.showFailure();
        }
        // Only the page still being waited for is rolled back. If page 3 fails while currentPage
        // is 3, currentPage becomes 2 and the next pull-up asks for 3 again. If a refresh has
        // since reset currentPage to 0, nothing changes.
        if (page > firstPage && page == currentPage) {
            currentPage = page - 1;
        }
    }

    protected void requestList(int page, int pageSize) {
        // Requests go through the shared loader, whose callbacks arrive in onSuccess or onError.
        VideoClipsApi.getInstance().requestShortWorks(loader, userId,  page, pageSize);
    }

    protected void refresh() {
        currentPage = firstPage;
        requestList(currentPage,  pageSize);
    }

    protected void loadMore() {
        currentPage++;
        requestList(currentPage, pageSize);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Each array entry becomes one WorkInfo filled by toObject. optJSONObject returns null for an
     * entry that is not an object, and that null is passed to toObject as is.
     */
    private List<WorkInfo> parseWorks(JSONArray workArray) {
        List<WorkInfo> list = new ArrayList<WorkInfo>();
        for (int i = 0; i < workArray.length(); i++) {
            JSONObject json = workArray.optJSONObject(i);
            WorkInfo workInfo = new WorkInfo();
            workInfo.toObject(json);
            list.add(workInfo);
        }
        return list;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadMore();
    }

    /**
     * Subclasses override this title and the list key below to show another kind of work with the
     * same paging.
     */
    protected String getTitleText() {
        return "音樂片段";
    }

    /**
     * Names the array inside the response's data object that holds the works.
     */
    protected String getListKey() {
        return "shortAudioList";
    }

    @Override
    public void onReload() {
        refresh();
    }

}
