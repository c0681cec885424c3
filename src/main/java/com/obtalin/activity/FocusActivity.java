/*
 * Lists the users the current user follows; getCmd supplies the server command to the refresh base
 * class. Tapping a row opens that user's profile, and the adapter's attention callback opens an
 * AttenDialogFragment whose first option starts a chat and whose second asks SongDataMgr to cancel
 * the follow. That request completes later: the outcome is posted on the EventBus and
 * onEventMainThread removes the user from the adapter, so the activity stays registered from
 * create until destroy.
 */
package com.obtalin.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.AttentionAdapter;
import com.obtalin.adapter.FocusAdapter;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.SearchFriendsActivity;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;

import de.greenrobot.event.EventBus;

public class FocusActivity extends BaseRefreshActivity {
    public static final String TAG = FocusActivity.class.getSimpleName();

    /**
     * Positions follow the order of R.array.attention_arrays passed to the dialog; any position
     * other than 0 or 1 is ignored.
     */
    protected AttenDialogFragment.OnItemClickListener mOnItemClickListener = new AttenDialogFragment.OnItemClickListener() {
        @Override
        public void onClickItem(ViewGroup container, View view, int position,
                                Parcelable info) {
            UserInfo userInfo = (UserInfo) info;

            switch (position) {
                case 0: // 私聊
                    if (mAdapter != null) {
                        IntentHelper.startChatActivity(userInfo.getUid(),
                                userInfo.getNick());
                    }
                    break;
                case 1: // 取消关注
                    if (mAdapter != null) {
                        // The result arrives later as a ClientEvent of type B_CANCEL_FOCUS_OVER,
                        // and onEventMainThread updates the list.
                        SongDataMgr.getInstance().cancelFocus(userInfo.getUid());
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The add icon opens friend search.
        ImageView rightView = (ImageView) findViewById(R.id.action_menu);
        rightView.setVisibility(View.VISIBLE);
        rightView.setImageResource(R.drawable.im_add_icon);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityManager.startActivity(SearchFriendsActivity.class);
            }
        });
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_focus);
    }

    @Override
    protected String getTitleName() {
        UserInfo myInfo = UserInfoManager.getInstance().getMyInfo();
        if (myInfo != null) {
            // Example: if the cached profile reports 12 for getFocus, that count is formatted into
            // my_focuses_with_num; without a cached profile the plain title is used.
            return getString(R.string.my_focuses_with_num, myInfo.getFocus());
        } else {
            return getString(R.string.my_focuses);
        }
    }

    @Override
    protected void initAdapter() {
        mAdapter = new FocusAdapter(this, null);
        mAdapter.setOnAttentionItemListener(new AttentionAdapter.OnAttentionItemListener() {
            @Override
            public void onClick(AttentionAdapter adapter, View view,
                                int position) {
                UserInfo userInfo = adapter.getItem(position).userInfo;
                AttenDialogFragment dialogFragment = AttenDialogFragment
                        .newInstance(getResources().getStringArray(R.array.attention_arrays), userInfo);
                dialogFragment.setOnItemClickListener(mOnItemClickListener);
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();
                transaction
                        .add(dialogFragment, "AttenDialogFragment");
                // commitAllowingStateLoss lets the dialog be added even after the activity state
                // is saved, at the cost of the dialog not being restored.
                transaction.commitAllowingStateLoss();
            }
        });

        // A row click opens the profile; a long press returns false, leaving the event unconsumed.
        mAdapter.setOnItemClickLitener(new com.obtalin.template.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                UserInfo userInfo = mAdapter.getItem(position).userInfo;
                IntentHelper.startUserInfoActivity(userInfo.getUid(), userInfo.getNick());
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                return false;
            }
        });
    }

    @Override
    public boolean showFreshEmpty(TextView infoTv, Button actionBtn) {
        // Sets up the empty view with a button that opens friend search, the same target as the
        // top-right add icon.
        infoTv.setText(R.string.tips_no_focus);
        actionBtn.setText(R.string.action_focus);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityManager.startActivity(SearchFriendsActivity.class);
            }
        });
        return true;
    }

    @Override
    public String getCmd() {
        return "user.getFocusList";
    }

    /**
     * greenrobot EventBus calls this on the main thread, so the adapter can be changed directly.
     */
    public void onEventMainThread(final ClientEvent event) {
        Object data = event.data;
        // Events without ContentValues data are ignored, whatever their type.
        if (null == data || !(data instanceof ContentValues)) {
            return;
        }
        ContentValues cv = (ContentValues) data;
        switch (event.type) {
            case ClientEvent.B_CANCEL_FOCUS_OVER: {
                boolean isSuc = cv.getAsBoolean("isCancel");
                if (!isSuc) {
                    TipHelper.showShort(R.string.cancel_focus_failed, Gravity.CENTER);
                    return;
                }

                // Example: with uids 5, 9 and 12 in the list and uid 9 in the event, index 1 is
                // removed and the loop stops. The break matters because removal shifts later rows
                // and shrinks the count read earlier.
                int uid = cv.getAsInteger("uid");
                int count = mAdapter.getItemCount();
                for (int i = 0; i < count; i++) {
                    UserInfo userInfo = mAdapter.getItem(i).userInfo;
                    if (userInfo.getUid() == uid) {
                        mAdapter.remove(i);
                        break;
                    }
                }

                // The success tip shows even when the uid is no longer in the list.
                TipHelper.showShort(R.string.cancel_focus_success, Gravity.CENTER);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Pairs with the register call in onActivityCreate so the bus no longer holds this
        // activity.
        EventBus.getDefault().unregister(this);
    }
}
