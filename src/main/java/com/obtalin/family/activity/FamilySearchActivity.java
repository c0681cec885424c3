/*
 * Searches families by name with paged results and opens the family page for a tapped item. search
 * stores the keyword and calls onRetry, which resets to page 0, while onLoadMore moves to the next
 * page; both send "family._searchByName" through the shared handler. Each response carries the
 * page number read back from its request, so handleSearchResponse replaces the list for page 0 and
 * appends for later pages. Pull-to-load-more stays enabled only while a page comes back full, at
 * pageSize 20 entries.
 */
package com.obtalin.family.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.http.Response;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.family.adapter.FamilySearchAdapter;
import com.obtalin.family.request.FamilyRequestManager;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.util.ToastUtils;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FamilySearchActivity extends BaseSearchActivity implements BaseRecyclerAdapter2.ContentListener,FamilyListener {
    private String keyword;
    /**
     * The page last requested; onLoadMore raises it before sending, and handleError steps it back
     * when a later page fails.
     */
    private int page = 0;
    private final int pageSize = 20;
    private FamilySearchAdapter searchAdapter;
    private FamilyRequestHandler requestHandler;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        requestHandler = new FamilyRequestHandler(this, this);
        showContent();
    }

    @Override
    protected void search(String keywords) {
        this.keyword = keywords;
        onRetry();
    }

    private void requestSearch(String keywords) {
        FamilyRequestManager.getInstance().searchByName(keywords,page,pageSize,requestHandler);
    }


    @Override
    public void onSuccess(FamilySuccessEvent event) {
        FamilyJsonReader reader = new FamilyJsonReader(event.getRequest());

        String cmd = reader.getString("cmd");
        if (cmd.equals("family._searchByName")) {
            // The page is taken from the request, not the field, so each result is placed by the
            // page it was asked for.
            int page = reader.getInt("page");
            handleSearchResponse(true, event.getResult(), page);
        }
    }

      @Override
    public void onError(ErrorEvent event) {
        FamilyJsonReader reader = new FamilyJsonReader(event.getRequest());

        String cmd = reader.getString("cmd");
        if (cmd.equals("family._searchByName")) {
            int page = reader.getInt("page");
            handleSearchResponse(false, event, page);
        }
    }

    private void handleSearchResponse(boolean success, Object result, int page) {
        // The refresh indicator is stopped first on every outcome.
        refreshView.onRefreshComplete();
        if (success) {
            Response response = new Response(result.toString());
            if (response.isSuccess()) {
                // Unlike the rank list, results are read from the top-level "familyList" array,
                // and a missing array counts as zero results.
                JSONArray familyArray = response.getJson().optJSONArray("familyList");
                int size = familyArray == null ? 0 : familyArray.length();
                List<FamilyInfo> data = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    FamilyInfo familyInfo = new FamilyInfo();
                    familyInfo.readFromJson(familyArray.optJSONObject(i));
                    data.add(familyInfo);
                }
                int dataSize = data.size();
                if (searchAdapter == null) {
                    searchAdapter = new FamilySearchAdapter();
                    searchAdapter.setContentListener(this);
                    recyclerView.setAdapter(searchAdapter);
                }
                // The adapter gets the current keyword on each response, including after the user
                // changed it.
                searchAdapter.setKeyword(keyword);

                if (page == 0) {
                    searchAdapter.setData(data);
                } else {
                    searchAdapter.addData(data);
                }
                // Example: page 0 with 0 results shows the empty view; page 2 with 0 results keeps
                // the content and disables load-more, as does any page under 20 results, while a
                // full page of 20 sets PULL_FROM_END.
                if (dataSize == 0 && page == 0) {
                    showEmpty();
                } else {
                    if (dataSize < pageSize) {
                        setRefreshMode(PullToRefreshBase.Mode.DISABLED);
                    } else {
                        setRefreshMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }
                    showContent();

                    Logger.log("Chat","d-------->"+dataSize+"  "+page);
                }
            } else {
                handleError(response.code);
            }
        } else {
            ErrorEvent errorEvent = (ErrorEvent) result;
            handleError(errorEvent.getCode());
        }
    }

    /**
     * Toasts the code; a failed first page shows the failure view, while a failed later page keeps
     * the list shown. Example: a failure on page 3 sets page back to 2, so the next load-more asks
     * for page 3 again.
     */
    private void handleError(int code) {
        ToastUtils.show(code);
        if (page == 0) {
            showFailure();
        } else {
            // Math.max keeps the page from dropping below 0.
            page = Math.max(0, --page);
            showContent();
        }
    }

    @Override
    protected void onRetry() {
        super.onRetry();
        // An empty keyword sends nothing, so retry does nothing before the first search.
        if (!TextUtils.isEmpty(keyword)) {
            page = 0;
            requestSearch(keyword);
        }
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        if (!TextUtils.isEmpty(keyword)) {
            page++;
            requestSearch(keyword);
        }
    }

    @Override
    protected String getHintText() {
        return getString(R.string.search_family_input_hint);
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ico_search_new_family_gray;
    }

    @Override
    protected void clearInput() {
        super.clearInput();
        if (searchAdapter != null) {
            // The cast picks the List overload of setData, and clearing the input empties the
            // results.
            searchAdapter.setData((List<FamilyInfo>) null);
        }
    }

    @Override
    public void onItemClick(View itemView, int position) {
        if (searchAdapter != null) {
            FamilyInfo familyInfo = searchAdapter.getItem(position);
            // A missing item at that position opens nothing.
            if (familyInfo != null) {
                ActivityLauncher.start(FamilyActivity.createIntent(itemView.getContext(), familyInfo.id));
            }
        }
    }
}
