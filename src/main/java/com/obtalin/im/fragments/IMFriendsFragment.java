/*
 * Shows the friends held by the shared ImManager as an expandable list of groups. The "TYPE_FOR"
 * argument picks the mode: tapping a friend opens a chat (or hands the friend to a parent
 * IMFragment), shares or sends content to them, or toggles a checkbox whose uids getSelectedIds
 * returns. onCreate reads the arguments, and onViewCreated builds the adapter over ImManager's
 * group list and friend map, pre-checks any given uids, wires the search box and registers as an
 * ImManager listener until onDestroyView. ImManager calls refreshList to redraw rows and switch
 * the loading wrapper by its state, while searching swaps in one result group and clearing
 * restores the full data and each group's expansion.
 */
package com.obtalin.im.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.ShareToFriendDialog;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.helper.EmptyStateView;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.model.FriendInfo;
import com.obtalin.im.model.FriendGroup;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.ImManager;
import com.obtalin.im.utils.MessageIds;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.NavigationUtils;
import com.obtalin.family.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * IM contact list.
 * Arguments: "TYPE_FOR" (int) selects the mode; in {@link #TYPE_CHOSEN} mode "DataChosen"
 * (ArrayList&lt;Integer&gt;) holds the uids that start out checked.
 */
public class IMFriendsFragment extends BaseFragment implements ImManager.ImListener {

    /**
     * Created in onViewCreated and null before it, which is why getSelectedIds and refreshList
     * check it.
     */
    private FriendsAdapter adapter;
    private EditText searchEdit;
    private ExpandableListView listView;
    /**
     * Wraps friends_content to switch between the list, an empty message and a failure view whose
     * retry reloads friends.
     */
    private LoadingViewWrapper stateView;

    private ImManager imManager;
    /**
     * Taken from the "content" argument; in share mode a null value makes taps open the chat
     * instead of sharing.
     */
    private String shareContent;
    /**
     * Taken from the "type" argument: 1 takes the confirm-and-send path, any other value opens
     * ShareToFriendDialog.
     */
    private int shareType;
    private boolean inKtvRoom = false;
    /**
     * Stays TYPE_CONTACT when the fragment has no arguments or no "TYPE_FOR" key.
     */
    private int typeFor = TYPE_CONTACT;
    /**
     * Shown only while the search box is empty; afterTextChanged toggles it opposite to
     * clearAllView.
     */
    private View searchHintView;
    private View clearAllView;

    public static final int TYPE_CONTACT = 0;

    public static final int TYPE_SHARE = 1;

    public static final int TYPE_CHOSEN = 2;

    /**
     * Puts the mode into the caller's bundle, or a new one when null, so extra keys such as
     * "content", "type" or "DataChosen" reach onCreate and onViewCreated alongside it.
     */
    public static IMFriendsFragment newInstance(int type, Bundle args) {
        IMFriendsFragment fragment = new IMFriendsFragment();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("TYPE_FOR", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Each key falls back to a default, so a bundle carrying only "TYPE_FOR" still yields
            // a usable contact or chosen mode.
            typeFor = args.getInt("TYPE_FOR", TYPE_CONTACT);
            shareContent = args.getString("content");
            shareType = args.getInt("type", 0);
            inKtvRoom = args.getBoolean("IS_IN_KTV_ROOM",false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_im_friends, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imManager = ImManager.getInstance();
        listView = (ExpandableListView) findViewById(R.id.list);
        // Only chosen mode makes the adapter selectable, and only then does it allocate its
        // selection map, which is why pre-selection below is limited to that mode.
        adapter = new FriendsAdapter(this, typeFor == TYPE_CHOSEN);
        adapter.setData(imManager.getGroups(), imManager.getFriendMap());
        // Marks the uids passed in "DataChosen" before the adapter is attached, so the first bound
        // rows already show their checks; uids not present in any group are still kept and
        // returned by getSelectedIds.
        if (typeFor == TYPE_CHOSEN) {
            Bundle args = getArguments();
            if (args != null) {
                ArrayList<Integer> chosenData = args.getIntegerArrayList("DataChosen");
                if (chosenData != null) {
                    for (Integer id : chosenData) {
                        adapter.selectId(id);
                    }
                }
            }
        }
        // Attached after data and selection are set, so the first layout pass binds real rows.
        listView.setAdapter(adapter);
        initSearchViews();
        // Retry asks ImManager to load friends again; the result comes back through refreshList.
        stateView = new EmptyStateView(getString(R.string.tips_no_friends));
        stateView.init(findViewById(R.id.friends_content), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imManager.loadFriends(true, true);
            }
        });
        // Registered here and removed in onDestroyView; refreshList runs right away because
        // ImManager may already hold loaded data or a failure state.
        imManager.addListener(this);
        refreshList();
    }

    /**
     * Before the view exists this gives an empty list; afterwards it reflects the adapter's
     * current checks.
     */
    public ArrayList<Integer> getSelectedIds() {
        if (adapter != null) {
            return adapter.getSelectedIds();
        }
        return new ArrayList<>();
    }

    private void initSearchViews() {
        searchHintView = findViewById(R.id.im_contact_search_tv);
        clearAllView = findViewById(R.id.im_contact_del_all);
        clearAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Clear all...
                searchEdit.setText("");
            }
        });
        searchEdit = (EditText) findViewById(R.id.im_contact_search_et);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action filters, and only with non-empty text; it still returns
                // true on empty text so the action is consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = searchEdit.getText().toString();
                    if (!TextUtils.isEmpty(key)) {
                        filterContacts(key);
                    }
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing only toggles the hint and clear button; filtering waits for the search
                // action, but an emptied box restores the full list at once.
                if (s.toString().length() > 0) {
                    if (searchHintView.getVisibility() == View.VISIBLE) {
                        searchHintView.setVisibility(View.GONE);
                    }
                    if (clearAllView.getVisibility() != View.VISIBLE) {
                        clearAllView.setVisibility(View.VISIBLE);
                    }
                } else {
                    filterContacts("");
                    if (searchHintView.getVisibility() != View.VISIBLE) {
                        searchHintView.setVisibility(View.VISIBLE);
                    }
                    if (clearAllView.getVisibility() == View.VISIBLE) {
                        clearAllView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void hideKeyboard() {
        KeyboardUtils.hideSoftInput(searchEdit);
    }

    private void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imManager.removeListener(this);
    }

    /**
     * Called by ImManager on changes. State 1 shows the list when groups exist and the empty view
     * otherwise, 2 shows the list, 3 shows the failure view, and any other state leaves the
     * wrapper as it is.
     */
    @Override
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        switch (imManager.getState()) {
            case 1:
                if (imManager.getGroups().size() > 0) {
                    stateView.restore();
                } else {
                    stateView.showEmpty();
                }
                break;
            case 2:
                stateView.restore();
                break;
            case 3:
                stateView.showFail(null);
                break;
            default:
                break;
        }
    }

    /**
     * With an empty key, each group's expanded flag is saved before setData, because the redraw
     * runs getGroupView, which overwrites every group's flag with the list view's current state.
     * That state may still be the single expanded result group. The saved flags are then reapplied
     * by position.
     */
    private void filterContacts(String search) {
        List<FriendGroup> groups = imManager.getGroups();
        SparseArray<List<FriendInfo>> children = imManager.getFriendMap();
        if (TextUtils.isEmpty(search)) {
            boolean[] expanded = new boolean[groups.size()];
            for (int i = 0; i < groups.size(); i++) {
                expanded[i] = groups.get(i).isExpanded();
            }
            adapter.setData(groups, children);
            adapter.notifyDataSetChanged();
            for (int i = 0; i < expanded.length; i++) {
                if (expanded[i]) {
                    listView.expandGroup(i);
                } else {
                    listView.collapseGroup(i);
                }
            }
        } else {
            // Upper-casing the key once here is what containsIgnoreCase expects. For example, key
            // "ab" becomes "AB", which matches nickname "Abc" as "ABC", and key "234" matches uid
            // 12345.
            String s = search.toUpperCase();
            List<FriendGroup> filterGroups = new ArrayList<>();
            // All matches go into one expanded synthetic group whose id, -1000, is the key its
            // friend list is stored under in filterChildren.
            FriendGroup filterGroup = new FriendGroup();
            filterGroup.setExpanded(true);
            filterGroup.setName(getString(R.string.search_result));
            filterGroup.setId(-1000);
            filterGroups.add(filterGroup);
            SparseArray<List<FriendInfo>> filterChildren = new SparseArray<>();
            List<FriendInfo> filterFriends = new ArrayList<>();
            filterChildren.put(-1000, filterFriends);

            // Matches are collected group by group in list order; a friend matches on remark,
            // nickname or uid digits.
            for (int i = 0, size = groups.size(); i < size; i++) {
                List<FriendInfo> friends = children.get(groups.get(i).getId());
                if (friends != null && friends.size() > 0) {
                    FriendInfo friendInfo;
                    for (int j = 0, fsize = friends.size(); j < fsize; j++) {
                        friendInfo = friends.get(j);
                        if (containsIgnoreCase(friendInfo.getRemark(), s)
                                || containsIgnoreCase(friendInfo.getNickname(), s)
                                || containsIgnoreCase(String.valueOf(friendInfo.getUid()), s)) {
                            filterFriends.add(friendInfo);
                        }
                    }
                }
            }
            // The header shows this count.
            filterGroup.setCount(filterFriends.size());
            adapter.setData(filterGroups, filterChildren);
            // Invalidated rather than just changed, since the group structure is replaced; group 0
            // is then expanded so results appear without a tap.
            adapter.notifyDataSetInvalidated();
            listView.expandGroup(0);
            if (filterFriends.size() > 0) {
                // The keyboard is hidden only when something matched, so an empty result leaves it
                // up for another try.
                KeyboardUtils.hideSoftInput(searchEdit);
            }
        }
    }

    /**
     * searchStr must already be upper case, since only str is converted; a null or empty str never
     * matches.
     */
    public boolean containsIgnoreCase(String str, String searchStr) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return str.toUpperCase().contains(searchStr);
    }

    /**
     * Inside an IMFragment the choice is handed to the parent; anywhere else the chat is opened
     * directly.
     */
    private void openContact(FriendInfo friendInfo) {
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof IMFragment) {
            ((IMFragment) parent).dispatchAction(friendInfo.getUid(), friendInfo.getDisplayName());
        } else {
            NavigationUtils.openChat(friendInfo.getUid(), friendInfo.getDisplayName());
        }
    }

    /**
     * Adapts a list of groups plus a map from group id to friends; the fragment swaps both through
     * setData when searching.
     */
    private class FriendsAdapter extends BaseExpandableListAdapter {
        private List<FriendGroup> groups;
        private SparseArray<List<FriendInfo>> children;
        private BaseFragment fragment;
        private boolean selectable;
        /**
         * Maps uid to checked state. Unchecked uids stay in the map with false, so getSelectedIds
         * filters on the value.
         */
        private SparseBooleanArray selectedIds;
        private AlertDialog dialog;

        public FriendsAdapter(BaseFragment fragment, boolean selectable) {
            this.selectable = selectable;
            this.fragment = fragment;
            imManager = ImManager.getInstance();
            if (this.selectable) {
                selectedIds = new SparseBooleanArray();
            }
        }

        /**
         * Keeps the given list and map as passed; callers must notify afterwards for the list view
         * to redraw.
         */
        public void setData(List<FriendGroup> groups, SparseArray<List<FriendInfo>> children) {
            this.groups = groups;
            this.children = children;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupItem(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        /**
         * Looks up the group's friends by its id; a group with no entry in the map counts as 0
         * children.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            FriendGroup group = getGroupItem(groupPosition);
            List<FriendInfo> friends = children.get(group.getId());
            if (friends != null) {
                return friends.size();
            }
            return 0;
        }

        public FriendGroup getGroupItem(int groupPosition) {
            return groups.get(groupPosition);
        }

        /**
         * Returns null when the group has no friend list in the map.
         */
        public FriendInfo getChildItem(int groupPosition, int childPosition) {
            FriendGroup group = getGroupItem(groupPosition);
            List<FriendInfo> friends = children.get(group.getId());
            if (friends != null) {
                return friends.get(childPosition);
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return getGroupItem(groupPosition).getId();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition).getUid();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Writes the list view's expansion state back into the FriendGroup, which filterContacts
         * later reads. The title shows name and child count, e.g. "Family(3)".
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_friends_group, null);
                holder = new GroupHolder();
                holder.textView = (CheckedTextView) convertView.findViewById(R.id.ctv_group);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            FriendGroup group = getGroupItem(groupPosition);
            group.setExpanded(isExpanded);
            holder.textView.setText(String.format(Locale.getDefault(), "%s(%d)", group.getName(), getChildrenCount(groupPosition)));
            holder.textView.setChecked(group.isExpanded());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_friend, null);
                holder = new ChildHolder();
                holder.bindViews(convertView);
                // Visibility is set only when a row is inflated, which holds because selectable
                // never changes for an adapter.
                if (selectable) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            final FriendInfo friend = getChildItem(groupPosition, childPosition);
            holder.avatar.setName(friend.getNickname());
            holder.avatar.setUid(friend.getUid());
            if (friend.getUid() > 0) {
                Glide.with(fragment).load(friend.getAvatar()).into(holder.avatar);
            } else {
                // system secretary account
                Glide.with(fragment).load(R.drawable.secretary_icon).into(holder.avatar);
            }

            if (selectable) {
                final CheckBox checkBox = holder.checkBox;
                final int uid = friend.getUid();
                // The listener is rebound on every bind because rows are recycled. Each tap flips
                // the stored state for this uid, so a check survives scrolling; e.g. an absent uid
                // reads false and becomes true.
                holder.clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean checked = !selectedIds.get(uid, false);
                        selectedIds.put(uid, checked);
                        checkBox.setChecked(checked);
                    }
                });
                // Sets the box from the map so a recycled row does not keep the previous friend's
                // check.
                checkBox.setChecked(selectedIds.get(uid, false));
            } else {
                holder.clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Share mode with content routes by shareType; share mode without content,
                        // and contact mode, open the contact.
                        if (typeFor == TYPE_SHARE && shareContent != null) {
                            if (shareType == 1) {
                                sendToFriend(friend);

                            } else {
                                shareToFriend(friend);
                            }
                        } else {
                            openContact(friend);
                        }
                    }
                });
            }

            // flag bit 1 marks a friend who is in a KTV room
            if (((friend.getFlags() & 1) > 0) && friend.getKtvRoomId() > 0) {
                // The badge shows only when flag bit 1 is set and the room id is positive, and is
                // hidden otherwise so recycled rows don't keep a stale badge.
                holder.ktvLayout.setVisibility(View.VISIBLE);
                final int ktvRoomId = friend.getKtvRoomId();
                final String ktvRoomIdText = holder.ktvLayout.getContext().getString(R.string.enter_ktv_room, ktvRoomId);
                holder.ktvText.setText(ktvRoomIdText);
                holder.ktvLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationUtils.enterKtvRoom(ktvRoomId, (KtvRoomInfo) null);
                    }
                });
            } else {
                holder.ktvLayout.setVisibility(View.GONE);
            }
            holder.nameView.setText(friend.getDisplayName());
            holder.contentView.setText(friend.getSignature());
            return convertView;
        }

        /**
         * Rows are never selectable by the list itself; taps are handled by the clickArea
         * listeners set in getChildView.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Collects uids whose value is true, in the ascending key order that SparseBooleanArray
         * keeps.
         */
        public ArrayList<Integer> getSelectedIds() {
            ArrayList<Integer> selectedIdList = new ArrayList<>();
            int count = selectedIds.size();
            for (int i = 0; i < count; i++) {
                if (selectedIds.valueAt(i)) {
                    selectedIdList.add(selectedIds.keyAt(i));
                }
            }
            return selectedIdList;
        }

        /**
         * Requires the map created only for selectable adapters.
         */
        public void selectId(int uid) {
            selectedIds.put(uid, true);
        }

        /**
         * Uses the nickname as the recipient name and passes shareType as the chat type.
         */
        private void shareToFriend(FriendInfo friend) {
            final ChatInfo chatInfo = new ChatInfo();
            chatInfo.type = shareType;
            chatInfo.uid = friend.getUid();
            chatInfo.name = friend.getNickname();
            chatInfo.content = shareContent;
            ShareToFriendDialog.newInstance(chatInfo).show();
        }

        /**
         * Does nothing without a current activity. Otherwise it builds a type 1 message with a new
         * id and the display name, and asks for confirmation. The dialog is kept in a field so
         * either button can dismiss and clear it; only confirm sends.
         */
        private void sendToFriend(final FriendInfo friend) {
                Activity currentActivity = ActivityLauncher.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    final ChatInfo chatInfo = new ChatInfo();
                    chatInfo.type = 1;
                    chatInfo.uid = friend.getUid();
                    chatInfo.name = friend.getDisplayName();
                    chatInfo.content = shareContent;
                    chatInfo.msgId = MessageIds.newId();
                    dialog = DialogUtils2.showConfirmDialog(currentActivity, currentActivity.getString(R.string.title_tip),
                            currentActivity.getString(R.string.send_to, chatInfo.name),
                            currentActivity.getString(R.string.ok),
                            currentActivity.getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }
                                    ChatMsgHelper.getInstance().sendMsg(chatInfo);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }
                                }
                            });
                }
        }
        
        private class GroupHolder {
            CheckedTextView textView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        private class ChildHolder {
            AvatarView avatar;
            TextView nameView;
            TextView contentView;
            TextView ktvText;
            View clickArea;
            View ktvLayout;
            CheckBox checkBox;

            void bindViews(View convertView) {
                avatar = (AvatarView) convertView.findViewById(R.id.im_contact_item_icon);
                contentView = (TextView) convertView.findViewById(R.id.im_contact_item_content);
                nameView = (TextView) convertView.findViewById(R.id.im_contact_item_name);
                clickArea = convertView.findViewById(R.id.im_contact_item_layout);
                checkBox = (CheckBox) convertView.findViewById(R.id.im_chosen_cb);
                ktvLayout = convertView.findViewById(R.id.im_enter_ktv_layout);
                ktvText = (TextView) convertView.findViewById(R.id.im_enter_ktv_tv);
            }
        }
    }
}
