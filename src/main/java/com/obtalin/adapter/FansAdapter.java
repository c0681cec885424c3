/*
 * Adjusts the parent attention list for fans. Rows with fanType 3 keep the parent's attention
 * handling with the icon swapped, while other rows get an add-focus icon whose click calls
 * SongDataMgr.addFocus with the user's uid. Chat is offered only when isFan is true.
 */
package com.obtalin.adapter;

import android.view.View;
import android.widget.ImageView;

import com.obtalin.R;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.FriendInfo;
import com.obtalin.model.UserInfo;

import java.util.List;

public class FansAdapter extends AttentionAdapter {

    public FansAdapter(List<FriendInfo> list) {
        super(list);
    }

    @Override
    protected void setAttention(final int position, final UserInfo userInfo,
                                final ImageView attentionIcon) {
        if(attentionIcon.getVisibility() != View.VISIBLE)
            attentionIcon.setVisibility(View.VISIBLE);
        // fanType 3: shown with the friend icon
        if(userInfo.fanType == 3) {
            super.setAttention(position, userInfo, attentionIcon);
            // This runs after the super call, so it replaces any image the parent set.
            attentionIcon.setImageResource(R.drawable.card_icon_friend);
        } else {
            attentionIcon.setImageResource(R.drawable.add_focus_icon);
            attentionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SongDataMgr.getInstance().addFocus(userInfo.getUid());

                }
            });
        }
    }

    @Override
    protected boolean canChat(UserInfo info) {
        return info.isFan();
    }


}
