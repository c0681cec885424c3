/*
 * Runs one chat or notification screen for a single uid. It fills a RecyclerView inside a
 * pull-to-refresh layout from the message helper's in-memory list for that uid. Older records are
 * requested by queuing a LoadRecordTask, and each B_LOAD_CHAT_HIS_OVER bus event rebuilds and
 * re-registers the adapter and then fixes the scroll position. Positive uids get a user-info
 * button and paging; other uids get a clear-all button, an empty-state view and long-press
 * deletion of single entries. The constructor registers a date-change receiver and a bus
 * subscriber, which gc releases together with the helper's adapter registration.
 */
package com.obtalin.im.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.PtrDefaultHandler;
import com.obtalin.component.ultraptr.PtrFrameLayout;
import com.obtalin.component.ultraptr.PtrHandler;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.ShowEvent;
import com.obtalin.im.adapter.ChatAdapter;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.task.DelRecordTask;
import com.obtalin.im.task.LoadRecordTask;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.ChatRecordHelper;
import com.obtalin.im.utils.PushStruct;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;
import com.obtalin.util.ViewUtil;
import com.task.TaskManager;

import java.util.LinkedList;

/**
 * Fills in the InputController hooks: doSendMessage for sending, afterTextChanged for the length
 * cap, and gc for teardown.
 */
public class ChatController extends InputController {
    private static final String TAG = ChatController.class.getSimpleName();
    private RecyclerView mChatListView;
    private PtrClassicFrameLayout mRefreshLayout;
    private View mEmptyView;
    private Context mContext;
    private int mUid;
    private String mName;
    private ChatAdapter mChatAdapter;
    private ChatMsgHelper mMsgHelper;
    private LinearLayoutManager manager;
    /**
     * Row count of the uid's list as it stood when the latest history load was queued; the
     * load-over handler subtracts it to find how many rows were added.
     */
    private int oldCount;
    private EditText inputField;
    /**
     * Input length cap in characters, enforced by truncation in afterTextChanged.
     */
    private final int MAX_FONT_NUM = 240;
    private Button live_chat_send_msg;
    /**
     * Gates pull-to-refresh. It is false for uids of zero or less, and cancelCanRefreshable also
     * sets it false once a load returns a short page; nothing in this class sets it back to true
     * afterwards.
     */
    private boolean mCanRefreshable = true;

    public ChatController(Context context,Window window,View rootView, int uid, String name) {
        super(rootView);
        mContext = context;
        mMsgHelper = ChatMsgHelper.getInstance();
        mUid = uid;
        mName = name;
        // init runs before the receiver and bus registration, so views and any ready adapter exist
        // before a date change or event can touch them.
        init(rootView);
        //注册广播监听时间变化
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        // Registered on the passed context, which is also kept in mContext; gc unregisters through
        // mContext, so both refer to the same object.
        context.registerReceiver(mDateTimeReceiver, filter);
        bus.register(this);
    }

