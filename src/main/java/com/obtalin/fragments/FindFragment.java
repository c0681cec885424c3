/*
 * Shows a list of grouped entries separated by divider rows, with a banner carousel as the list
 * header. Each list load also queues a banner command through the shared BannerRequestManager, and
 * the reply arrives in onSuccess, where showBanners adds, refreshes or removes the header. Tapping
 * an entry clears its "new" dot and opens its URL in-app or as a web page. Music start and stop
 * events from EventBus swap the player button's icon; the fragment registers in initView and
 * unregisters in onFragmentDestroyView.
 */
package com.obtalin.fragments;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.adapter.BannerAdapter;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.component.ultraptr.mvc.ResponseSender;
import com.obtalin.component.ultraptr.mvc.RequestHandle;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.url.URLParam;
import com.obtalin.model.BannerInfo;
import com.obtalin.model.FindItem;
import com.obtalin.model.loader.CmdDataLoader;
import com.obtalin.util.BannerRequest;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.RequestCallback;
import com.tmall.ultraviewpager.UltraViewPager;
import com.utils.FixedSpeedScroller;
import com.utils.UriHandler;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFragment extends SimpleListFragment<FindItem> implements View.OnClickListener, RequestCallback {

    private UltraViewPager bannerPager;
    private BannerAdapter bannerAdapter;
    private BannerRequest bannerRequest;
    private ImageButton musicPlayingButton;

    /**
     * The flags go to SimpleListFragment.newArgs unchanged; only topPadding is specific to this
     * fragment and is read back in onCreateView.
     */
    public static FindFragment newInstance(int topPadding, boolean hasOfficialAccount) {
        FindFragment fragment = new FindFragment();
        Bundle args = SimpleListFragment.newArgs(true, false, true, hasOfficialAccount, null);
        args.putInt("top_padding", topPadding);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View actionBar = view.findViewById(R.id.action_bar);
        // Only the top edge is padded, so any left, right or bottom padding the action bar had in
        // the layout is reset to zero.
        actionBar.setPadding(0, getArguments().getInt("top_padding"), 0, 0);
        return view;
    }

    @Override
    protected void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        musicPlayingButton = (ImageButton) view.findViewById(R.id.music_playing);
        view.findViewById(R.id.ibtn_back).setOnClickListener(this);
        musicPlayingButton.setOnClickListener(this);
        // Returning the pause result means a long press is consumed only when music was paused;
        // otherwise Android still treats the release as a click, and the player opens.
        musicPlayingButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return AppApplication.getContext().pauseMusicIfPlaying();
            }
        });

        // The pager is built in code because showBanners hands this same instance to the list
        // adapter as its header view; auto height lets its WRAP_CONTENT height follow the banner
        // pages.
        bannerPager = new UltraViewPager(view.getContext());
        bannerPager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        bannerPager.setAutoMeasureHeight(true);
        // Done before the adapter is set, so every page change uses the slower scroller.
        initBannerScroller();
        bannerAdapter = new BannerAdapter(this);
        bannerPager.setAdapter(bannerAdapter);

        listAdapter.setItemClickCallback(new BaseListAdapter.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                FindItem item = listAdapter.getItem(position);
                // Divider rows and positions with no item do nothing when tapped.
                if(item == null || item.type != FindItem.TYPE_ITEM) {
                    return;
                }

                // Recording the URL in SettingsManager keeps the dot hidden on later binds too.
                // The position here indexes the data, so when the banner header takes adapter slot
                // 0, the row to refresh is one further down.
                if(item.isNew && !SettingsManager.getInstance().hasShown(item.url)) {
                    item.isNew = false;
                    SettingsManager.getInstance().markShown(item.url);
                    listAdapter.notifyItemChanged(listAdapter.hasHeaderView() ? position + 1 : position);
                }

                // Links that UriHandler does not accept fall back to a web page titled with the
                // entry's title.
                if(!UriHandler.handle(Uri.parse(item.url), getActivity())) {
                    NavigationUtils.openWebPage(item.title, item.url);
                }
            }
        });

        // Sent with every list load (see createLoader), the first one included.
        bannerRequest = new BannerRequest(BannerRequestManager.getInstance(), this);

        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread because it touches views; event types other than music start and
     * stop are ignored.
     */
    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case ShowEvent.B_MUSIC_START: {
                // A new AnimationDrawable is loaded and started on each start event, replacing
                // whatever the button showed.
                AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.music_playing_anim);
                musicPlayingButton.setImageDrawable(animationDrawable);
                animationDrawable.start();
                break;
            }

            case ShowEvent.B_MUSIC_STOP: {
                Animation animation = musicPlayingButton.getAnimation();
                if (animation != null) {
                    animation.cancel();
                }
                // The stop event always restores the static playing icon, whatever state the
                // button was in.
                musicPlayingButton.setImageResource(R.drawable.cm2_top_icn_playing);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.music_playing: {
                NavigationUtils.openMusicPlayer();
                break;
            }

            case R.id.ibtn_back:
                // The back button switches to tab 0 and does not pop this fragment.
                NavigationUtils.openTab(0);
                break;
        }
    }

    private void cancelPendingRequests() {
        // Cancels every request queued in the shared manager, not just the banner request this
        // fragment adds.
        BannerRequestManager.getInstance().cancelAll();
    }

    private void showBanners(List data) {
        if(data != null && data.size() > 0) {
            // The indicator, infinite loop and 5000 ms auto scroll are set up only for two or more
            // banners; a single banner stays a still page.
            if(data.size() > 1) {
                bannerPager.initIndicator()
                        .setOrientation(UltraViewPager.Orientation.HORIZONTAL)
                        .setGravity(Gravity.CENTER | Gravity.BOTTOM)
                        .setFocusColor(Color.parseColor("#ffffffff"))
                        .setNormalColor(Color.parseColor("#88ffffff"))
                        .setRadius(DensityUtils.dp2px(getContext(), 3.0F))
                        .setMargin(0, 0, 0, DensityUtils.dp2px(getContext(), 4.0F))
                        .build();

                bannerPager.setInfiniteLoop(true);
                bannerPager.setAutoScroll(5000);
            }
            bannerAdapter.setData(data);
            bannerPager.getViewPager().getAdapter().notifyDataSetChanged();

            // The header is attached once and then only refreshed. A null or empty list detaches
            // it, and the adapter is told to rebind in both cases because every row position
            // shifts by one.
            if(!listAdapter.hasHeaderView()) {
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                bannerPager.setLayoutParams(params);
                listAdapter.setHeaderView(bannerPager);
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if(listAdapter.hasHeaderView()) {
                listAdapter.setHeaderView(null);
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSuccess(String requestTag, Object response, Map<String, String> responseHeaders) {
        // Only the banner command's reply is handled. Its body is cast to JSONObject, and only a
        // "code" of 0 (missing counts as -1) passes its "data" array on to showBanners.
        if(!TextUtils.isEmpty(requestTag)) {
            if("find._findBanner".equals(requestTag)) {
                JSONObject json = (JSONObject) response;
                if(json.optInt("code", -1) == 0) {
                    List<BannerInfo> data = BannerInfo.parseList(json.optJSONArray("data"));
                    showBanners(data);
                }
            }
        }
    }

    /**
     * Failures are ignored, so whatever header was shown before stays in place.
     */
    @Override
    public void onError(String requestTag, HttpError error, Map<String, String> responseHeaders) {

    }

    // Swaps the ViewPager's scroller for one with a slower, fixed page transition
    private void initBannerScroller() {
        // Replaces the support ViewPager's private mScroller field by reflection with a 1200 ms
        // scroller. If the class or field cannot be found, the exception is printed and the pager
        // keeps its default scroller.
        try {
            Field scrollerField;
            Class<?> clazz = Class.forName("android.support.v4.view.ViewPager");
            scrollerField = clazz.getDeclaredField("mScroller");

            FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(), new LinearOutSlowInInterpolator());
            scroller.setDuration(1200);

            scrollerField.setAccessible(true);
            scrollerField.set(bannerPager.getViewPager(), scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFragmentDestroyView() {
        // Detaching the banner listener stops the manager from calling onSuccess on a fragment
        // whose views are gone.
        BannerRequestManager.getInstance().removeListener(bannerRequest);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected IAsyncDataSource<List<FindItem>> createLoader() {
        // The loader fetches the list command "find._findList". Each load first runs the banner
        // command, then defers to CmdDataLoader for the list itself.
        return new CmdDataLoader<FindItem>("http://api.service.example/?param=", "find._findList", false) {

            @Override
            public RequestHandle load(ResponseSender<List<FindItem>> callback) throws Exception {
                // Cancelling first keeps a refresh from leaving an earlier banner request queued
                // next to the new one.
                cancelPendingRequests();
                HttpRequest request = new HttpRequest();
                request.addCmd("find._findBanner");
                BannerRequestManager.getInstance().addRequest(bannerRequest, request);
                return super.load(callback);
            }

            @Override
            public String buildUrl(int pageIndex) {
                // pageIndex is unused, so the URL is always built from the command.
                return new URLParam(url).outputBase64Encode(true, true);
            }

            @Override
            public List<FindItem> parseData(boolean loadMore, JSONObject jsonObject) {
                // "data" holds one array per group, and the groups are flattened in order.
                // Example: groups of 2, 0 and 3 entries give A, B, divider, C, D, E, which is six
                // items; the empty group and the last group add no divider.
                JSONArray array = jsonObject.optJSONArray("data");

                List<FindItem> items = new ArrayList<>();
                for (int i = 0, size = array.length(); i < size; i++) {
                    List<FindItem> groupItems = FindItem.parseList(array.optJSONArray(i));
                    items.addAll(groupItems);

                    // Divider item between non-empty groups
                    if (groupItems.size() > 0 && i != size - 1) {
                        items.add(new FindItem());
                    }
                }
                return items;
            }
        };
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_find;
    }

    @Override
    protected void bindItem(BaseListAdapter<FindItem>.ViewHolder holder, FindItem item, int position, int viewType) {
        // Each row inflates the same item layout; divider rows show only the line view.
        View contentView = holder.findView(R.id.content);
        View lineView = holder.findView(R.id.line);

        // Visibility is set in both branches because recycled holders may have last shown the
        // other kind of row.
        if (item.type == FindItem.TYPE_DIVIDER) {
            contentView.setVisibility(View.GONE);
            lineView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.GONE);

            ImageView icon = (ImageView) holder.findView(R.id.icon);
            TextView title = (TextView) holder.findView(R.id.title);
            TextView text = (TextView) holder.findView(R.id.text);
            View dotView = holder.findView(R.id.dot);

            // Glide is bound to this fragment's lifecycle and shows the launcher icon until the
            // entry icon loads.
            Glide.with(this).load(item.iconUrl).placeholder(R.drawable.ic_launcher).into(icon);
            title.setText(item.title);
            text.setText(item.text);

            // Same condition as the click handler, so the dot disappears once the entry has been
            // tapped.
            if(item.isNew && !SettingsManager.getInstance().hasShown(item.url)) {
                dotView.setVisibility(View.VISIBLE);
            } else {
                dotView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_find;
    }
}
