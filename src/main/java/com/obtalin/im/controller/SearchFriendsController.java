/*
 * Drives the add-friends search screen on top of the base search flow, running user searches 20
 * results at a time. The panel of invite options shows while searching has not started and is
 * hidden once results arrive. Tapping a result opens a chat only for an accepted invite. A follow
 * event from the EventBus marks the matching user in the adapter. The constructor registers with
 * the bus and gc unregisters, so the two calls must be paired.
 */
package com.obtalin.im.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.obtalin.R;
import com.obtalin.activity.SearchPlatformFriendActivity;
import com.obtalin.adapter.SearchUserAdapter;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.controller.BaseSearchController;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.model.InviteInfo;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.task.TaskConst;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 搜索添加好友
 */
public class SearchFriendsController extends BaseSearchController {

    /**
     * Panel holding the invite buttons, visible only in the initial state.
     */
    private View mSearchView;
    private SearchUserAdapter mAdapter;

    public SearchFriendsController(Activity activity) {
        super(activity, TaskConst.SEARCH_USER);
        // Registration starts event delivery to onEventMainThread; gc must run to unregister it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews(Activity activity) {
        super.initViews(activity);
        mSearchView = activity.findViewById(R.id.im_add_fri_layout);

        activity.findViewById(R.id.im_add_fb_friends).setOnClickListener(this);
        activity.findViewById(R.id.im_add_rc_friends).setOnClickListener(this);
        mResultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InviteInfo invite = (InviteInfo) parent.getItemAtPosition(position);
                // Rows whose invite is not accepted ignore taps.
                if (invite.isAccept) {
                    IntentHelper.startChatActivity(invite.uid, invite.nick);
                }
            }
        });
    }

    @Override
    public void changeToInit() {
        super.changeToInit();
        mSearchView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void changeToSearched(List<?> list, int page) {
        super.changeToSearched(list, page);
        mSearchView.setVisibility(View.GONE);
    }

    /**
     * The first batch creates the adapter and sets the page to 1. Later batches for page 0 replace
     * the data and reset to page 1, and any other page increments mPage and appends. Example: a
     * second page of 12 rows makes mPage 2.
     */
    @Override
    protected void addData(List<?> datas, int page) {
        List<InviteInfo> list = (List<InviteInfo>) datas;
        if (mAdapter == null) {
            mAdapter = new SearchUserAdapter(list);
            mAdapter.setKeyWords(mKeyWords);
            mResultLv.setAdapter(mAdapter);
            mPage = 1;
        } else {
            if (page == 0) {
                mAdapter.setKeyWords(mKeyWords);
                mAdapter.setData(list);
                mPage = 1;
            } else {
                mPage++;
                mAdapter.addAll(list);
            }
        }
        // A batch shorter than the 20-row page size means no more results, so pull-to-load is
        // turned off; a full page allows loading from the end.
        if (datas.size() < 20) {
            mPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {
            mPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        }
    }

    @Override
    public void searchFromServer(String keyWords) {
        // Requests page mPage with a page size of 20, which matches the check in addData.
        SongDataMgr.getInstance().searchUser(keyWords, mPage, 20);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()) {
            case R.id.im_add_fb_friends:
                onAddFbFriends();
                break;
            case R.id.im_add_rc_friends:
                onAddRcFriends();
                break;
        }
    }

    public void onAddFbFriends() {
        AppInviteContent.Builder builder = new AppInviteContent.Builder();
        builder.setApplinkUrl("https://fb.me/APP_LINK_ID");
        builder.setPreviewImageUrl("http://images.example/image/ic_launcher.png");
        AppInviteContent content = builder.build();
        AppInviteDialog appInviteDialog = new AppInviteDialog(mContext);
        // Success and cancel are ignored; errors are shown as a long tip with the library's
        // message.
        appInviteDialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<AppInviteDialog.Result>(){
            @Override
            public void onSuccess(AppInviteDialog.Result result) {

            }
            @Override
            public void onCancel() {

            }
            @Override
            public void onError(FacebookException e) {
                String msg = e.getMessage();
                TipHelper.showLong("Facebook Error: " + msg);
            }
        });
        appInviteDialog.show(content);
    }

    public void onAddRcFriends() {
        ActivityManager.startActivity(SearchPlatformFriendActivity.class);
    }

    /**
     * EventBus calls this on the main thread. Only the follow-completed event is handled, and only
     * when mState is 2 and results exist.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case ClientEvent.B_ADD_FOCUS_OVER:
                if (mState == 2 && mAdapter != null) {
                    ContentValues cv = (ContentValues) event.data;
                    boolean focus = cv.getAsBoolean("focus");
                    if (focus) {
                        int uid = cv.getAsInteger("uid");
                        // The list is invalidated and a tip shown only when the adapter reports
                        // that it marked the uid as followed.
                        boolean isFocus = mAdapter.addFocus(uid);
                        if (isFocus) {
                            mAdapter.notifyDataSetInvalidated();
                            TipHelper.showShort(R.string.focus_success, Gravity.CENTER);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.add_focus_person;
    }

    @Override
    protected int getNoResultResId() {
        return R.string.search_friend_no_result;
    }

    /**
     * Runs the base cleanup, then unregisters from the EventBus registration made in the
     * constructor.
     */
    @Override
    public void gc() {
        super.gc();
        EventBus.getDefault().unregister(this);
    }
}
