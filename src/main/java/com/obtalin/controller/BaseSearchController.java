/*
 * Base for search screens: it takes its views from the activity and runs a three-state flow of
 * INIT, SEARCHING and SEARCHED. A search starts from the keyboard's search action or the
 * action_right click. It saves the keywords, resets mPage to 0 and calls the subclass's
 * searchFromServer. Results arrive through the SongDataMgr listener registered under the task
 * name, and changeToSearched either shows the empty view or passes the data to the subclass's
 * addData. A pull-up load reuses the saved keywords. Clearing the text or pressing back returns to
 * INIT, and gc unregisters the listener.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.component.pulltorefresh.IPullToRefresh;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.task.TaskConst;
import com.obtalin.util.TipHelper;

import java.util.List;

public abstract class BaseSearchController extends BaseController implements View.OnClickListener, SongDataMgr.OnLoadDataListener {
    public static final int INIT = 0;
    public static final int SEARCHING = 1;
    public static final int SEARCHED = 2;
    /**
     * SEARCHING means a fresh query is waiting for its first result. SEARCHED means results have
     * arrived, so any later result is handled as a load-more page.
     */
    protected int mState = INIT;

    public static final int DEFAULT_PAGE = 20;
    protected Activity mContext;
    protected IPullToRefresh mPullToRefresh;
    private TextView mTitleTv;
    private TextView mRightTv;
    private View mDelAll;
    private View mLoadView;
    private View mEmptyView;
    private EditText mInputEdit;
    protected ListView mResultLv;
    /**
     * Key under which this controller is registered with SongDataMgr; gc removes the listener by
     * this key.
     */
    protected int mTaskName;
    protected int mPage;
    /**
     * Last submitted query; it is set only by doSearch and reused by pull-up loads.
     */
    protected String mKeyWords;
    protected SongDataMgr mDataMgr;

    /**
     * initViews runs before mContext, mDataMgr and mTaskName are assigned, so an overriding
     * initViews cannot rely on those fields.
     */
    public BaseSearchController(Activity activity, int taskName) {
        initViews(activity);

        mContext = activity;
        mDataMgr = SongDataMgr.getInstance();
        mDataMgr.addOnLoadDataListener(this, taskName);
        mTaskName = taskName;
    }

    protected void initViews(Activity activity) {
        mTitleTv = (TextView) activity.findViewById(R.id.action_title);
        mRightTv = (TextView) activity.findViewById(R.id.action_right);
        mLoadView = activity.findViewById(R.id.search_loading);
        mPullToRefresh = (IPullToRefresh) activity.findViewById(R.id.pull_to_refresh);
        // Only pull-up does anything; pull-down is deliberately empty.
        mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Loading more reuses mKeyWords, not the current input text, and leaves mPage to
                // searchFromServer.
                searchFromServer(mKeyWords);
            }
        });
        mPullToRefresh.setScrollingWhileRefreshingEnabled(true);
        mResultLv = (ListView) activity.findViewById(R.id.search_results_lv);
        mInputEdit = (EditText) activity.findViewById(R.id.search_et);
        mEmptyView = activity.findViewById(R.id.search_empty);
        // 初始化标题栏的控件显示
        mTitleTv.setText(getTitleTextResId());
        mRightTv.setVisibility(View.GONE);
        mDelAll = activity.findViewById(R.id.search_del_all);
        mDelAll.setOnClickListener(this);
        // Only the IME search action is consumed. Other actions return false, so the editor's
        // default handling still applies.
        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    handled = true;
                }
                return handled;
            }
        });
        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every edit goes to textChanged, including the setText("") done by the clear
                // button.
                textChanged(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void textChanged(CharSequence charSequence) {
        // 输入的内容已经删除干净
        if(charSequence != null && charSequence.length() != 0) {
            mDelAll.setVisibility(View.VISIBLE);
        } else {
            // Emptying the field, by typing or with the clear button, also drops the screen back
            // to INIT and hides any shown result.
            mDelAll.setVisibility(View.GONE);
            changeToInit();
        }
    }

    /**
     * Hides only one of the two result views. showResult keeps exactly one of the empty view and
     * the list visible, so hiding whichever is shown is enough.
     */
    public void changeToInit() {
        mState = INIT;
        mLoadView.setVisibility(View.GONE);
        mTitleTv.setText(getTitleTextResId());
        if(mEmptyView.getVisibility() == View.VISIBLE) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mResultLv.setVisibility(View.GONE);
        }
    }
    
    /**
     * A result counts as load-more only if the previous state was already SEARCHED. For example, a
     * first search gives 20 rows; a pull-up then returns an empty list, so loadMore is true, the
     * method returns early and the 20 rows stay instead of the empty view appearing.
     */
    protected void changeToSearched(List<?> data, int task) {
        boolean loadMore = mState == SEARCHED;
        mState = SEARCHED;
        mLoadView.setVisibility(View.GONE);
        mTitleTv.setText(R.string.search_result);
        if(loadMore && isListEmpty(data)) {
            return;
        }
        showResult(data, task);
    }

    private boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    protected abstract void addData(List<?> data, int task);

    private void showResult(List<?> data, int task) {
        if(isListEmpty(data)) {
            mEmptyView.setVisibility(View.VISIBLE);
            mResultLv.setVisibility(View.GONE);
        } else {
            mResultLv.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            addData(data, task);
        }
    }
    
    /**
     * An empty field only shows the subclass's no-result tip and leaves the state unchanged.
     * Otherwise mPage is reset to 0 before the request, so paging restarts for each new query.
     */
    private void doSearch() {
        CharSequence cs = mInputEdit.getText();
        if(cs == null || cs.length() == 0) {
            TipHelper.showShort(getNoResultResId(), Gravity.CENTER);
        } else {
            mKeyWords = cs.toString();
            hideInputPanel();
            mState = SEARCHING;
            mLoadView.setVisibility(View.VISIBLE);
            mPage = 0;
            searchFromServer(cs.toString());
        }
    }

    protected abstract int getNoResultResId();

    protected abstract int getTitleTextResId();

    private void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
    }

    public abstract void searchFromServer(String str);

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.search_del_all:
                mInputEdit.setText("");
                break;
            // Back in the title bar first leaves the results; only a second press from INIT
            // finishes the activity.
            case R.id.actionbar_return:
                if(mState != INIT) {
                    changeToInit();
                } else if(mContext != null) {
                    mContext.finish();
                }
                break;
            case R.id.action_right:
                doSearch();
                break;
        }
    }

    @Override
    public void onLoadDataFinish(List<?> data, int task) {
        // Ends the pull-to-refresh spinner for every result, including the first search, where
        // none was showing.
        mPullToRefresh.onRefreshComplete();
        // The task id is shifted down by SEARCH_USER (4042) before reaching addData. For example,
        // task 4043 arrives as 1.
        changeToSearched(data, task - TaskConst.SEARCH_USER);
    }

    @Override
    public void onError(int code, String msg) {
        // mState is left as it was, so a failed first search stays in SEARCHING until back or
        // clearing the text resets it.
        mPullToRefresh.onRefreshComplete();
        mLoadView.setVisibility(View.GONE);
        TipHelper.showShort(msg, Gravity.CENTER);
    }

    /**
     * Returns true when the press was used to leave the results, so the caller should not go on to
     * close the screen.
     */
    public boolean onBackPressed() {
        if(mState != INIT) {
            changeToInit();
            return true;
        }
        return false;
    }

    public void gc() {
        SongDataMgr.getInstance().removeOnLoadDataListener(mTaskName);
    }
}
