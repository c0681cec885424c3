/*
 * Shows the room's public chat as a short list of messages, appending each new message event and
 * redrawing when user info changes. Each row shows the sender's nick with an owner or admin tag
 * looked up through the room context, the avatar, the message text and an alternating background.
 * When a chat request event arrives, the same adapter is posted out in an EVENT_KTV_CHAT_SHOWN
 * event, and the list gives it up until that event is completed.
 */
package com.obtalin.ktv.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.AbstractListAdapter;
import com.obtalin.component.AvatarView;
import com.obtalin.im.utils.TextUtils;
import com.obtalin.ktv.beans.KtvEvent;
import com.obtalin.ktv.beans.KtvMsgInfo;
import com.utils.ViewInject;
import com.utils.ViewUtils;

import de.greenrobot.event.EventBus;

/**
 * 公屏聊天
 */

public class KtvRoomPublicScreenFragment extends KtvRoomBaseFragment {

    /**
     * Size cap for the chat list; the check runs before each add, so the list can reach
     * CHAT_PAGE_SIZE + 1 entries.
     */
    private static final int CHAT_PAGE_SIZE = 20;

    @ViewInject(id=R.id.simple_listview)
    private ListView mListView;

    private KtvRoomChatAdapter mDataAdapter;

    public static KtvRoomPublicScreenFragment newInstance() {
        return new KtvRoomPublicScreenFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.bindViewIds(this, view, null);
        init();
    }

    private void init() {
        // mKtvRoomContext comes from the base fragment; the adapter keeps it to look up owner and
        // admin roles while binding.
        mDataAdapter = new KtvRoomChatAdapter(mKtvRoomContext, getActivity());
        mListView.setAdapter(mDataAdapter);
        mListView.setDivider(new ColorDrawable(Color.parseColor("#dfdfdf")));
        mListView.setDividerHeight(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * EVENT_KTV_MSG_NORMAL_ADD appends a chat message, EVENT_KTV_USER_INFO_UPDATE redraws,
     * EVENT_KTV_WANT_TO_CHAT hands the adapter out through an EVENT_KTV_CHAT_SHOWN event.
     */
    public void onEventMainThread(KtvEvent ktvEvent) {
        int type = ktvEvent.getEvent();
        switch(type) {
            case KtvEvent.EVENT_KTV_MSG_NORMAL_ADD: {
                // With 21 messages held, removeData(0) is called before the new one is added; with
                // 20 or fewer, nothing is removed.
                if(mDataAdapter.getCount() > CHAT_PAGE_SIZE) {
                    mDataAdapter.removeData(0);
                }
                mDataAdapter.addData((KtvMsgInfo)ktvEvent.getData());
                mDataAdapter.notifyDataSetChanged();
                break;
            }
            case KtvEvent.EVENT_KTV_USER_INFO_UPDATE: {
                mDataAdapter.notifyDataSetChanged();
                break;
            }
            case KtvEvent.EVENT_KTV_WANT_TO_CHAT: {
                // The adapter is detached while the EVENT_KTV_CHAT_SHOWN event is out. It is
                // attached again only when the receiver calls onEventCompleted.
                mListView.setAdapter(null);
                // The event carries mDataAdapter itself, so the receiver shows the same message
                // list, and messages added by this fragment go into that adapter.
                EventBus.getDefault().post(new KtvEvent(KtvEvent.EVENT_KTV_CHAT_SHOWN, mDataAdapter) {
                    @Override
                    public void onEventCompleted() {
                        mListView.setAdapter(mDataAdapter);
                    }
                });
                break;
            }
        }
    }


    /**
     * Public and static so the adapter can be handed out through the chat-shown event; it reads
     * roles only through the IKtvRoomContext given to its constructor.
     */
    public static class KtvRoomChatAdapter extends AbstractListAdapter<KtvMsgInfo> {
        private IKtvRoomContext roomContext;
        private TextUtils mUtils;

        public KtvRoomChatAdapter(IKtvRoomContext ktvRoomContext, Context context) {
            super(context);
            roomContext = ktvRoomContext;
            mUtils = TextUtils.getInstance();
        }
        @Override
        protected ViewHolder createItemHolder(View convertView, int position) {
            DataHolder holder = new DataHolder();
            ViewUtils.bindViewIds(holder, convertView, null);
            return holder;
        }

        @Override
        protected void bindData(KtvMsgInfo data, int position, View convertView, ViewGroup parent, ViewHolder holder) {
            DataHolder h = (DataHolder) holder;
            String append = "";
            // Owner is checked first, so a uid that is both owner and admin gets only the owner
            // tag.
            if(roomContext.isOwner(data.getUid())) {
                append = mContext.getString(R.string.ktv_role_owner);
            } else if (roomContext.isAdmin(data.getUid())) {
                append = mContext.getString(R.string.ktv_role_admin);
            }

            // Only a non-empty tag is wrapped in a font color; a plain member's name is the nick
            // followed by a single space.
            if(append.length() > 0) {
                append = String.format("<font color='%s'>%s</font>", "#c01c2a", append);
            }
            String msgName = String.format("%s %s", data.getNick(), append);
            h.name.setText(Html.fromHtml(msgName));

            h.avatar.loadAvatar(data.getUid());

            // The message TextView is filled through mUtils.replaceFaceIfContain rather than a
            // direct setText.
            mUtils.replaceFaceIfContain(data.getMsg(), h.msg, null);

            // The background alternates by position parity: even rows get one shade and odd rows
            // the other.
            h.background.setBackgroundColor(Color.parseColor(position % 2 == 0 ? "#e8e8e8":"#f4f4f4"));
        }

        @Override
        public View createItemView(Context context, int position) {
            return View.inflate(context, R.layout.item_ktv_room_msg, null);
        }

        private class DataHolder extends ViewHolder {
            @ViewInject(id=R.id.headImage)
            public AvatarView avatar;
            @ViewInject(id=R.id.name)
            public TextView name;
            @ViewInject(id=R.id.text)
            public TextView msg;
            @ViewInject(id = R.id.background)
            public View background;
        }
    }

}
