/*
 * Inflates the discovery menu row and makes each child of ll_menu clickable. Each child's id and
 * tag are overwritten with its index. Each child gets a listener that switches on that id: index 0
 * opens the feed screen, 1 a web page, 2 the gift rank screen and 3 nearby people.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obtalin.R;
import com.obtalin.Configure;
import com.obtalin.activity.FeedActivity;
import com.obtalin.activity.GiftRankActivity;
import com.obtalin.activity.NearbyPersonActivity;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.util.NavigationUtils;

import de.greenrobot.event.EventBus;

/**
 * 发现界菜单控件
 */
public class DiscoverHeadMenu extends LinearLayout {
    public DiscoverHeadMenu(Context context) {
        super(context);
        initMenu();
    }

    public DiscoverHeadMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initMenu();
    }

    private void initMenu() {
        // Inflates into this view. ll_menu must exist in that layout, or the lookup below returns
        // null and getChildCount throws.
        inflate(getContext(), R.layout.item_discover_head_menu_layout, this);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_menu);
        int childCount = linearLayout.getChildCount();
        for (int i=0; i<childCount; i++) {
            View childView = linearLayout.getChildAt(i);
            // Replaces any id from the layout, so the behaviour depends only on child order. A
            // child beyond index 3 hits the default case and does nothing.
            childView.setId(i);
            childView.setTag(i);
            childView.setClickable(true);
            childView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer)v.getTag();
                    switch (v.getId()) {
                        case 0: {
                            // 我的动态
                            ActivityLauncher.startActivity(FeedActivity.class);
                            // The unread count is reset before the event is posted, so anything
                            // reading Configure while handling the event sees -1.
                            Configure.ins().setFeedUnread(-1);
                            EventBus.getDefault().post(new EventData(ShowEvent.B_FEED_STATUS_CHANGED, null));
                        } break;
                        case 1: {
                            // 活动专区
                            NavigationUtils.openWebPage(getContext().getString(R.string.act_album), "http://music.example/app/events/album/index.php");
                        } break;
                        case 2: {
                            // 价格榜单
                            Intent intent = new Intent(getContext(), GiftRankActivity.class);
                            // Unlike cases 0 and 3, this case builds an explicit Intent with the
                            // view's context before launching.
                            ActivityLauncher.startActivity(intent);
                        } break;
                        case 3: {
                            // 附近的人
                            ActivityLauncher.startActivity(NearbyPersonActivity.class);
                        } break;
                        default: break;
                    }
                }
            });
        }
    }
}