    private void init(View rootView) {
        mChatListView = (RecyclerView) rootView.findViewById(R.id.im_chat_listview);
        manager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mChatListView.setLayoutManager(manager);
        mChatListView.setHasFixedSize(true);
        inputField = (EditText) rootView.findViewById(R.id.inputField);
        mRefreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.recom_pull_refresh_view);
        ViewUtil.initPtrFrameLayout(mRefreshLayout, mContext, false);
        mRefreshLayout.setPtrHandler(new PtrHandler(){

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // When paging is off, this returns false, so no pull starts even if the list is
                // scrolled to its top.
                return mCanRefreshable ? PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header) : false;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The 200 ms delay lets the refresh header start before the count is taken and the
                // load is queued.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // oldCount is taken right before the load is queued, so the
                        // B_LOAD_CHAT_HIS_OVER handler can tell how many rows the load added.
                        oldCount = ChatMsgHelper.getInstance().getChatListByUid(mUid).size();
                        TaskManager.getInstance().addTask(new LoadRecordTask(UserInfoManager.getInstance().getMyUid(), mUid));
                    }
                }, 200);
            }
        });

        // A positive uid takes the user-conversation branch. Zero or negative uids take the else
        // branch, where the two named push uids only choose the empty-state text; any other such
        // uid keeps the layout's default text.
        if (mUid > 0) {
            ImageView infoView = (ImageView) rootView.findViewById(R.id.action_menu);
            infoView.setImageResource(R.drawable.user_info_icon);
            infoView.setVisibility(View.VISIBLE);
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.startUserInfoActivity(mUid, mName);
                }
            });
            mCanRefreshable = true;
        } else {
            mCanRefreshable = false;
            TextView infoView = (TextView) rootView.findViewById(R.id.action_right);
            // The clear button, empty view and tip texts are set up only when the layout has an
            // action_right view.
            if (infoView != null) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(R.string.clear);
                mEmptyView = rootView.findViewById(R.id.tips_layout);
                TextView infoTv = (TextView) rootView.findViewById(R.id.tips_info_tv);
                if (mUid == UserInfoManager.PUSH_PROMPT_UID) {
                    infoTv.setText(R.string.tips_no_notification);
                } else if (mUid == UserInfoManager.PUSH_COMMENT_UID) {
                    infoTv.setText(R.string.tips_no_comment);
                }

                infoTv.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.tip_no_msg_pic), null, null);
                TextView tipActionTv = (TextView)rootView.findViewById(R.id.tips_action_tv);
                tipActionTv.setVisibility(View.GONE);
                infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation only when the helper holds a list for this uid.
                        if (mMsgHelper.getChatListByUid(mUid) != null) {
                            final AlertDialog dialog = AlertDialog.newInstance(null,
                                    mContext.getString(R.string.confirm_clear_notification),
                                    mContext.getString(R.string.ok),
                                    mContext.getString(R.string.cancel));
                            dialog.setLisenter(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       // Removes the persisted records for this pair of
                                                       // uids first, then drops the helper's list, clears
                                                       // the list object, refreshes the adapter and swaps
                                                       // the list for the empty view.
                                                       ChatRecordHelper.getInstance().deleteRecord(AppData.getInstance().tokenInfo.uid, mUid);
                                                       ChatMsgHelper.getInstance().removeRecordList(mUid);
                                                       mMsgHelper.getChatListByUid(mUid).clear();
                                                       mChatAdapter.notifyChange();
                                                       mChatListView.setVisibility(View.GONE);
                                                       mEmptyView.setVisibility(View.VISIBLE);
                                                       dialog.dismiss();
                                                   }
                                               },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                            // Shows the dialog through a fragment transaction, so mContext must be
                            // a FragmentActivity. commitAllowingStateLoss lets the commit go
                            // through even after the activity state has been saved.
                            FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.add(dialog, "clearDialog");
                            transaction.commitAllowingStateLoss();
                        }
                    }
                });
            }
        }

        mChatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down closes the emoji page and input panel; returning false leaves
                // the touch to the list so it still scrolls.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideEmojiPage();
                    hideInputPanel();
                }
                return false;
            }
        });

        // When records are already loaded the adapter is attached at once. Otherwise mChatAdapter
        // stays null until a B_LOAD_CHAT_HIS_OVER event builds it.
        if (mMsgHelper.isLoadedRecord(mUid)) {
            mChatAdapter = new ChatAdapter(mMsgHelper.getChatListByUid(mUid), mUid, mName);
            setItemClick();
            setItemLongClick();
            mMsgHelper.registerAdapter(mChatAdapter, mUid);
            mChatListView.setAdapter(mChatAdapter);
            cancelCanRefreshable(mChatAdapter.getItemCount());
        }
    }

    /**
     * Can only turn paging off. A count below LoadRecordTask.listCount is read as the last page of
     * history, and a count at or above it leaves the flag unchanged.
     */
    private void cancelCanRefreshable(int count) {
        if (count < LoadRecordTask.listCount) {
            mCanRefreshable = false;
        }
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case ShowEvent.B_LOAD_CHAT_HIS_OVER:
                // Each B_LOAD_CHAT_HIS_OVER event builds a fresh adapter, re-adds both item
                // listeners and registers it with the helper, replacing the previous one.
                mChatAdapter = new ChatAdapter(mMsgHelper.getChatListByUid(mUid), mUid, mName);
                setItemClick();
                setItemLongClick();
                mMsgHelper.registerAdapter(mChatAdapter, mUid);
                mChatListView.setAdapter(mChatAdapter);
                // A refresh in progress means this load came from a pull. Otherwise it is the
                // first load, which jumps straight to the newest row.
                if (mRefreshLayout != null && mRefreshLayout.isRefreshing()) {
                    int currentCount = ChatMsgHelper.getInstance().getChatListByUid(mUid).size();
                    // Keeps the view near the rows seen before the pull: old 20, now 40, rows 0 to
                    // 9 visible gives newCount 20 and visiableItems 8, so it scrolls to 28.
                    int newCount = currentCount - oldCount;
                    // This is the visible span of rows, and it is trimmed by one when positive so
                    // that the scroll target stays inside the rows already seen.
                    int visiableItems = manager.findLastVisibleItemPosition() - manager.findFirstVisibleItemPosition();
                    if (visiableItems > 0) {
                        visiableItems = visiableItems - 1;
                    }
                    mChatListView.scrollToPosition(newCount + visiableItems);
                    // A pull that added fewer than listCount rows ends paging.
                    cancelCanRefreshable(newCount);
                    // Stores the new total so the next pull measures its own additions from here.
                    oldCount = currentCount;
                    mRefreshLayout.refreshComplete();
                } else {
                    scrollToBottom(false);
                    // After the first load, paging stops if the whole list is shorter than one
                    // page.
                    cancelCanRefreshable(mChatAdapter.getItemCount());
                }
                break;
            case ShowEvent.B_CHAT_LIST_CHANGED:
                // The list gained or lost rows, so it glides to the newest row.
                scrollToBottom(true);
                break;
            case ShowEvent.ON_IM_CHAT_MESSAGE:
                // Brings the list back into view when a message arrives after a clear has hidden
                // it, but only if the adapter has rows.
                if (mChatAdapter.getItemCount() > 0 && mChatListView.getVisibility() != View.VISIBLE) {
                    mChatListView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    private BroadcastReceiver mDateTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a date change, the helper re-checks the time data for this uid, and the adapter
            // is redrawn only if it already exists.
            ChatRecordHelper.getInstance().checkChatInfoTimes(mUid);
            if (mChatAdapter != null) {
                mChatAdapter.notifyChange();
            }
        }
    };

    @Override
    public void doSendMessage(CharSequence text) {
        ChatInfo info = new ChatInfo();
        // Builds a ChatInfo of type 1 for this uid and name and passes it to the helper's sendMsg,
        // which does the sending.
        info.type = 1;
        info.uid = mUid;
        info.name = mName;
        info.content = text.toString();
        mMsgHelper.sendMsg(info);
    }

    public void scrollToBottom(boolean isSmooth) {
        // Does nothing before an adapter exists or while it is empty; otherwise it scrolls to the
        // last row, count minus one.
        if (mChatListView != null && mChatAdapter != null && mChatAdapter.getItemCount() > 0) {
            if (isSmooth) {
                mChatListView.smoothScrollToPosition(mChatAdapter.getItemCount() - 1);
            } else {
                mChatListView.scrollToPosition(mChatAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s, EditText editText) {
        int length = s.length();
        // Cuts the text back to the cap. Pasting 250 characters shows the toast and removes
        // characters 240 to 249, leaving 240; if this runs again after the replace, the length is
        // 240 and nothing changes.
        if (length > MAX_FONT_NUM) {
            TipHelper.showShort(AppApplication.getContext().getResources().getString(R.string.word_less_than, MAX_FONT_NUM), Gravity.CENTER);
            s.replace(MAX_FONT_NUM, length, ""); //设置覆盖字符串
        }
    }

    @Override
    public void gc() {
        // Unregisters the adapter while mMsgHelper is still set, then clears the field.
        // Afterwards, any code here that uses mMsgHelper would hit null, so gc must come last.
        mMsgHelper.unregisterAdapter(mUid);
        mMsgHelper = null;
        mContext.unregisterReceiver(mDateTimeReceiver);
        bus.unregister(this);
        if (mChatAdapter != null){
            mChatAdapter.gc();
        }
    }

    private void setItemClick(){
        mChatAdapter.setOnItemClickListener(new ChatAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup AdapterView, View view, int position, long id) {
                // Only view types 3 and 4 respond to a tap, and every other type is ignored.
                int itemViewType = mChatAdapter.getRealViewType(position);
                switch (itemViewType) {
                    case 3:
                    case 4:
                        handlerClick(position);
                        break;
                }
            }
        });
    }

    private void setItemLongClick(){
        mChatAdapter.setOnItemLongClickListener(new ChatAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(ViewGroup AdapterView, View view, final int position, long id) {
                // The long-press dialog is offered only for view types 3 and 4, and only while the
                // helper holds a list for this uid.
                if (mMsgHelper.getChatListByUid(mUid) != null) {
                    int itemViewType = mChatAdapter.getRealViewType(position);
                    if (itemViewType == 3 || itemViewType == 4) {
                        final AlertDialog dialog = AlertDialog.newInstance(null,
                                mContext.getString(R.string.confirm_clear_single_notification),
                                mContext.getString(R.string.ok),
                                mContext.getString(R.string.cancel));
                        dialog.setLisenter(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // The item is looked up when the user confirms,
                                                   // using the captured position. Its content string is
                                                   // the key for both the queued DelRecordTask and the
                                                   // in-memory removal.
                                                   ChatInfo mInfo = mChatAdapter.getItem(position);
                                                   DelRecordTask mTask = new DelRecordTask(AppData.getInstance().tokenInfo.uid, mUid, mInfo.content);
                                                   TaskManager.getInstance().addTask(mTask);
                                                   ChatMsgHelper.getInstance().removeRecord(mUid, mInfo.content);
                                                   mChatAdapter.notifyChange();
                                                   LinkedList<ChatInfo> mInfos = mMsgHelper.getChatListByUid(mUid);
                                                   // When the last entry is deleted, the list is
                                                   // replaced by the empty view.
                                                   if (mInfos == null || mInfos.size() == 0) {
                                                       mChatListView.setVisibility(View.GONE);
                                                       mEmptyView.setVisibility(View.VISIBLE);
                                                   }
                                                   dialog.dismiss();
                                               }
                                           },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                        FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(dialog, "clearDialog");
                        transaction.commitAllowingStateLoss();
                        // Returning true consumes the long press once a dialog is shown; false
                        // lets it pass on.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void handlerClick(int position) {
        ChatInfo info = mChatAdapter.getItem(position);
        String msg = info.content;
        // Splits the item content with PushStruct. Index 0 is parsed as the type, index 1 as the
        // uid, and index 2 serves as both the name and, when numeric, the song id.
        String[] msgs = PushStruct.decode(msg);
        int type = Integer.valueOf(msgs[0]);
        long songId = -1;
        try {
            // If index 2 is not an integer, the exception is swallowed and songId stays -1, so a
            // non-numeric name still reaches the adapter with songId -1.
            songId = Integer.valueOf(msgs[2]);
        } catch (Exception e) {
        }
        String name = msgs[2];
        int uid = Integer.valueOf(msgs[1]);
        mChatAdapter.onItemClick(type, uid, name, songId);
    }
}
