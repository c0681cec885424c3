/*
 * Builds the discovery page header. It holds a row of menu shortcuts, an all/family room tab
 * switcher, a search button, a link to the full family ranking, and a strip of family rank items
 * that replaces a loading view once data arrives. Menu clicks first notify the optional
 * OnMenuClickListener, then run the built-in navigation only while autoHandleClick is true. The
 * tabs, search and rank link share this view's onClick, which dispatches on layout ids, while menu
 * children get their own listeners keyed by their index.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.Configure;
import com.obtalin.activity.FeedActivity;
import com.obtalin.activity.GiftRankActivity;
import com.obtalin.activity.NearbyPersonActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.family.activity.FamilyRankActivity;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.family.utils.DataBinder;
import com.obtalin.ktv.KtvRoomSearchActivity;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.NavigationUtils;
import com.utils.FinityItemLayout;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 发现界菜单控件
 */
public class DiscoverHeaderView extends LinearLayout implements View.OnClickListener {
    /**
     * Optional. When it is null, the callbacks are simply skipped.
     */
    private OnMenuClickListener menuClickListener;
    /**
     * When false, menu clicks reach only the listener, and no screen is opened here.
     */
    private boolean autoHandleClick = true;
    private TextView allRoomsTab; // 全部房间
    private TextView familyRoomsTab; // 家族房间
    private View indicatorAll;
    private View indicatorFamily;
    /**
     * The last value passed to selectTab. It is stored even when it is neither 0 nor 1, although
     * such a value changes no views.
     */
    private int position; // 0全部，1家族
    private boolean showRoomListSwitcher = true; // 是否显示全部房间/家族房间切换控件
    private View feedMarkView; // 动态未读标记
    private View roomListSwitcher; // 全部房间/家族房间切换
    private FinityItemLayout rankLayout; // 家族排行榜
    /**
     * Fixed number of rank slots, used both for the layout's child count and for the item width.
     */
    private int rankItemCount = 4;
    private View loadingView;
    /**
     * Maps each FamilyInfo to the id, formatted value, name and picture that the rank layout
     * displays.
     */
    private DataBinder<FamilyInfo> familyRankAdapter = new DataBinder<>(new DataBinder.Callback<FamilyInfo>() {
        @Override
        public int getId(FamilyInfo item) {
            return item.id;
        }

        @Override
        public String getValue(FamilyInfo item) {
            return DensityUtils.formatNumber(item.values);
        }

        @Override
        public String getName(FamilyInfo item) {
            return item.name;
        }

        @Override
        public String getPic(FamilyInfo item) {
            return item.pic;
        }
    });

    /**
     * Field initializers run before initView, so showRoomListSwitcher and rankItemCount already
     * hold their defaults when initView reads them.
     */
    public DiscoverHeaderView(Context context) {
        super(context);
        initView();
    }

    public DiscoverHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Updates the switcher at once, since initView applied only the default value.
     */
    public void setShowRoomListSwitcher(boolean showRoomListSwitcher) {
        this.showRoomListSwitcher = showRoomListSwitcher;
        roomListSwitcher.setVisibility(showRoomListSwitcher? View.VISIBLE : View.GONE);
    }

    private void initView() {
        inflate(getContext(), R.layout.item_discover_header, this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view sets its own layout params. A parent that adds it with other params replaces
        // them.
        setLayoutParams(lp);
        setOrientation(LinearLayout.VERTICAL);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        roomListSwitcher = findViewById(R.id.ll_room_list_switcher);
        roomListSwitcher.setVisibility(showRoomListSwitcher? View.VISIBLE : View.GONE);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_menu);
        int childCount = linearLayout.getChildCount();
        for (int i=0; i<childCount; i++) {
            View childView = linearLayout.getChildAt(i);
            // Overwrites the layout ids with the indexes the switch below expects. These small ids
            // never reach the R.id cases in onClick, because menu children use their own listeners
            // and not this view's onClick.
            childView.setId(i);
            childView.setTag(i);
            childView.setClickable(true);
            childView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer)v.getTag();
                    // The listener is told first, whatever autoHandleClick is, with the child's
                    // index as position.
                    if (null != menuClickListener) {
                        menuClickListener.onMenuItemClick(v, position);
                    }
                    if (autoHandleClick) {
                        switch (v.getId()) {
                            case 0: {
                                // 我的动态
                                ActivityLauncher.startActivity(FeedActivity.class);
                                Configure.ins().setFeedUnread(-1);
                                EventBus.getDefault().post(new EventData(ShowEvent.B_FEED_STATUS_CHANGED, null));
                            }
                            break;
                            case 1: {
                                // 活动专区
                                NavigationUtils.openWebPage(getContext().getString(R.string.act_album), "http://music.example/app/events/album/index.php");
                            }
                            break;
                            case 2: {
                                // 价格榜单
                                Intent intent = new Intent(getContext(), GiftRankActivity.class);
                                ActivityLauncher.startActivity(intent);
                            }
                            break;
                            case 3: {
                                // 附近的人
                                ActivityLauncher.startActivity(NearbyPersonActivity.class);
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
            });
        }

        // 全部房间
        allRoomsTab = (TextView) findViewById(R.id.tv_room_with_all);
        // Tags 0 and 1 become the position passed to selectTab and onTabSelected.
        allRoomsTab.setTag(0);
        allRoomsTab.setOnClickListener(this);
        // 家族房间
        familyRoomsTab = (TextView) findViewById(R.id.tv_room_with_family);
        familyRoomsTab.setTag(1);
        familyRoomsTab.setOnClickListener(this);

        indicatorAll = findViewById(R.id.indicator1);
        indicatorFamily = findViewById(R.id.indicator2);

        // Starts on the all-rooms tab without notifying the listener.
        selectTab(0);

        feedMarkView = findViewById(R.id.feed_mark_iv);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.tv_rank_all).setOnClickListener(this);

