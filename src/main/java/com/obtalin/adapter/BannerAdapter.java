/*
 * A PagerAdapter with one ImageView per banner, loaded by Universal Image Loader with centre crop.
 * instantiateItem makes each view, adds it to the pager container and returns it as its own key,
 * which isViewFromObject compares by identity. destroyItem removes the view again. A tap starts
 * WebViewActivity through the host fragment, with the banner's url and title as extras.
 */
package com.obtalin.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.model.BannerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner pages: the image of each BannerInfo; a tap opens its url in the web view.
 */
public class BannerAdapter extends PagerAdapter {
    private final Fragment fragment;
    /**
     * Starts empty so getCount works before any data is set.
     */
    private List<BannerInfo> banners = new ArrayList<BannerInfo>();

    public BannerAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setBanners(List<BannerInfo> list) {
        // Keeps the given list itself, not a copy, and does not notify, so the pager only sees it
        // after the caller calls notifyDataSetChanged.
        banners = list == null ? new ArrayList<BannerInfo>() : list;
    }

    /**
     * Passes a raw List on to setBanners; its elements are read as BannerInfo when pages are made.
     */
    public void setData(List list) {
        setBanners(list);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final BannerInfo info = banners.get(position);
        ImageView view = new ImageView(container.getContext());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(info.img, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment may be detached when the tap arrives; nothing starts then.
                if (fragment.getActivity() != null) {
                    Intent intent = new Intent(fragment.getActivity(), WebViewActivity.class);
                    intent.putExtra("ACTION_WEBVIEW_URL", info.url);
                    intent.putExtra("ACTION_WEBVIEW_TITLE", info.title);
                    fragment.startActivity(intent);
                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so a
        // new banner list shows even when the count is the same.
        return POSITION_NONE;
    }
}
