package com.obtalin.ktv;

import android.util.SparseArray;

import com.obtalin.event.ShowEvent;
import com.obtalin.ktv.beans.SimpleUserInfo;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

/**
 * Names and avatars of KTV room users. An unknown user is fetched (user._getUsersInfo) and
 * bus event 2121 says when it has arrived.
 */
public class KtvUserCache {
    private static KtvUserCache instance;
    private final SparseArray<SimpleUserInfo> users = new SparseArray<SimpleUserInfo>();

    public static synchronized KtvUserCache getInstance() {
        if (instance == null) instance = new KtvUserCache();
        return instance;
    }

    /** The cached user, or null while it is being fetched. */
    public SimpleUserInfo getUser(final int uid) {
        SimpleUserInfo user = users.get(uid);
        if (user == null) {
            KtvApiManager.getInstance().getSimpleUserInfoByIds("KtvUserCache", Collections.singletonList(uid),
                    new KtvApiManager.OnApiCallBack<List<SimpleUserInfo>>() {
                        @Override
                        public void onCallback(boolean succ, String msg, List<SimpleUserInfo> list) {
                            if (!succ || list == null) return;
                            for (SimpleUserInfo info : list) users.put(info.uid, info);
                            EventBus.getDefault().post(new ShowEvent(2121, uid));
                        }
                    });
        }
        return user;
    }
}
