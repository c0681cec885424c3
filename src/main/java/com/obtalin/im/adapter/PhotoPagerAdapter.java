/*
 * Pager adapter that builds a fresh full-size ImageView for each page and has Glide load the
 * picture from the item's content. Pages that the pager drops are simply removed from the
 * container.
 */
package com.obtalin.im.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obtalin.im.model.ChatInfo;

import java.util.List;

/**
 * One page per chat picture; a picture's content is its file path or URL.
 */
public class PhotoPagerAdapter extends PagerAdapter {
    private final List<ChatInfo> photos;

    public PhotoPagerAdapter(List<ChatInfo> photos) {
        this.photos = photos;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager.
        return photos == null ? 0 : photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the ImageView itself, because instantiateItem returns that view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Glide.with(container.getContext()).load(photos.get(position).content).into(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
