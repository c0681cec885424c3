/*
 * Runs the room chat panel on top of InputController. Typed text is sent as a serialized
 * KtvMsgInfo through the shared KtvRoomController. The inherited bus brings the events that open
 * the panel and report new messages. A checkbox picks message type 1 or 0 and also hides or shows
 * the list, and the owner must call gc to unregister.
 */
package com.obtalin.ktv;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.im.controller.InputController;
import com.obtalin.ktv.beans.KtvEvent;
import com.obtalin.ktv.beans.KtvMsgInfo;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.TokenInfo;
import com.obtalin.model.UserInfo;

/**
 * Chat panel for the room. EVENT_KTV_CHAT_SHOWN shows it with the given adapter. A touch down on
 * the list or the background closes it.
 */
public class KtvRoomChatController extends InputController implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = KtvRoomChatController.class.getSimpleName();
    private KtvRoomController mKtvRoomController;
    private ListView mListView;
    private KtvEvent mShowEvent;
    private View mBackground;
    private View mRootView;

    private Handler mHandler;
    private CheckBox cbKtvChatType;
    private Context mContext;

    public KtvRoomChatController(Context context, KtvRoomController roomController, View rootView) {
        // The root view must contain the switch, list and container ids. The constructor registers
        // this object on the bus and as the touch listener.
        super(rootView);
        cbKtvChatType = (CheckBox) rootView.findViewById(R.id.ktv_chat_type_switch);
        mListView = (ListView) rootView.findViewById(R.id.ktv_room_chat_listview);
        mBackground = rootView.findViewById(R.id.ktv_room_chat_container);
        mBackground.setOnTouchListener(this);
        mKtvRoomController = roomController;
        mRootView = rootView;
        bus.register(this);
        mListView.setOnTouchListener(this);
        mHandler = new Handler();
        cbKtvChatType.setOnCheckedChangeListener(this);
        mContext = context;
    }

    @Override
    public void gc() {
        bus.unregister(this);
        mShowEvent = null;
        mKtvRoomController = null;
        mContext = null;
    }

    @Override
    public void doSendMessage(CharSequence s) {
        TokenInfo mTokenInfo = AppData.getInstance().tokenInfo;
        if (mTokenInfo != null) {
            UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
            KtvMsgInfo ktvMsg = new KtvMsgInfo();
            ktvMsg.setUid(userInfo.getUid());
            ktvMsg.setMsg(s.toString());
            ktvMsg.setNick(userInfo.getNick());
            // Type 1 is sent when the checkbox is checked, otherwise type 0. Nothing is sent while
            // there is no token.
            ktvMsg.setType(cbKtvChatType.isChecked() ? 1 : 0);
            mKtvRoomController.sendText(ktvMsg.toString());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        // Only ACTION_DOWN closes the panel and returns true to consume it. Other actions return
        // false and pass on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mShowEvent != null) {
                mShowEvent.onEventCompleted();
                // Clearing the event after completing it means a second touch does not complete it
                // again.
                mShowEvent = null;
            }
            // The adapter is detached on close and set again by the next EVENT_KTV_CHAT_SHOWN.
            mListView.setAdapter(null);
            hideEmojiPage();
            hideInputPanel();
            mRootView.setVisibility(View.GONE);
            ret = true;
        }
        return ret;
    }

    private Runnable mScrollToBottomRunable = new Runnable() {
        @Override
        public void run() {
            ListAdapter adapter = mListView.getAdapter();
            // Scrolls only when there are more than 3 rows. For 5 rows it selects index 4.
            if (adapter != null && adapter.getCount() > 3) {
                mListView.setSelection(adapter.getCount() - 1);
            }
        }
    };
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When checked, the list is hidden and the background made transparent. When unchecked,
        // the list and the def_body_bg colour are restored.
        if (isChecked) {
            mListView.setVisibility(View.GONE);
            mBackground.setBackgroundColor(0x00000000);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mBackground.setBackgroundColor(mContext.getResources().getColor(R.color.def_body_bg));
        }
    }

    public void onEventMainThread(KtvEvent ktvEvent) {
        switch (ktvEvent.getEvent()) {
            case KtvEvent.EVENT_KTV_CHAT_SHOWN:
                mRootView.setVisibility(View.VISIBLE);
                // The event's data must be a ListAdapter. The event is kept so it can be completed
                // on close.
                ListAdapter adapter = (ListAdapter) ktvEvent.getData();
                mListView.setAdapter(adapter);
                if (adapter.getCount() > 3) {
                    mListView.setSelection(adapter.getCount() - 1);
                }
                mShowEvent = ktvEvent;
                break;
            case KtvEvent.EVENT_KTV_MSG_NORMAL_ADD:
                // Removing the pending scroll before posting merges bursts, so several messages
                // within 200 ms cause one scroll.
                mHandler.removeCallbacks(mScrollToBottomRunable);
                mHandler.postDelayed(mScrollToBottomRunable, 200);
                break;
        }
    }
}
