/*
 * Shows the signed-in user's fan list through the BaseRefreshActivity refresh flow, loaded with
 * the command "user.getMyFanList", and keeps each row's follow state in step with follow and
 * unfollow results that arrive over EventBus. Tapping a row opens that user's profile, while the
 * row's attention control opens a dialog whose first option starts a chat and whose second deletes
 * the contact. The EventBus registration in onActivityCreate is paired with unregistration in
 * onActivityDestroy.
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
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.AttentionAdapter;
import com.obtalin.adapter.FansAdapter;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.im.utils.ContactManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

public class FansActivity extends BaseRefreshActivity {

    public static final String TAG = FansActivity.class.getSimpleName();
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_focus);
    }

    /**
     * Empty state shows the no-fans text and image above it and hides the action button.
     */
    @Override
    public boolean showFreshEmpty(TextView tipTv, Button goBtn) {
        tipTv.setText(R.string.tips_no_fans);
        tipTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_focus_fans), null, null);
        goBtn.setVisibility(View.GONE);
        return true;
    }

    /**
     * The title includes the fan count once the user's own info is loaded, and falls back to the
     * plain title otherwise.
     */
    @Override
    protected String getTitleName() {
        UserInfo info = UserInfoManager.getInstance().getMyInfo();
        return info != null ? getString(R.string.my_fans_with_num, info.getFans()) : getString(R.string.my_fans);
    }

    /**
     * The position is the index into attention_arrays: 0 opens a chat with the user, 1 deletes the
     * contact, and any other value does nothing.
     */
    protected AttenDialogFragment.OnItemClickListener mOnItemClickListener = new AttenDialogFragment.OnItemClickListener() {

        @Override
        public void onClickItem(ViewGroup parent, View view, int position, Parcelable extra) {
            UserInfo info = (UserInfo)extra;
            switch (position) {
                case 0:
                    if (mAdapter != null) {
                        IntentHelper.startChatActivity(info.getUid(), info.getNick());
                    }
                    break;
                case 1:
                    if (mAdapter != null) {
                        ContactManager.getInstance().deleteUser(info.getUid());
                    }
                    break;
            }
        }
    };

    @Override
    protected void initAdapter() {
        // The adapter starts with no data; rows are filled in later by the refresh flow.
        mAdapter = new FansAdapter(null);
        mAdapter.setOnAttentionItemListener(new AttentionAdapter.OnAttentionItemListener() {
            @Override
            public void onClick(AttentionAdapter adapter, View view, int position) {
                UserInfo info = adapter.getItem(position).userInfo;
                AttenDialogFragment dialogFragment = AttenDialogFragment.newInstance(getResources().getStringArray(R.array.attention_arrays), info);
                dialogFragment.setOnItemClickListener(mOnItemClickListener);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialogFragment, "AttenDialogFragment");
                transaction.commitAllowingStateLoss();
            }
        });
        mAdapter.setOnItemClickLitener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                UserInfo info = mAdapter.getItem(position).userInfo;
                IntentHelper.startUserInfoActivity(info.getUid(), info.getNick());
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                return false;
            }
        });
    }

    /**
     * Ignores events without ContentValues or arriving before the adapter exists. A successful
     * follow sets the row's fanType to 3, and a successful cancel sets it to 2.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ClientEvent event) {
        if (event.data == null || !(event.data instanceof ContentValues)) {
            return;
        }
        if (mAdapter == null) {
            return;
        }
        ContentValues values = (ContentValues)event.data;
        switch (event.type) {
            case ClientEvent.B_ADD_FOCUS_OVER:
                boolean flag = values.getAsBoolean("focus");
                if (flag) {
                    setFocus(values, 3);
                    TipHelper.showShort(R.string.focus_success, Gravity.CENTER);
                } else {
                    TipHelper.showShort(R.string.focus_failed, Gravity.CENTER);
                }
                break;
            case ClientEvent.B_CANCEL_FOCUS_OVER:
                boolean isCancel = values.getAsBoolean("isCancel");
                if (isCancel) {
                    setFocus(values, 2);
                } else {
                    TipHelper.showShort(R.string.cancel_focus_failed, Gravity.CENTER);
                }
                break;
        }
    }

    /**
     * Searches the rows in order for the uid, sets fanType on the first match and redraws the
     * list; if no row matches, nothing changes.
     */
    private void setFocus(ContentValues values, int type) {
        int uid = values.getAsInteger("uid");
        LogUtils.d(TAG, "add focus uid:" + uid);
        FansAdapter adapter = (FansAdapter)mAdapter;
        int size = mAdapter.getItemCount();
        for (int i = 0; i < size; i++) {
            UserInfo info = adapter.getItem(i).userInfo;
            LogUtils.d(TAG, "info focus uid:" + info.getUid());
            if (info.getUid() == uid) {
                info.fanType = type;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Command name the base class uses to load the list.
     */
    @Override
    public String getCmd() {
        return "user.getMyFanList";
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        EventBus.getDefault().unregister(this);
    }
}
