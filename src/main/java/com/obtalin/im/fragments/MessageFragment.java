/*
 * Lists chat history records in a RecyclerView, and on a tap either opens a chat or shows a share
 * dialog; a long press offers deletion. onCreate asks ChatRecordHelper to load records and reads
 * the send flag and "content" from the arguments. onCreateView takes the record list from
 * ChatMsgHelper, which in send mode is a filtered copy without negative uids, and hands it to
 * ChatListAdapter. EventBus events then refresh the adapter and toggle the empty tips through
 * checkDataEmpty. onPause saves records, and onDestroyView removes the EventBus registration made
 * in onCreateView.
 */
package com.obtalin.im.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.dialog.ShareToFriendDialog;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.fragments.ListDialogFragment;
import com.obtalin.fragments.ShareContactFragment;
import com.obtalin.im.adapter.ChatListAdapter;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.model.RecordListInfo;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.ChatRecordHelper;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.IntentHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageFragment extends Fragment implements OnItemClickListener {
    private static final String TAG = MessageFragment.class.getSimpleName();
    private RecyclerView mChatListView;
    private ChatListAdapter mChatListAdapter;

    private ListDialogFragment mDialogFragment;

    private View mEmptyView;

    private boolean isForSendMsg = false;
    private String shareContent;

    /**
     * A null args gets a fresh Bundle; a "content" string already in args becomes the text to
     * share.
     */
    public static MessageFragment newInstance(boolean isForSendMsg, Bundle args) {
        MessageFragment fragment = new MessageFragment();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean("isForSendMsg", isForSendMsg);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        mEmptyView = view.findViewById(R.id.tips_layout);

        TextView infoTv = ((TextView) mEmptyView.findViewById(R.id.tips_info_tv));
        infoTv.setText(R.string.tips_no_msg);
        infoTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_msg_pic), null, null);

        TextView tv = (TextView) mEmptyView.findViewById(R.id.tips_action_tv);
        tv.setVisibility(View.GONE);

        mChatListView = (RecyclerView) view.findViewById(R.id.list);

        List<RecordListInfo> list = ChatMsgHelper.getInstance().getHisRecordList();
        if (isForSendMsg) {
            // The filter works on a copy so the helper's list is not changed; in send mode the
            // adapter therefore holds this copy, and later changes to the helper's list do not
            // appear in it.
            list = new ArrayList<>(list);
            Iterator<RecordListInfo> iterator = list.iterator();
            while (iterator.hasNext()) {
                RecordListInfo info = iterator.next();
                // Records with a negative uid are dropped in send mode, so only records with a uid
                // of zero or more can be chosen as share targets.
                if (info.uid < 0) {
                    iterator.remove();
                }
            }
        }

        if (list.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);

            Fragment parent = getParentFragment();
            // When send mode leaves nothing to pick, a ShareContactFragment parent is told to
            // switch via setToAttenrion; any other parent is left alone.
            if (isForSendMsg) {
                if (parent != null && parent instanceof ShareContactFragment) {
                    ((ShareContactFragment) parent).setToAttenrion();
                }
            }
        } else {
            mEmptyView.setVisibility(View.GONE);
        }

        mChatListAdapter = new ChatListAdapter(list);
        mChatListAdapter.setOnItemClickLitener(this);

        EventBus.getDefault().register(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mChatListView.setLayoutManager(layoutManager);
        mChatListView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider_line_drawable));

        mChatListView.setAdapter(mChatListAdapter);

        return view;
    }

    /**
     * Builds a ChatInfo for the record's uid and name with shareContent as its content and passes
     * it to ShareToFriendDialog.
     */
    private void showShareDialog(int position) {
        RecordListInfo info = mChatListAdapter.getItem(position);
        ChatInfo msg = new ChatInfo();
        msg.uid = info.uid;
        msg.name = info.name;
        msg.content = shareContent;

        ShareToFriendDialog dlg = ShareToFriendDialog.newInstance(msg);
        dlg.show();
    }

    @Override
    public void onItemClick(View view, int position) {
        if (isForSendMsg && shareContent != null) {
            showShareDialog(position);
        } else {
            RecordListInfo info = mChatListAdapter.getItem(position);
            // The chat is opened by uid alone, with a null name.
            IntentHelper.startChatActivity(info.uid, null);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // The delete dialog is created on the first long press and reused afterwards, with
        // setPosition updating which row it acts on. Its listener reads the row from its data
        // argument and removes that record's list by uid. The dialog is added through the child
        // fragment manager with commitAllowingStateLoss, so the commit does not throw if the state
        // has already been saved. The long click is consumed even in send mode, where no dialog is
        // shown.
        if (!isForSendMsg) {
            if (mDialogFragment == null) {
                mDialogFragment = ListDialogFragment.newFragment(
                        new String[] {getResources().getString(R.string.delete)},
                        position, new ListDialogFragment.OnListItemListener() {

                            @Override
                            public void onClick(View v, int position, int data) {
                                RecordListInfo info = mChatListAdapter.getItem(data);
                                ChatMsgHelper.getInstance().removeRecordList(info.uid);
                            }
                        });
            } else {
                mDialogFragment.setPosition(position);
            }
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(mDialogFragment, "ListDialogFragment");
            transaction.commitAllowingStateLoss();
        }
        return true;
    }

    public void scrollToTop() {
        if (mChatListView != null) {
            mChatListView.scrollToPosition(0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatRecordHelper.getInstance().loadRecordList();
        Bundle args = getArguments();
        if (args != null) {
            isForSendMsg = getArguments().getBoolean("isForSendMsg", false);
            shareContent = getArguments().getString("content");
        }
    }

    /**
     * Runs on the main thread for EventData posted on the default EventBus. ON_LOGIN_RESULT must
     * carry an Integer, and only the value 1 reloads the records.
     */
    public void onEventMainThread(EventData data) {
        switch (data.type) {
            case ShowEvent.ON_LOGIN_RESULT:
                if (((Integer) data.data).intValue() == 1) {
                    ChatRecordHelper.getInstance().loadRecordList();
                }
            	break;
            case ShowEvent.ON_IM_CHAT_CHNAGE:
            	mChatListAdapter.notifyDataSetChanged();

                checkDataEmpty();
            // ON_IM_CHAT_CHNAGE falls through here, which only breaks.
            default:
                break;
            // Case order does not matter; B_REFRESH_SUB_FRAGMENT scrolls only when the payload
            // names this class.
            case ShowEvent.B_REFRESH_SUB_FRAGMENT:
                String clazz = this.getClass().getSimpleName();
                if (clazz != null && clazz.equals(data.data)) {
                    scrollToTop();
                }
                break;
        }
    }

    /**
     * Both list events update the adapter and then the empty tips through checkDataEmpty. The
     * extra check under B_CHAT_LIST_CHANGED repeats what checkDataEmpty has already done.
     */
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case ShowEvent.B_CHAT_LIST_CHANGED:
                notifyDataSetChanged();
                if (mChatListAdapter.getItemCount() > 0) {
                    mEmptyView.setVisibility(View.GONE);
                }
                break;
            case ShowEvent.B_CHAT_LIST_VALIDATE:
                notifyDataSetInvalidated();
                break;
            case ShowEvent.ON_IM_CHAT_MESSAGE:
                mChatListAdapter.notifyDataSetChanged();

                checkDataEmpty();
            // ON_IM_CHAT_MESSAGE falls through here, which only breaks.
            default:
                break;
        }
    }

    public void notifyDataSetChanged() {
        if (mChatListAdapter != null) {
            mChatListAdapter.notifyDataSetChanged();
        }

        checkDataEmpty();
    }

    /**
     * Assumes the adapter exists, which holds only after onCreateView; a count of zero shows the
     * tips.
     */
    private void checkDataEmpty() {
        if (mChatListAdapter.getItemCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does the same work as notifyDataSetChanged: a full adapter refresh followed by the empty
     * check.
     */
    public void notifyDataSetInvalidated() {
        if (mChatListAdapter != null) {
            mChatListAdapter.notifyDataSetChanged();
        }

        checkDataEmpty();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records are saved each time the fragment pauses, so changes made while it was showing
        // are committed before it leaves the screen.
        ChatRecordHelper.getInstance().saveCommitRecordList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

}
