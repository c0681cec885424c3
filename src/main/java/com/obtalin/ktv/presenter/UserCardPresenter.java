/*
 * The constructor hands the presenter to the view. start binds the cached info at once if there is
 * any, and onUpdated binds later info. stop drops the view, so later updates are ignored.
 * toggleAttention works on the last bound info.
 */
package com.obtalin.ktv.presenter;

import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.mvp.BlackListContract;

/**
 * Loads a room user's info for the user card and follows or unfollows the user.
 */
public class UserCardPresenter implements BlackListContract.Presenter, UserInfoManager.OnUserInfoUpdateListener {
    private final int uid;
    private RoomUserContract.View view;
    private UserInfo user;

    public UserCardPresenter(int uid, RoomUserContract.View view) {
        this.uid = uid;
        this.view = view;
        view.setPresenter(this);
    }

    @Override
    public void start() {
        // The presenter passes itself as the update listener.
        UserInfo cached = UserInfoManager.getInstance().getUserInfo(uid, this);
        if (cached != null) onUpdated(uid, cached, true);
    }

    @Override
    public void onUpdated(int uid, UserInfo info, boolean fromCache) {
        // Updates after stop, or without info, are ignored.
        if (view == null || info == null) return;
        user = info;
        view.bindUserInfo(info);
    }

    /** Follows the user, or unfollows a followed one. */
    public void toggleAttention() {
        // Nothing happens before any info has been bound.
        if (user == null) return;
        if (user.isFan()) {
            SongDataMgr.getInstance().cancelFocus(uid);
        } else {
            SongDataMgr.getInstance().addFocus(uid);
        }
        // The flag flips locally right after the request is made, without waiting for its result,
        // and the card is rebound with it.
        user.setIsFan(!user.isFan());
        if (view != null) view.bindUserInfo(user);
    }

    @Override
    public void stop() {
        view = null;
    }
}
