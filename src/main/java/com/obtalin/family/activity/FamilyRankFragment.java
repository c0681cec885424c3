/*
 * Loads the family ranking for one category and shows it in the grid laid out by RankFragment.
 * RankFragment.onViewCreated calls loadData, which sends "family._familyRankList" with
 * categoryType, offset and limit through a new FamilyRequestHandler. Its callbacks filter by cmd
 * and pass to handleRankResponse, which fills the adapter and picks the content, empty or error
 * state. The loading flag blocks overlapping requests. onDestroyView drops the adapter so a
 * recreated view gets a fresh adapter attached to its new RecyclerView.
 */
package com.obtalin.family.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.http.Response;
import com.obtalin.family.request.FamilyRequestManager;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.family.utils.FamilyRankViewHolder;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
* 家族排行榜
*
* */
public class FamilyRankFragment extends RankFragment<FamilyInfo> implements FamilyListener {
    /**
     * Read from the arguments in onCreate; stays 0 when the fragment was made without newInstance.
     */
    private int categoryType;
    private boolean loading;
    /**
     * offset and limit stay fixed in this class, so every load asks for the same first 100
     * entries.
     */
    private int offset = 0;
    private int limit = 100;


    /**
     * The category goes into the fragment arguments, which the framework restores when it
     * recreates the fragment.
     */
    public static FamilyRankFragment newInstance(int category) {
        FamilyRankFragment fragment = new FamilyRankFragment();
        Bundle data = new Bundle();
        data.putInt("category_type", category);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The try covers null arguments, which make getInt throw; categoryType then stays 0.
        try {
            categoryType = getArguments().getInt("category_type", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onViewReady(View view, @Nullable Bundle savedInstanceState) {
    }

    @Override
    protected void loadData() {
        if (!loading) {
            loading = true;
            // A new handler is built for each request from getActivity(), so this must run while
            // the fragment is attached.
            FamilyRequestManager.getInstance().requestFamilyRankList(categoryType, offset, limit, new FamilyRequestHandler(getActivity(), this));
        }
    }

    @Override
    protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType, int layoutId) {
        return new FamilyRankViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, null), adapter);
    }

    @Override
    protected int getHeaderSpan() {
        // The three span overrides return the base class values, which are -1, so createAdapter
        // keeps the adapter's own span defaults.
        return super.getHeaderSpan();
    }

    @Override
    protected int getFooterSpan() {
        return super.getFooterSpan();
    }

    @Override
    protected int getMiddleSpan() {
        return super.getMiddleSpan();
    }

    @Override
    public void onSuccess(FamilySuccessEvent event) {
        FamilyJsonReader reader = new FamilyJsonReader(event.getRequest());
        String cmd = reader.getString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (cmd.equals("family._familyRankList")) {
            handleRankResponse(true, event.getResult(), false);
        }
    }


    @Override
    public void onError(ErrorEvent event) {
        FamilyJsonReader reader = new FamilyJsonReader(event.getRequest());
        String cmd = reader.getString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (cmd.equals("family._familyRankList")) {
            handleRankResponse(false, event, false);
        }
    }

    private boolean isAdapterEmpty(RecyclerView.Adapter adapter) {
        return adapter == null || adapter.getItemCount() == 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the adapter cleared, the next successful response creates a new one and sets it on
        // the new RecyclerView.
        adapter = null;
    }

    /**
     * Parses the "list" array of the response data into FamilyInfo items, skipping entries that
     * are not JSON objects, and replaces the adapter data. Example: three valid entries give
     * showContentState and an empty or missing list gives showEmptyState. A server failure or an
     * ErrorEvent toasts the code and shows the error state.
     */
    private void handleRankResponse(boolean success, Object result, boolean isLoadMore) {
        if (success) {
            Response response = new Response(result.toString());
            if (response.isSuccess()) {
                JSONArray familyListJson = response.getJSONFromData().optJSONArray("list");
                int size = familyListJson == null ? 0 : familyListJson.length();
                List<FamilyInfo> dataList = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    JSONObject json = familyListJson.optJSONObject(i);
                    if (json == null) {
                        continue;
                    }
                    FamilyInfo familyInfo = new FamilyInfo();
                    familyInfo.readFromJson(json);
                    dataList.add(familyInfo);
                }
                if (adapter == null) {
                    adapter =  createAdapter();
                    recyclerView.setAdapter(adapter);
                }
                adapter.setData(dataList);
                if (!isAdapterEmpty(adapter)) {
                    showContentState();
                } else {
                    showEmptyState();
                }
            } else {
                ToastUtils.show(response.code);
                showErrorState();
            }
        } else {
            ErrorEvent errorEvent = (ErrorEvent) result;
            ToastUtils.show(errorEvent.getCode());
            showErrorState();
        }
        // Cleared on every path so onReload or the tip button can load again.
        loading = false;
    }

    @Override
    public void onReload() {
        loadData();
    }

}
