/*
 * Keeps one in-memory copy of the friend groups, filled from the server reply in
 * onHttpTaskResponse and then edited locally by the add, remove, rename and move methods, each of
 * which calls notifyChanged. groups and friendMap are kept in step: a group in groups has its
 * friend list in friendMap under its id, and its count is set to that list's size. The first
 * listener added while nothing is loaded starts the load, and loadFriends refuses a second request
 * while one is out.
 */
package com.obtalin.im.utils;

import android.util.SparseArray;

import com.obtalin.im.model.FriendGroup;
import com.obtalin.im.model.FriendInfo;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's friend groups and the friends in each (cmd friend.getGroupList). Listeners hear of
 * every change on the main thread. State: 0 not loaded, 1 loaded, 2 loading, 3 load failed.
 */
public class ImManager implements HttpJsonTask.HttpResponseHandler {
    public interface ImListener {
        void refreshList();
    }

    private static ImManager instance;
    private final List<FriendGroup> groups = new ArrayList<FriendGroup>();
    private final SparseArray<List<FriendInfo>> friendMap = new SparseArray<List<FriendInfo>>();
    private final List<ImListener> listeners = new ArrayList<ImListener>();
    private int state;

    public static synchronized ImManager getInstance() {
        if (instance == null) instance = new ImManager();
        return instance;
    }

    public List<FriendGroup> getGroups() { return groups; }
    public SparseArray<List<FriendInfo>> getFriendMap() { return friendMap; }
    public int getState() { return state; }

    public void addListener(ImListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        // Only a listener added in state 0 starts a load; in states 1, 2 or 3 none is started
        // here.
        if (state == 0) loadFriends(false, true);
    }

    public void removeListener(ImListener listener) {
        listeners.remove(listener);
    }

    /** Loads the groups unless they are loading, or loaded and force is false. */
    public void loadFriends(boolean force, boolean notify) {
        // With force true, a loaded list is fetched again; after a failed load (state 3) any call
        // retries.
        if (state == 2 || (state == 1 && !force)) return;
        state = 2;
        // Listeners see state 2 here, so they can show that loading is under way.
        if (notify) notifyChanged();
        HttpJsonTask task = new HttpJsonTask(4641, new URLParam("friend.getGroupList").outputBase64Encode(true, true));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        JSONArray list = null;
        if (data != null && data.optInt("code", -1) == 0) {
            JSONObject body = data.optJSONObject("data");
            // The group array is taken from data.list when data is an object, or else from data
            // itself as an array; a code other than 0, or no array, leaves list null.
            list = body != null ? body.optJSONArray("list") : data.optJSONArray("data");
        }
        if (list == null) {
            // On failure the groups from the last good load are left as they were.
            state = 3;
        } else {
            groups.clear();
            friendMap.clear();
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.optJSONObject(i);
                FriendGroup group = FriendGroup.fromJson(json);
                // An entry that FriendGroup.fromJson rejects is skipped together with its friends.
                if (group == null) continue;
                List<FriendInfo> friends = new ArrayList<FriendInfo>();
                JSONArray array = json.optJSONArray("friends");
                for (int j = 0; array != null && j < array.length(); j++) friends.add(FriendInfo.fromJson(array.optJSONObject(j)));
                // The count comes from the friends actually listed, not from any count in the
                // reply.
                group.setCount(friends.size());
                groups.add(group);
                friendMap.put(group.getId(), friends);
            }
            state = 1;
        }
        notifyChanged();
    }

    public void addGroup(FriendGroup group) {
        groups.add(group);
        friendMap.put(group.getId(), new ArrayList<FriendInfo>());
        notifyChanged();
    }

    /** The friends of a removed group go to the default group 0. */
    public void removeGroup(int groupId) {
        FriendGroup group = findGroup(groupId);
        if (group == null) return;
        groups.remove(group);
        List<FriendInfo> friends = friendMap.get(groupId);
        friendMap.remove(groupId);
        // Friends move only when group 0 exists. For example, removing group 5 with 3 friends
        // while group 0 holds 2 leaves group 0 with 5 friends and a count of 5; otherwise the
        // friends are dropped along with the group.
        if (friends != null && findGroup(0) != null) {
            friendMap.get(0).addAll(friends);
            findGroup(0).setCount(friendMap.get(0).size());
        }
        notifyChanged();
    }

    public void renameGroup(int groupId, String name) {
        FriendGroup group = findGroup(groupId);
        if (group != null) {
            group.setName(name);
            notifyChanged();
        }
    }

    public void moveFriendToGroup(int uid, int fromGroupId, int toGroupId) {
        List<FriendInfo> from = friendMap.get(fromGroupId);
        List<FriendInfo> to = friendMap.get(toGroupId);
        if (from == null || to == null) return;
        // Only the first friend with this uid is moved, and both groups' counts are refreshed;
        // when the uid is not found, listeners are still notified.
        for (int i = 0; i < from.size(); i++) {
            if (from.get(i).getUid() == uid) {
                to.add(from.remove(i));
                findGroup(fromGroupId).setCount(from.size());
                findGroup(toGroupId).setCount(to.size());
                break;
            }
        }
        notifyChanged();
    }

    private FriendGroup findGroup(int groupId) {
        for (FriendGroup group : groups) {
            if (group.getId() == groupId) return group;
        }
        return null;
    }

    private void notifyChanged() {
        // A copy is iterated, so a listener may add or remove listeners inside refreshList without
        // breaking the loop.
        for (ImListener listener : new ArrayList<ImListener>(listeners)) listener.refreshList();
    }
}
