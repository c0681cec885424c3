/*
 * Abstract list fragment whose rows come from one server command named in its arguments. It
 * supplies SimpleListFragment with a CmdDataLoader. That loader builds each page's URL through the
 * overridable addParams hook and hands the server JSON to the subclass's parseList.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.model.loader.CmdDataLoader;
import com.obtalin.url.URLParam;

import java.util.List;

import org.json.JSONObject;

public abstract class SimpleCmdListFragment<BEAN> extends SimpleListFragment<BEAN> {

    protected String cmd;

    /**
     * Adds the command under "CMD" to the base list arguments; onCreate reads it back from that
     * key.
     */
    public static Bundle newArgs(String cmd, boolean autoLoadData, boolean autoLoadMore, boolean pullToRefresh, boolean lazy, String emptyTips) {
        Bundle args = SimpleListFragment.newArgs(autoLoadData, autoLoadMore, pullToRefresh, lazy, emptyTips);
        args.putString("CMD", cmd);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            cmd = args.getString("CMD");
        }
    }

    @Override
    protected IAsyncDataSource<List<BEAN>> createLoader() {
        return new CmdDataLoader<BEAN>("http://api.karaoke.example/?param=", cmd, false) {
            @Override
            public String buildUrl(int currentPage) {
                URLParam builder = new URLParam(url);
                // Subclasses add their own query parameters here on top of the paging ones.
                SimpleCmdListFragment.this.addParams(url, builder, currentPage);
                return builder.outputBase64Encode(true, true);
            }

            @Override
            public List<BEAN> parseData(boolean fromServer, JSONObject serverObj) {
                return SimpleCmdListFragment.this.parseList(fromServer, serverObj);
            }
        };
    }

    protected void addParams(String url, URLParam builder, int currentPage) {
        builder.addParam("page", String.valueOf(currentPage));
        // Pages are requested 30 rows at a time, with the loader's current page number.
        builder.addParam("qty", String.valueOf(30));
    }

    protected abstract List<BEAN> parseList(boolean fromServer, JSONObject serverObj);
}
