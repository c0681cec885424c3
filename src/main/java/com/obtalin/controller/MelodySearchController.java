/*
 * Runs a melody search screen as a small state machine held in mState: a history list, a
 * suggestion list filled by SongDataMgr, a running search and a finished search shown in a
 * pull-to-refresh RecyclerView. Edits go through doTextChanged, which returns to history on empty
 * text or switches to suggestions and schedules lenovo 800 ms after the last keystroke. The IME
 * search key, the search button and list item clicks all end in search, which records history,
 * swaps the visible view and starts doSearch. gc must run when the screen ends, since it
 * unregisters the listeners and drops the pending request.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.LenovoAdapter;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.MelodySearchMoreView;
import com.obtalin.component.ultraptr.mvc.MVCHelper;
import com.obtalin.component.ultraptr.mvc.RefreshView;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.SongInfo;
import com.obtalin.model.datasource.SongSearchSource;
import com.obtalin.task.TaskConst;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.util.DwnToViewHelper;
import com.obtalin.util.HistoryRecorder;
import com.obtalin.util.TipHelper;
import com.utils.LogUtils;

import java.util.List;

public class MelodySearchController extends BaseController implements SongDataMgr.OnLoadDataListener, View.OnClickListener, RefreshView.OnRefreshCompleteListener {
    final private static String TAG = MelodySearchController.class.getSimpleName();
    /**
     * Values for mState. changeToLenovo and changeToHis read the previous value to decide which
     * views to undo, so mState must only be assigned after that cleanup.
     */
    private static final int SHOW_HISTORY = 0;
    private static final int LENOVO_WORD = 1;
    private static final int SEARCHING = 2;
    private static final int SEARCHED = 3;
    private static final int UNKNOWN = -1;

    /**
     * Result count passed to melodySearch on each suggestion request made by lenovo.
     */
    private static final int DEFAULT_PAGE_NUM = 15;
    private static final int DEFAULT_LENOVO_PAGE_NUM = 15;
    private int mPage;
    private Context mContext;
    private SongDataMgr mDataMgr;
    /**
     * 当前:搜索框,搜索列表,历史列表的状态
     */
    private int mState = UNKNOWN;
    /**
     * Used only to delay mRunnable. gc sets it to null, so nothing may be posted after gc.
     */
    private Handler mHandler = new Handler();

    private TabSongListAdapter mSongAdapter;
    private HistoryRecorder mRecorder;
    private String mSearchWord;
    private EditText mSearchEt;
    private View mDelAll;
    private ListView mListView;
    private RecyclerView mRlView;
    private ArrayAdapter mHisAdapter;
    private LenovoAdapter mLenAdapter;
    private RefreshView mRefreshView;
    private MVCHelper listViewHelper;
    private View mFooterView;
    private View mHeaderView;
    private View mEmptyView;
    private View mLoadingView;
    /**
     * Each non-empty edit removes this runnable before posting it again. For the keystrokes "a",
     * "ab", "abc" typed within 800 ms, only one lenovo call runs, after the last one.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            lenovo();
        }
    };
    //数据加载完毕
    private boolean mIsLoadOver;
    private SongSearchSource mSource;
    private DwnToViewHelper mDownHelper;

    /**
     * Registers for both task events before the views exist, then opens the keyboard. initViews
     * must run before register because it creates mDownHelper.
     */
    public MelodySearchController(Activity activity) {
        mDataMgr = SongDataMgr.getInstance();
        // Both events come back through onLoadDataFinish/onError. Only MELODY_LENOVO fills the
        // suggestion list, and only while in LENOVO_WORD.
        mDataMgr.addOnLoadDataListener(this, TaskConst.MELODY_SEARCH);
        mDataMgr.addOnLoadDataListener(this, TaskConst.MELODY_LENOVO);
        mContext = activity;
        initViews(activity);
        showInputPanel();
        mDownHelper.register();
    }

    /**
     * Order matters here: mDownHelper is created before newSongAdapter, which hands it the
     * adapter. The header, footer and history adapter must exist before changeToHis, which
     * attaches them.
     */
    private void initViews(Activity activity) {
        mRecorder = HistoryRecorder.getInstance();
        mSearchEt = (EditText) activity.findViewById(R.id.search_content_et);
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search key. Any other action returns false and keeps
                // the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText());
                    return true;
                }
                return false;
            }
        });
        mSearchEt.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // fromBack is false, so while a search for the same word is running or shown, an
                // unchanged text keeps the results on screen.
                doTextChanged(s, false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mDelAll = activity.findViewById(R.id.search_del_all);
        mDelAll.setOnClickListener(this);
        mRefreshView = (RefreshView) activity.findViewById(R.id.refresh_view);
        RecyclerView rvView = (RecyclerView) activity.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AppApplication.getContext());
        //添加分割线
        rvView.addItemDecoration(new DividerItemDecoration(activity, R.drawable.divider_line_drawable2));
        //设置布局管理器
        rvView.setLayoutManager(linearLayoutManager);
        mRlView = rvView;
        mListView = (ListView) activity.findViewById(R.id.melody_search_lv);
        // MVCHelper ties the RefreshView to the data source and song adapter. The wrapper's
        // showEmpty shows a no-result message and image in place of the empty view and hides the
        // retry button.
        listViewHelper = new MVCHelper<>(mRefreshView, new LoadingViewWrapper() {
            @Override
            public boolean showEmpty(TextView tv, Button refreshBtn) {
                tv.setText(R.string.search_no_result);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.tip_no_msg_pic), null, null);
                refreshBtn.setVisibility(View.GONE);
                return true;
            }
        }, new MelodySearchMoreView());
        mDownHelper = new DwnToViewHelper(mRlView, false);
        newSongAdapter();

        // The source is set on the helper before the adapter. doSearch later changes only its
        // word.
        mSource = new SongSearchSource("http://api.singapp.example/?param=", "melody._search", false);
        listViewHelper.setDataSource(mSource);
        listViewHelper.setAdapter(mSongAdapter);
        // 初始化 adapter 放在 setDataSource 下面
        mEmptyView = activity.findViewById(R.id.search_id_empty);
        mLoadingView = activity.findViewById(R.id.search_loading);
        activity.findViewById(R.id.search_go_btn).setOnClickListener(this);

        ArrayAdapter adapter = new ArrayAdapter<String>(activity, R.layout.search_list_simple_item, R.id.search_item_text, mRecorder.getRecords());
        LogUtils.d(TAG, "mRecorder.getRecords():" + mRecorder.getRecords().size());
        mHeaderView = activity.getLayoutInflater().inflate(R.layout.search_listview_header, null);
        mFooterView = activity.getLayoutInflater().inflate(R.layout.clear_history_layout, null);
        mFooterView.findViewById(R.id.id_clear_history).setOnClickListener(this);
        mHisAdapter = adapter;
        // mState is still UNKNOWN here, so changeToHis runs in full. The next call moves to the
        // suggestion view if the box already holds text.
        changeToHis();
        doTextChanged(mSearchEt.getText(), false);
        // OnItemClick
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String key = null;
                // SHOW_HISTORY has no break and falls into LENOVO_WORD. In history the key is the
                // row's string, so the SongInfo lookup is skipped. With suggestions the key is the
                // SongInfo name, and any other row type ends the click without a search.
                switch (mState) {
                    case SHOW_HISTORY:
                        key = (String) parent.getItemAtPosition(position);
                    case LENOVO_WORD:
                        Object item;
                        if (key == null) {
                            item = parent.getItemAtPosition(position);
                            if (item instanceof SongInfo) {
                                SongInfo songInfo = (SongInfo) item;
                                key = songInfo.name;
                            } else {
                                break;
                            }
                        }
                        // 搜索,准备展示搜索页面,并提交历史记录
                        search(key);
                        mSearchEt.setText(key);
                        mSearchEt.setSelection(key.length());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Example: mState SEARCHED with mSearchWord "rain", and the user types "rains". The text
     * differs, so lenovo is rescheduled and the view becomes the suggestion list. A null or empty
     * text always returns to history. fromBack true, from onHandleBack, skips the same-word check.
     */
    private void doTextChanged(CharSequence s, boolean fromBack) {
        if (s == null || (s != null && s.length() == 0)) {
            mDelAll.setVisibility(View.GONE);
            changeToHis();
        } else {
            mDelAll.setVisibility(View.VISIBLE);
            if ((mState == SEARCHING || mState == SEARCHED) && !fromBack && s.toString().equals(mSearchWord)) {
                return;
            }
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 800);
            changeToLenovo();
        }
    }

    /**
     * Does nothing while already in LENOVO_WORD, so repeated edits only reschedule the request.
     * Otherwise the switch undoes what the previous state showed. The suggestion adapter is reused
     * or created and always emptied, so old suggestions never appear before the new response.
     */
    private void changeToLenovo() {
        if (mState == LENOVO_WORD) {
            return;
        }
        mListView.setVisibility(View.VISIBLE);
        mRefreshView.setVisibility(View.GONE);
        switch (mState) {
            case SHOW_HISTORY:
                if (mHisAdapter.getCount() > 0) {
                    mListView.removeHeaderView(mHeaderView);
                    mListView.removeFooterView(mFooterView);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }
                break;
            case SEARCHING:
                mLoadingView.setVisibility(View.GONE);
                break;
            case SEARCHED:
                if (mEmptyView.getVisibility() == View.VISIBLE) {
                    mEmptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    // A search that produced rows has its song adapter emptied. A search that
                    // showed the empty view only needs that view hidden.
                    mSongAdapter.init(null);
                }
                break;
            default:
                break;
        }
        if (mLenAdapter == null) {
            mLenAdapter = new LenovoAdapter();
        } else {
            mLenAdapter.clear();
        }
        mListView.setAdapter(mLenAdapter);
        mState = LENOVO_WORD;
    }

    /**
     * Undoes the previous state's views and empties the song adapter and, where needed, the
     * suggestion adapter. The state becomes SHOW_HISTORY before the list is filled.
     */
    private void changeToHis() {
        if (mState == SHOW_HISTORY) {
            return;
        }
        mRefreshView.setVisibility(View.GONE);
        if (mSongAdapter != null) {
            mSongAdapter.clear();
        }
        switch (mState) {
            case LENOVO_WORD:
                if (mLenAdapter != null) {
                    mLenAdapter.clear();
                }
                break;
            case SEARCHING:
                mListView.setVisibility(View.VISIBLE);
                mRefreshView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);
                break;
            case SEARCHED:
                mListView.setVisibility(View.VISIBLE);
                mRefreshView.setVisibility(View.GONE);
                if (mEmptyView.getVisibility() == View.VISIBLE) {
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mSongAdapter.init(null);
                }
                if (mLenAdapter != null) {
                    mLenAdapter.clear();
                }
                break;
            default:
                break;
        }
        mState = SHOW_HISTORY;
        // With no history, the list is hidden entirely and no header or footer is added.
        if (mHisAdapter.getCount() == 0) {
            mListView.setVisibility(View.GONE);
        } else {
            // The adapter is detached before the header and footer are added and then set again.
            // Older Android versions accept header and footer views only while no adapter is
            // attached.
            mListView.setAdapter(null);
            mListView.addHeaderView(mHeaderView);
            mListView.addFooterView(mFooterView);
            mListView.setAdapter(mHisAdapter);
        }
    }

    /**
     * description: 同步执行:设置搜索词,触发刷新并提交历史记录<br>
     */
    synchronized public boolean doSearch(String words) {
        // The word is set on the source before onRefresh, so the refresh loads that word. History
        // recorded in search is committed right after. The method always returns true.
        mSource.setWord(words);
        mRefreshView.onRefresh();
        HistoryRecorder.getInstance().commit();
        return true;
    }

    /**
     * description: 联想词表<br>
     */
    public void lenovo() {
        // Reads the box when the delayed runnable fires, not when the edit happened, so it uses
        // the text as it stands after the 800 ms delay. An empty box only clears the old
        // suggestions and sends no request.
        CharSequence key = mSearchEt.getText();
        if (mLenAdapter != null) {
            mLenAdapter.clear();
        }
        if (key == null || key.length() == 0) {
            return;
        }
        mDataMgr.melodySearch(key.toString(), DEFAULT_PAGE_NUM, 0, false);
    }

    /**
     * description: 点击搜索按钮触发的事件<br>
     */
    public void search(CharSequence text) {
        LogUtils.d(TAG, "words:" + text);
        // Repeated searches for the same word are ignored only while one is running. The same word
        // in SEARCHED searches again. Empty text shows a tip and leaves the state unchanged.
        if (mState == SEARCHING && text != null && text.toString().equals(mSearchWord)) {
            return;
        }
        if (text == null || text.length() == 0) {
            TipHelper.showShort(R.string.input_empty, Gravity.CENTER);
            return;
        }
        mSearchWord = text.toString();
        // The previous state is kept so that the history header and footer are removed only when
        // leaving the history view.
        final int state = mState;
        mState = SEARCHING;
        LogUtils.d(TAG, "SEARCHING");

        // The word is recorded before doSearch, which commits the history.
        mRecorder.record(text.toString());
        reset();
        if (mSongAdapter == null) {
            newSongAdapter();
        } else {
            mSongAdapter.init(null);
        }
        // Results go to the refresh view, so the plain list is hidden while searching and
        // afterwards.
        mListView.setVisibility(View.GONE);
        mRefreshView.setVisibility(View.VISIBLE);
        if (state == SHOW_HISTORY) {
            mListView.removeFooterView(mFooterView);
            mListView.removeHeaderView(mHeaderView);
        }

        doSearch(text.toString());
        hideInputPanel();
    }

    private void newSongAdapter() {
        mSongAdapter = new TabSongListAdapter(mContext, false);
        mDownHelper.setAdapter(mSongAdapter);
    }

    /**
     * Returns true, consuming back, only while the loading view is shown. It then re-runs
     * doTextChanged with fromBack true, which moves a non-empty box to suggestions even if it
     * holds the searched word.
     */
    public boolean onHandleBack() {
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.setVisibility(View.GONE);
            doTextChanged(mSearchEt.getText(), true);
            return true;
        }
        return false;
    }

    /**
     * Starts paging again from page 0 and clears the load-over flag before each new search.
     */
    public void reset() {
        mPage = 0;
        mIsLoadOver = false;
    }

    private void showInputPanel() {
        mSearchEt.requestFocus();
        mSearchEt.setCursorVisible(true);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchEt, InputMethodManager.SHOW_FORCED);
    }

    private void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
    }

    @Override
    public void onLoadDataFinish(List<?> data, int event) {
        mLoadingView.setVisibility(View.GONE);
        if (event == TaskConst.MELODY_LENOVO && mState == LENOVO_WORD) {
            List<SongInfo> list = (List<SongInfo>) data;
            mLenAdapter.setData(list);
            LogUtils.d(TAG, "mLenAdapter onLoadDataFinish:%d,%d", event, mState);
        }
    }

    @Override
    public void onError(int event, String msg) {
        mLoadingView.setVisibility(View.GONE);
        if (mState == SEARCHING) {
            changeToLenovo();
            TipHelper.showShort(R.string.exception_tip);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点击搜索按钮
            case R.id.search_go_btn:
                search(mSearchEt.getText());
                break;
            case R.id.search_del_all:
                // Clearing the text fires doTextChanged, which switches to history.
                mSearchEt.setText("");
                break;
            // The history view's header, footer and list are hidden directly. mState stays
            // SHOW_HISTORY.
            case R.id.id_clear_history:
                mRecorder.clearHistory();
                if (mHisAdapter != null) {
                    mHisAdapter.notifyDataSetChanged();
                }
                mListView.removeHeaderView(mHeaderView);
                mListView.removeFooterView(mFooterView);
                mListView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onRefreshComplete() {
        if (mState == SEARCHING) {
            mState = SEARCHED;
        }
    }

    /**
     * Unregisters both task events and releases the adapters. The runnable is removed before
     * mHandler is nulled. Afterwards mDataMgr and mHandler are null, so the controller must not
     * receive edits or searches again.
     */
    public void gc() {
        mDataMgr.removeOnLoadDataListener(TaskConst.MELODY_SEARCH);
        mDataMgr.removeOnLoadDataListener(TaskConst.MELODY_LENOVO);
        mDataMgr.clearSearchCache();
        if (mSongAdapter != null) {
            mSongAdapter.onDestroy();
        }
        if (mLenAdapter != null) {
            mLenAdapter.clear();
        }
        if (mHisAdapter != null) {
            mHisAdapter.clear();
        }
        mDataMgr = null;
        mHandler.removeCallbacks(mRunnable);
        mDownHelper.unregister();
        mHandler = null;
    }
}
