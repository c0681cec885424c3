/*
 * Implements a room search screen: typing toggles the clear button, and the keyboard's search
 * action stores the text as the keyword and loads the first page of matching rooms. Pulling up at
 * the end of the list loads the next page. The adapter's item count decides which page comes next,
 * and each callback decides whether a further page is possible by comparing the page size against
 * DEFAULT_PAGE. The stored keyword is shared by the request and by the adapter, which paints each
 * match in red. Requests carry TAG so they can be cancelled when the screen is destroyed.
 */
package com.obtalin.ktv;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.adapter.AbstractListAdapter;
import com.obtalin.component.NoScrollListView;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshScrollView;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.manager.ActivityManager;
import com.utils.ViewInject;
import com.utils.ViewUtils;

import java.util.List;

public class KtvSearchRoomActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = KtvSearchRoomActivity.class.getSimpleName();

    /**
     * Page size sent with each request; a page returning fewer rows than this is treated as the
     * last one.
     */
    private static final int DEFAULT_PAGE = 20;
    @ViewInject(id = R.id.action_title)
    private TextView mTitle;

    @ViewInject(id = R.id.search_et)
    private EditText mInputEdit;

    @ViewInject(id = R.id.search_results_lv)
    private NoScrollListView mListView;

    @ViewInject(bindClick = true, id = R.id.search_del_all)
    private ImageView search_del_all;

    @ViewInject(id = R.id.search_empty)
    private View mEmptyView;

    @ViewInject(id = R.id.search_loading)
    private View mLoadingView;

    @ViewInject(id = R.id.pull_to_refresh)
    private PullToRefreshScrollView mPullToRefreshScrollView;

    private DataAdapter mDataAdapter;

    /**
     * Set only when a search is submitted, so the request and the red highlight both use the
     * submitted text rather than what is being typed now.
     */
    private String keyword = "";

    @Override
    protected void onActivityCreate(Bundle savedInstanceState)
    {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_ktv_search_room);
        // Fills the @ViewInject fields, so it must run after setContentView and before init, which
        // dereferences them; search_del_all is marked bindClick, and its taps arrive in onClick.
        ViewUtils.bindViewIds(this, BaseActivity.class, null, this);
        init();
    }

    private void init()
    {
        mTitle.setText(R.string.ktv_home_title_search);

        mDataAdapter = new DataAdapter(this);
        mListView.setAdapter(mDataAdapter);

        mInputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Showing the clear button only for non-empty text; emptying the field, by typing
                // or by the clear button, also empties the result list.
                if (charSequence.length() > 0)
                {
                    search_del_all.setVisibility(View.VISIBLE);
                }
                else
                {
                    search_del_all.setVisibility(View.GONE);
                    mDataAdapter.clearAllDatas();
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });

        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                boolean handled = false;
                // Only the search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // The keyword is captured here, and loadData(false) restarts from page 0 with
                    // it.
                    keyword = mInputEdit.getText().toString();
                    loadData(false);
                    hideInputPanel();
                    handled = true;
                }
                return handled;
            }
        });

        // Lets the list keep scrolling while a page is loading.
        mPullToRefreshScrollView.setScrollingWhileRefreshingEnabled(true);
        mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2()
        {
            // Pull-down is left empty; the callback only ever sets DISABLED or PULL_FROM_END, so
            // only the pull from the end is offered after a search.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView)
            {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView)
            {
                loadData(true);
            }
        });
    }

    private void hideInputPanel()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
    }

    /**
     * Fetches a page for the current keyword: a fresh search shows the loading view and uses page
     * 0, while a load-more derives the page from the rows already shown.
     */
    private void loadData(final boolean isLoadMore)
    {
        int pageIndex = 0;
        if (!isLoadMore)
        {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        if (isLoadMore)
        {
            // Rows shown divided by page size, rounded up: 20 rows gives page 1, 40 gives page 2,
            // and 25 rows gives ceil(1.25) = 2.
            pageIndex = (int) Math.ceil(mDataAdapter.getCount() * 1.0f / DEFAULT_PAGE);
        }

        KtvApiManager.getInstance().
                searchRoom(TAG, keyword, pageIndex, DEFAULT_PAGE, new KtvApiManager.OnApiCallBack<List<KtvRoomInfo>>()
                {
                    @Override
                    public void onCallback(boolean isSucc, String msg, List<KtvRoomInfo> data)
                    {
                        // Loading view and refresh state are cleared before the success check, so
                        // a failed request does not leave a spinner showing.
                        mLoadingView.setVisibility(View.GONE);
                        mPullToRefreshScrollView.onRefreshComplete();

                        // On failure the list, the empty view and the pull mode stay as they were.
                        if (isSucc == false)
                        {
                            return;
                        }

                        if (isLoadMore == false)
                        {
                            // A fresh search replaces the whole list instead of appending.
                            mDataAdapter.setDataList(data);

                            // A short first page means no more pages: pull-up is disabled, and the
                            // empty view is shown only when nothing at all matched.
                            if (data.size() < DEFAULT_PAGE)
                            {
                                mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
                                mEmptyView.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
                                mListView.setVisibility(data.size() > 0 ? View.VISIBLE : View.GONE);
                            }
                            else
                            {
                                mEmptyView.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                                // A full first page may have more behind it, so pulling from the
                                // end is enabled.
                                mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            }
                        }
                        else if (data.size() > 0)
                        {
                            // A non-empty load-more page is appended; fewer than 20 rows disables
                            // further loading.
                            mDataAdapter.addDatas(data);
                            if (data.size() < DEFAULT_PAGE)
                            {
                                mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                            else
                            {
                                mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            }
                        }
                        else
                        {
                            // An empty load-more page also ends paging.
                            mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }
                    }
                });
    }

    @Override
    protected void onActivityDestroy()
    {
        // Cancels requests issued under TAG before the activity is torn down.
        KtvApiManager.getInstance().cancelByTag(TAG);
        super.onActivityDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.search_del_all:
                // Clearing the text also fires onTextChanged, which hides this button and empties
                // the list.
                mInputEdit.setText("");
                break;
        }
    }

    /**
     * Renders each room row with its cover image and with the current keyword highlighted in the
     * id, the name and the owner.
     */
    private class DataAdapter extends AbstractListAdapter<KtvRoomInfo>
    {
        /**
         * Uses the same default drawable for a missing URL, a failed load and a load in progress;
         * images are cached in memory and on disk.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .showImageOnLoading(R.drawable.default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        public DataAdapter(Context context)
        {
            super(context);
        }

        @Override
        protected ViewHolder createItemHolder(View convertView, int position)
        {
            Holder holder = new Holder();
            // Fills the Holder's @ViewInject fields from the inflated row view.
            ViewUtils.bindViewIds(holder, convertView, null);
            return holder;
        }

        @Override
        protected void bindData(KtvRoomInfo data, int position, View convertView, ViewGroup parent, ViewHolder holder)
        {
            Holder h = (Holder)holder;
            ImageLoader.getInstance().displayImage(data.getRoomCoverUrl(), h.roomCover, options);
            // Each text gets a string resource prefix, except the name, which gets none; only the
            // value part is searched for the keyword.
            colorfulText(h.roomId, getString(R.string.room_id_pre), String.valueOf(data.getId()));
            colorfulText(h.roomName, "" , data.getName());
            colorfulText(h.roomOwner, getString(R.string.room_owner_pre), data.getRoomOwnerName());

            h.btn_enter.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Starts KtvRoomActivity without passing anything about the tapped room.
                    ActivityManager.startActivity(KtvRoomActivity.class);
                }
            });
        }

        /**
         * Case-insensitive search of realStr for the keyword; the span is shifted by the prefix
         * length. Example: pre "", realStr "Happy Room", keyword "room" gives index 6 and red over
         * 6..10, "Room"; with a 3-character prefix the span becomes 9..13.
         */
        private void colorfulText(TextView tv, String pre, String realStr)
        {
            String lowerStr = realStr.toLowerCase();  //将搜索的值和被搜索的值全部转成小写
            int index = lowerStr.indexOf(keyword.toLowerCase());

            if (index >= 0)
            {
                SpannableStringBuilder text = new SpannableStringBuilder(pre + realStr);
                index += pre.length();
                // The span length comes from the keyword, not from the lowercased text.
                text.setSpan(new ForegroundColorSpan(Color.RED), index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(text);
            }
            else
            {
                // With no match the text is set plain, clearing any span from a recycled row.
                tv.setText(pre + realStr);
            }

        }

        @Override
        public View createItemView(Context context, int position)
        {
            return View.inflate(context, R.layout.item_ktv_search_room_info, null);
        }

        /**
         * Row view references, filled by reflection in createItemHolder.
         */
        private class Holder extends ViewHolder
        {
            @ViewInject(id = R.id.roomCover)
            public ImageView roomCover;

            @ViewInject(id = R.id.roomId)
            public TextView roomId;

            @ViewInject(id = R.id.roomName)
            public TextView roomName;

            @ViewInject(id = R.id.roomOwner)
            public TextView roomOwner;

            @ViewInject(id = R.id.btn_enter)
            public TextView btn_enter;
        }
    }
}
