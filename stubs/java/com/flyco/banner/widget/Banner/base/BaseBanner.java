// Stand-in for FlycoBanner's BaseBanner: a ViewPager that pages through the items (one view per item from
// onCreateItemView), turns to the next page every few seconds when auto scroll is on, and hands item taps on.
package com.flyco.banner.widget.Banner.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBanner<E, T extends BaseBanner<E, T>> extends RelativeLayout {
    public interface OnItemClickL {
        void onItemClick(int position);
    }

    /**
     * The turn period is fixed here. FlycoBanner instead takes its delay and period from setDelay,
     * setPeriod or XML attributes.
     */
    private static final long SCROLL_PERIOD_MS = 5000;

    protected Context mContext;
    protected List<E> mDatas = new ArrayList<E>();
    protected ViewPager mViewPager;
    private boolean autoScroll = true;
    private OnItemClickL onItemClickL;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (mDatas.size() > 1) mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mDatas.size());
            handler.postDelayed(this, SCROLL_PERIOD_MS);
        }
    };

    public BaseBanner(Context context) {
        this(context, null, 0);
    }

    public BaseBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs only reach RelativeLayout; unlike FlycoBanner, no banner settings such as auto
     * scroll are read from XML.
     */
    public BaseBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mViewPager = new ViewPager(context);
        mViewPager.setId(View.generateViewId());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
    }

    public abstract View onCreateItemView(int position);

    /** Called when a page comes to the front (and when the items are set). */
    protected void onPageShown(int position) {
    }

    @SuppressWarnings("unchecked")
    public T setSource(List<E> list) {
        mDatas = list == null ? new ArrayList<E>() : list;
        return (T) this;
    }

    public void setAutoScrollEnable(boolean enable) {
        autoScroll = enable;
    }

    public void setOnItemClickL(OnItemClickL listener) {
        onItemClickL = listener;
    }

    /** Builds the pages from the items and, with auto scroll on, starts turning them. */
    public void startScroll() {
        handler.removeCallbacks(next);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mDatas.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                View view = onCreateItemView(position);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickL != null) onItemClickL.onItemClick(position);
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        onPageShown(0);
        if (autoScroll && mDatas.size() > 1) handler.postDelayed(next, SCROLL_PERIOD_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
