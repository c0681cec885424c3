/*
 * Adapts AttentionAdapter so each row's follow button is always shown, with its icon chosen from
 * the user's fanType.
 */
package com.obtalin.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.obtalin.R;
import com.obtalin.fragments.ListDialogFragment;
import com.obtalin.model.FriendInfo;
import com.obtalin.model.UserInfo;

import java.util.List;

public class FocusAdapter extends AttentionAdapter {

    private ListDialogFragment mDialogFragment;



    private FragmentActivity mContext;

    public FocusAdapter(FragmentActivity context, List<FriendInfo> data) {
        super(data);
        mContext = context;
    }

    @Override
    protected void setAttention(int position, UserInfo item, ImageView btn) {
        if(btn.getVisibility() != View.VISIBLE) {
            btn.setVisibility(View.VISIBLE);
        }

        // The parent runs first so the icon set here is the one displayed. fanType 3 gets the
        // friend icon, and every other value gets the attention icon.
        if(item.fanType == 3) {
            super.setAttention(position, item, btn);
            btn.setImageResource(R.drawable.card_icon_friend);
        } else  {
            super.setAttention(position, item, btn);
            btn.setImageResource(R.drawable.card_icon_attention);
        }
    }



}
