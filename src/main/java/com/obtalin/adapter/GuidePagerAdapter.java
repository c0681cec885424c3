/*
 * Pages through a fixed set of guide images, caching one inflated view per position and
 * reattaching it when the pager asks again. While scrolling it shows the open button only on the
 * final page. Clicking that button marks first install as complete, starts UserHandlerActivity and
 * finishes the current activity.
 */
package com.obtalin.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.UserHandlerActivity;
import com.obtalin.manager.ActivityManager;

public class GuidePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private Drawable[] drawables;

    @Override
    public int getCount() {
        // A null array yields zero pages, not an exception.
        return drawables == null ? 0 : drawables.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Keyed by page position; views are kept after destroyItem and reused on the next
     * instantiateItem.
     */
    private SparseArray<View> mCaches;

    public GuidePagerAdapter(Drawable[] drawables) {
        this.drawables = drawables;
        mCaches = new SparseArray<>();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mCaches.get(position);
        if (view == null) {
            // Inflated without a parent; instantiateItem adds the view to the container itself.
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_guide, null);
            mCaches.put(position, view);
        }

        ImageView image = (ImageView) view.findViewById(R.id.img_container);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageDrawable(drawables[position]);

        // Every page's open button shares this adapter as its click handler.
        view.findViewById(R.id.img_open).setOnClickListener(this);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Looks up the cached view for the reported page, so that page must already have been
        // instantiated.
        if (position == drawables.length - 1) {
            mCaches.get(position).findViewById(R.id.img_open).setVisibility(View.VISIBLE);
        } else {
            mCaches.get(position).findViewById(R.id.img_open).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {
        // Saves the first-install flag before navigating, so the flag is set before the next
        // screen starts.
        Configure.ins().savefirstInstallCompelete();
        ActivityManager.startActivity(UserHandlerActivity.class);
        ((Activity) view.getContext()).finish();
    }
}
