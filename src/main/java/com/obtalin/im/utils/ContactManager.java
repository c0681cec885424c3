package com.obtalin.im.utils;

import com.obtalin.AppCacheDir;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.FriendInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.task.TaskConst;
import com.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's friends, sorted by name. They are loaded from the server page by page (task
 * GET_FRIEND_LIST), each page kept on disk so the list shows at once on the next start. Changes
 * post ClientEvent.B_UPDATE_FOCUS_LIST. Used on the main thread.
 */
public class ContactManager implements SongDataMgr.OnLoadDataListener {
    private static final int TASK_FRIEND_LIST = TaskConst.GET_FRIEND_LIST;
    private static final int PAGE_QTY = 50;
    private static ContactManager sInstance;
    private final List<FriendInfo> mContacts = new ArrayList<FriendInfo>();
    private boolean mUpdating;

    public static synchronized ContactManager getInstance() {
        if (sInstance == null) sInstance = new ContactManager();
        return sInstance;
    }

    public List<FriendInfo> getContactList() {
        return mContacts;
    }

    public boolean isUpdating() {
        return mUpdating;
    }

    /** Shows the friends kept on disk if none are shown yet, then reloads them from the server. */
    public void updateAllUser() {
        if (mUpdating) return;
        if (mContacts.isEmpty()) {
            for (int page = 0; ; page++) {
                File file = new File(AppCacheDir.getContactPathFromUid(page));
                String json = file.exists() ? FileUtils.read(file) : null;
                if (json == null) break;
                try {
                    JSONArray array = new JSONObject(json).optJSONArray("list");
                    for (int i = 0; array != null && i < array.length(); i++) add(new UserInfo(array.optJSONObject(i)));
                } catch (Exception e) {
                    break;
                }
            }
            changed();
        }
        mUpdating = true;
        SongDataMgr.getInstance().addOnLoadDataListener(this, TASK_FRIEND_LIST);
        SongDataMgr.getInstance().loadFriendList(0, PAGE_QTY);
    }

    /** Keeps a page of the friend list (the server's reply) on disk. */
    public void cacheContacts(String json, int page) {
        FileUtils.write(new File(AppCacheDir.getContactPathFromUid(page)), json);
    }

    @Override
    public void onLoadDataFinish(List<?> result, int taskName) {
        int page = taskName - TASK_FRIEND_LIST;
        if (page == 0 && result != null) mContacts.clear();
        int count = result == null ? 0 : result.size();
        for (int i = 0; i < count; i++) add((UserInfo) result.get(i));
        if (count >= PAGE_QTY) {
            SongDataMgr.getInstance().loadFriendList(page + 1, PAGE_QTY);
        } else {
            mUpdating = false;
            // pages kept from a longer list are gone now
            for (int p = page + 1; new File(AppCacheDir.getContactPathFromUid(p)).delete(); p++) ;
        }
        changed();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        mUpdating = false;
        changed();
    }

    /** A new friend: added once their info is known. */
    public void addUser(int uid) {
        UserInfo info = UserInfoManager.getInstance().getUserInfo(uid, new UserInfoManager.OnUserInfoUpdateListener() {
            @Override
            public void onUpdated(int uid, UserInfo user, boolean fromCache) {
                if (user != null) {
                    add(user);
                    changed();
                }
            }
        });
        if (info != null) {
            add(info);
            changed();
        }
    }

    /** Unfollowed: the follow ends on the server, and the user leaves the friends. */
    public void deleteUser(int uid) {
        SongDataMgr.getInstance().cancelFocus(uid);
        for (Iterator<FriendInfo> it = mContacts.iterator(); it.hasNext(); ) {
            if (it.next().userInfo.getUid() == uid) it.remove();
        }
        changed();
    }

    private void add(UserInfo user) {
        for (FriendInfo f : mContacts) {
            if (f.userInfo.getUid() == user.getUid()) return;
        }
        mContacts.add(new FriendInfo(user));
    }

    private void changed() {
        Collections.sort(mContacts);
        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UPDATE_FOCUS_LIST, null));
    }
}
