/*
 * Lists singers from a server command, either as a browse list with an optional type filter or as
 * search results for a keyword pushed in through KeywordListener. setKeyword stores the keyword
 * and reloads. Each page URL then gets the keyword and filter through addParams. Tapping a row
 * opens that singer by name, passing along the caller's fromType.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.model.ArtistInfo;
import com.obtalin.url.URLParam;
import com.obtalin.util.KeywordListener;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SingerListFragment extends SimpleCmdListFragment<ArtistInfo> implements KeywordListener {

    private String searchKeyword;
    private int fromType = 0;
    /**
     * -1 means no filter; only values above 0 are sent to the server.
     */
    private int typeFilter = -1;

    /**
     * Builds an unfiltered list by passing type -1.
     */
    public static SingerListFragment newInstance(String cmd, int fromType, boolean autoLoadData, boolean pullToRefresh, boolean lazy) {
        return newInstance(cmd, fromType, -1, autoLoadData, pullToRefresh, lazy);
    }

    /**
     * Fills the bundle directly rather than through newArgs. AUTO_LOAD_MORE is left out, so
     * SimpleListFragment falls back to true.
     */
    public static SingerListFragment newInstance(String cmd, int fromType, int type, boolean autoLoadData, boolean pullToRefresh, boolean lazy) {
        SingerListFragment singerListFragment = new SingerListFragment();
        Bundle args = new Bundle();
        args.putString("CMD", cmd);
        args.putBoolean("AUTO_LOAD_DATA", autoLoadData);
        args.putBoolean("LAZY", lazy);
        args.putBoolean("PULL_TO_REFRESH", pullToRefresh);
        args.putInt("key_from_type", fromType);
        args.putInt("TYPE", type);
        args.putString("EMPTY_TIPS", ResourceUtils.getString(R.string.search_empty_singers));
        singerListFragment.setArguments(args);
        return singerListFragment;
    }

    /**
     * The type argument is ignored. Before the view exists loadData does nothing, but the keyword
     * is kept for the first load.
     */
    @Override
    public void setKeyword(int type, String keyword) {
        this.searchKeyword = keyword;
        loadData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fromType = args.getInt("key_from_type", 0);
            typeFilter = args.getInt("TYPE", -1);
        }
    }

    @Override
    protected void initView(View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        // listAdapter exists here because super.initView has already run setupListHolder.
        listAdapter.setItemClickCallback(new BaseListAdapter.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int pos) {
                NavigationUtils.openSinger(listAdapter.getItem(pos).name, fromType);
            }
        });
        listHolder.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider_line_drawable));
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_singer;
    }

    @Override
    protected void addParams(String url, URLParam builder, int currentPage) {
        super.addParams(url, builder, currentPage);
        // With no keyword the request carries only paging and filter parameters.
        if (!TextUtils.isEmpty(searchKeyword)) {
            builder.addParam("string", searchKeyword);
        }
        if (typeFilter > 0) {
            builder.addParam("type", typeFilter);
        }
    }

    @Override
    protected List<ArtistInfo> parseList(boolean fromServer, JSONObject serverObj) {
        // Rows come from data.list; a response without a "data" object yields an empty list rather
        // than null.
        JSONObject dataObject = serverObj.optJSONObject("data");
        if (dataObject != null) {
            return ArtistInfo.parseList(dataObject.optJSONArray("list"));
        }
        return new ArrayList<>();
    }

    @Override
    protected void bindItem(BaseListAdapter<ArtistInfo>.ViewHolder holder, ArtistInfo bean, int position, int viewType) {
        TextView singerNameView = (TextView) holder.getView(R.id.text);
        singerNameView.setText(bean.name);
    }
}
