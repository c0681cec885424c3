/*
 * Filters the adapter's full list by the typed keyword once typing pauses, and keeps the search
 * icon and the clear button in step with whether the box has text. Each text change restarts an
 * 800 ms delay. When it ends, an empty box restores the full list; otherwise the list is cleared,
 * the keyword is set, and a background thread scans every item with find(). The thread posts
 * matches and positions back to the handler, which applies them only if no newer search has
 * started, as tracked by mSearchSeq.
 */
package com.obtalin.controller;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obtalin.R;
import com.obtalin.model.FriendInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人搜索控制器,输入停顿后在列表实体中查找关键词并把结果追加到适配器.
 * 该类包含接口{@link AdapterWithSearchHeader AdapterWithSearchHeader<T>},<T>为列表的实体类型.
 */
public class SearchHeaderController {
    private EditText mSearchEt;
    private View mDelAllView;
    private AdapterWithSearchHeader mAdapter;
    private Handler mHandler = new Handler();
    private SearchTextListener listener;
    /**
     * Incremented at the start of each delayed search; a result whose captured number differs
     * belongs to an older keyword and is discarded.
     */
    private int mSearchSeq;

    public SearchHeaderController(final Context context, AdapterWithSearchHeader adapter, View searchView) {
        mAdapter = adapter;
        final View icon = searchView.findViewById(R.id.im_contact_search_tv);
        mDelAllView = searchView.findViewById(R.id.im_contact_del_all);
        mDelAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEt.setText("");
            }
        });
        mSearchEt = (EditText) searchView.findViewById(R.id.im_contact_search_et);

        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delay is restarted only when there is data to filter; with an empty list,
                // typing changes the icons and nothing else, and the listener is not told.
                if (mAdapter.getRealData().size() > 0) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 800);
                }
                if (s.length() > 0) {
                    // With text, the search icon is hidden and the clear button shown; an empty
                    // box, for example after the clear button is tapped, does the reverse.
                    if (icon.getVisibility() == View.VISIBLE) {
                        icon.setVisibility(View.GONE);
                    }
                    if (mDelAllView.getVisibility() != View.VISIBLE) {
                        mDelAllView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (icon.getVisibility() != View.VISIBLE) {
                        icon.setVisibility(View.VISIBLE);
                    }
                    if (mDelAllView.getVisibility() == View.VISIBLE) {
                        mDelAllView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private Runnable mRunnable = new Runnable() {
        public void run() {
            final int seq = ++mSearchSeq;
            if (listener != null) {
                // The listener gets the current keyword, even when it is empty, before the adapter
                // changes.
                listener.preSearchText(mSearchEt.getText().toString());
            }
            if (mSearchEt.length() == 0) {
                mAdapter.setIsSearch(false);
                mAdapter.setKeyWord("");
                mAdapter.setData(mAdapter.getRealData());
            } else {
                // The list is emptied first so only the matches appended later appear; when
                // nothing matches it stays empty.
                mAdapter.setData(null);
                mAdapter.setIsSearch(true);
                final String key = mSearchEt.getText().toString();
                mAdapter.setKeyWord(key);
                // The scan runs on its own thread, and its results go back through mHandler, so
                // adapter changes happen on the thread that created the controller.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<FriendInfo> recentList = mAdapter.getRealData();
                        if (recentList.size() != 0) {
                            int length = recentList.size();
                            final List<FriendInfo> searchData = new ArrayList<FriendInfo>();
                            // The items are kept beside their positions: the live list may change
                            // before the main thread sets them.
                            final List<FriendInfo> scanned = new ArrayList<FriendInfo>();
                            final List<FriendInfo.Position> positions = new ArrayList<FriendInfo.Position>();
                            for (int i = 0; i < length; i++) {
                                FriendInfo item = recentList.get(i);
                                // A null from find() marks a non-match; every scanned item, null
                                // included, gets its position written later, so items that no
                                // longer match lose their old position.
                                FriendInfo.Position pos = item.find(key);
                                scanned.add(item);
                                positions.add(pos);
                                if (pos != null) {
                                    searchData.add(item);
                                }
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: typing "a" then "ab" starts runs 1 and 2; if run
                                    // 1's thread finishes after run 2 began, 1 != 2 and its
                                    // matches are not appended.
                                    if (seq != mSearchSeq) {
                                        return;
                                    }
                                    for (int i = 0; i < scanned.size(); i++) {
                                        scanned.get(i).position = positions.get(i);
                                    }
                                    if (searchData.size() > 0) {
                                        mAdapter.appendData(searchData);
                                    }
                                }
                            });
                        }
                    }
                }).start();

            }
        }
    };

    public void setSearchTextListener(SearchTextListener listener) {
        this.listener = listener;
    }

    /**
     * 支持搜索状态及头项的列表适配器
     */
    public interface AdapterWithSearchHeader<T> {
        public static final int HEADER_CODE = 1;
        public static final int NORMAL_CODE = 0;

        /**
         * 设置数据
         */
        void setData(List<T> data);

        /**
         * 设置头项
         */
        void setHeaderView(View headerView);

        /**
         * 追加数据
         */
        void appendData(List<T> data);

        /**
         * 获取元素
         */
        List<T> getRealData();

        /**
         * 是否处于搜索状态
         */
        void setIsSearch(boolean isSearch);

        /**
         * 设置搜索的关键词
         */
        void setKeyWord(String keyword);
    }

    public interface SearchTextListener {
        void preSearchText(String keyword);
    }

}