        int spacing = DensityUtils.dp2px(getContext(), 12);
        rankLayout = (FinityItemLayout) findViewById(R.id.rank_layout);
        rankLayout.setVisibility(View.GONE); // 默认隐藏，当有数据时才显示
        rankLayout.setChildCount(rankItemCount);
        rankLayout.setSpacing(spacing);
        // Splits the screen width, minus 10 dp of padding on each side and three gaps, over four
        // items. For example, if 10 dp is 30 px and 12 dp is 36 px on a 1080 px screen, (1080 - 60
        // - 108) / 4 = 228 px.
        int itemWidth = (int)((metrics.widthPixels - DensityUtils.dp2px(getContext(), 10) * 2 - (rankItemCount-1) * spacing) / (rankItemCount * 1f));
        rankLayout.setItemWidth(itemWidth);

        // 加载数据时使用，当有新数据时，则不显示
        loadingView = findViewById(R.id.view_content_loading);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void setOnAutoHandleClick(boolean autoHandleClick) {
        this.autoHandleClick = autoHandleClick;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        menuClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId() ) {
            case R.id.search: {
                // Search opens only when checkGuestLogin(true) returns false.
                if (!LoginController.getInstance().checkGuestLogin(true)) {
                    ActivityLauncher.startActivity(KtvRoomSearchActivity.class);
                }
            } break;
            case R.id.tv_rank_all: {
                Intent intent = new Intent(getContext(), FamilyRankActivity.class);
                ActivityLauncher.startActivity(intent);
            } break;
            case R.id.tv_room_with_all:
            case R.id.tv_room_with_family: {
                int position = (Integer)v.getTag();

                // The tab is selected even without a listener. The selected tab cannot be clicked
                // again, because selectTab disables it.
                selectTab(position);
                if (null != menuClickListener) {
                    menuClickListener.onTabSelected(v, position);
                }
            } break;
            default: break;
        }
    }

    public void selectTab(int position) {
        this.position = position;
        // The selected tab is disabled and shows its indicator. The other tab is enabled with its
        // indicator INVISIBLE, so its layout space is kept.
        if (0 == position) {
            indicatorAll.setVisibility(View.VISIBLE);
            indicatorFamily.setVisibility(View.INVISIBLE);
            allRoomsTab.setEnabled(false);
            familyRoomsTab.setEnabled(true);
        } else if (1 == position) {
            indicatorFamily.setVisibility(View.VISIBLE);
            indicatorAll.setVisibility(View.INVISIBLE);
            allRoomsTab.setEnabled(true);
            familyRoomsTab.setEnabled(false);
        }
    }

    public int getPosition() {
        return position;
    }

    public void setFeedViewVisible(int visible) {
        feedMarkView.setVisibility(visible);
    }

    /**
     * Each call hides the loading view and shows the rank strip, even for an empty list. The items
     * are bound through familyRankAdapter.
     */
    public void setDataSource(List data) {
        loadingView.setVisibility(View.GONE);
        rankLayout.setVisibility(View.VISIBLE);
        rankLayout.setDataSource(false, data, familyRankAdapter);
    }

    public interface OnMenuClickListener {
        void onMenuItemClick(View view, int position);

        void onTabSelected(View v, int position);
    }
}
