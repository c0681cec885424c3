/*
 * Shows the contact list kept by ContactManager in a RecyclerView, with an alphabet side bar and a
 * search header, and opens a chat or a share dialog when a contact is tapped. newInstance stores
 * the send flag in the argument bundle, onCreate reads it back along with the optional "content"
 * string, and onCreateView builds the list over the manager's own list, registers with EventBus
 * and asks the manager to reload. Reload results arrive as B_UPDATE_FOCUS_LIST, which refreshes
 * the adapter and switches between the empty tips and the list with its side bar. The EventBus
 * registration made in onCreateView is undone in onDestroyView.
 */
package com.obtalin.im.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.FriendsAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.SideBar;
import com.obtalin.controller.SearchHeaderController;
import com.obtalin.dialog.ShareToFriendDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.utils.ContactManager;
import com.obtalin.model.FriendInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.PinyinUtils;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class AttentionFragment extends BaseFragment implements OnItemClickListener {
    private static final String TAG = AttentionFragment.class.getSimpleName();

    private RecyclerView mListView;
    private LinearLayoutManager mLayoutManger;
    private FriendsAdapter mAdapter;
    private SideBar mSideBar;
    private View mEmptyView;

    private ContactManager mManager = ContactManager.getInstance();

    /**
     * True when the fragment is used to pick a recipient for shareContent rather than to browse
     * contacts; both fields are set only in onCreate from the arguments.
     */
    private boolean isForSendMsg = false;
    private String shareContent;

    /**
     * A null args gets a fresh Bundle, so callers may pass only the flag; any "content" string
     * already in args becomes the text to share.
     */
    public static AttentionFragment newInstance(boolean isForSendMsg, Bundle args) {
        AttentionFragment fragment = new AttentionFragment();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean("isForSendMsg", isForSendMsg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isForSendMsg = getArguments().getBoolean("isForSendMsg", false);
            shareContent = getArguments().getString("content");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        mListView = (RecyclerView) view.findViewById(R.id.list);
        mEmptyView = view.findViewById(R.id.tips_layout);

        SideBar sideBar = (SideBar) view.findViewById(R.id.sidebar);
        TextView dialogTv = (TextView) view.findViewById(R.id.dialog);

        sideBar.setTextView(dialogTv);
        mSideBar = sideBar;
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                int section;
                if (s.equals("#")) {
                    // Maps a side bar label to a section index: "#" is the last section
                    // (ALPHABET.length - 1), "*" is section 0, and a letter is its offset from 'A'
                    // plus one, so "C" gives 3.
                    section = PinyinUtils.ALPHABET.length - 1;
                } else if (s.equals("*")) {
                    section = 0;
                } else {
                    section = s.charAt(0) - 'A' + 1;
                }
                int position = mAdapter.getPositionForSection(section);
                // A position of -1 leaves the list where it is.
                if (position != -1) {
                    mListView.scrollToPosition(position);
                }
            }
        });

        TextView infoTv = ((TextView) mEmptyView.findViewById(R.id.tips_info_tv));
        infoTv.setText(R.string.tips_no_friends);
        infoTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_friends_pic), null, null);

        (mEmptyView.findViewById(R.id.tips_action_tv)).setVisibility(View.GONE);

        // The adapter gets this list directly, so notifyDataSetChanged on B_UPDATE_FOCUS_LIST
        // shows whatever the manager has put into it.
        List<FriendInfo> list = mManager.getContactList();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext().getApplicationContext());
        mLayoutManger = layoutManager;
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);
        mListView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider_line_drawable));
        mAdapter = new FriendsAdapter(list);
        mAdapter.setOnItemClickLitener(this);
        mListView.setAdapter(mAdapter);

        SearchHeaderController controller = new SearchHeaderController(getActivity(), mAdapter, view.findViewById(R.id.box_search));
        controller.setSearchTextListener(new SearchHeaderController.SearchTextListener() {

            @Override
            public void preSearchText(String text) {
                // The side bar is hidden while search text is entered and shown again when the
                // text is cleared, so it stays out of the way of the search results.
                if (text.length() == 0) {
                    if (mSideBar.getVisibility() != View.VISIBLE) {
                        mSideBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mSideBar.getVisibility() == View.VISIBLE) {
                        mSideBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Registering before the reload request means any event the reload posts can reach this
        // fragment.
        EventBus.getDefault().register(this);

        mManager.updateAllUser();
        LogUtils.d(TAG, "updateAllUser");

        return view;
    }

    public void scrollToTop() {
        if (mListView != null) {
            mListView.scrollToPosition(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread for ClientEvents posted on the default EventBus, between
     * onCreateView and onDestroyView.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case ClientEvent.B_UPDATE_FOCUS_LIST:
                LogUtils.d("Friends", "B_UPDATE_FOCUS_LIST:");
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                // An empty list shows the tips and hides the side bar; otherwise the tips are
                // hidden and the side bar is shown.
                if (mAdapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mSideBar.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mSideBar.setVisibility(View.VISIBLE);
                    LogUtils.d("Friends", "mEmptyView: GONE");
                }
                break;
            case ClientEvent.B_UPDATE_FRIENDS:
                // Friend changes are handled by asking the manager for a full reload rather than
                // by touching the adapter directly.
                mManager.updateAllUser();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(EventData data) {
        switch (data.type) {
            case ShowEvent.ON_LOGIN_RESULT:
                // The payload is cast to Integer, so ON_LOGIN_RESULT must carry an Integer. Only
                // the value 1 triggers a reload.
                if (((Integer) data.data).intValue() == 1) {
                    mManager.updateAllUser();
                }
            	break;
            // The payload is compared with this class's simple name, so only a refresh aimed at
            // "AttentionFragment" scrolls the list; a payload that is not an equal String does
            // nothing.
            case ShowEvent.B_REFRESH_SUB_FRAGMENT:
                String clazz = this.getClass().getSimpleName();
                if (clazz != null && clazz.equals(data.data)) {
                    scrollToTop();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a ChatInfo addressed to the chosen user with shareContent as its content and hands it
     * to ShareToFriendDialog.
     */
    private void showShareDialog(UserInfo info) {
        ChatInfo msg = new ChatInfo();
        msg.type = 7;
        msg.uid = info.getUid();
        msg.name = info.getNick();
        msg.content = shareContent;

        ShareToFriendDialog dlg = ShareToFriendDialog.newInstance(msg);
        dlg.show();
    }

    @Override
    public void onItemClick(View view, int position) {
        FriendInfo info = mAdapter.getItem(position);
        if (info != null) {
            // The share dialog opens only when the fragment is in send mode and has content to
            // share; in every other case the tap opens a chat with that contact. A null item is
            // ignored.
            if (!isForSendMsg || shareContent == null) {
                IntentHelper.startChatActivity(info.userInfo.getUid(), info.userInfo.getNick());
            } else {
                showShareDialog(info.userInfo);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning false leaves long clicks unconsumed.
        return false;
    }

    /**
     * Listener for a two-item dialog: position 0 opens a chat with the user and position 1 deletes
     * the user through ContactManager by uid. The item must be a UserInfo because it is cast
     * without a check, and other positions do nothing.
     */
    protected AttenDialogFragment.OnItemClickListener mOnItemClickListener
            = new AttenDialogFragment.OnItemClickListener() {

        @Override
        public void onClickItem(ViewGroup parent, View view,
                                int position, Parcelable item) {
            UserInfo uinfo = (UserInfo) item;

            switch (position) {
                case 0:
                    if (mAdapter != null) {
                        IntentHelper.startChatActivity(uinfo.getUid(), uinfo.getNick());
                    }
                    break;
                case 1:
                    if (mAdapter != null) {
                        ContactManager.getInstance().deleteUser(uinfo.getUid());
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
