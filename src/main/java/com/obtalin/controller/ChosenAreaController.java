/*
 * Toggles a drop-down panel of area pages under a toggle view. A tap on the toggle shows or hides
 * mRootView, sliding the pager layout from above its top while fading the alpha view; a tap on the
 * alpha view only hides it. The mAnimating flag blocks further taps until an animation listener
 * clears it on end, or on cancel for animators. initAdapter groups the area names three per page
 * into AreaFragment pages and feeds them to a FragmentPagerAdapter with an icon page indicator.
 */
package com.obtalin.controller;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.IconPagerIndicator;
import com.obtalin.fragments.AreaFragment;
import com.obtalin.fragments.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class ChosenAreaController extends BaseController implements View.OnClickListener {
    private static final String TAG = ChosenAreaController.class.getSimpleName();
    private View mToggleView;
    private View mRootView;
    private View mAlphaView;
    private View mPagerLayout;
    private ViewPager mPagerView;
    private IconPagerIndicator mIndicator;
    private PagerAdapter mAdapter;
    private BaseFragment mRootFragment;
    /**
     * Set to true before any show or hide begins; only AnimatorWrapper and AnimationWrapper set it
     * back to false.
     */
    private volatile boolean mAnimating;

    public ChosenAreaController(BaseFragment fragment, View toggle, View root) {
    }

    @Override
    public void onClick(View view) {
        if(mToggleView == view) {
            // animating, ignore any action
            if(mAnimating)
                return;
            mAnimating = true;
            if(mRootView.getVisibility() != View.VISIBLE) {
                mRootView.setVisibility(View.VISIBLE);
                // not measured yet: use the view animation instead of the animator
                boolean start = mPagerLayout.getMeasuredHeight() == 0;
                // Before the first layout pass the measured height is 0, so the animator would
                // slide from -0 to 0 and show no movement; the XML view animations are used
                // instead.
                if(start) {
                    startAnimation();
                } else {
                    showContentByAni();
                }
            } else {
                hideContentByAni();
            }
        } else if(view == mAlphaView) {
            // The alpha view can only hide the panel, and a tap there is ignored while an
            // animation runs.
            if(!mAnimating) {
                mAnimating = true;
                hideContentByAni();
            }
        }
    }

    /**
     * Slides the pager layout from -h, fully above its resting place, down to 0 while fading the
     * overlay in, both over the platform's long animation time. For example, with h = 600 the
     * layout starts at translationY -600.
     */
    private void showContentByAni() {
        int h = mPagerLayout.getMeasuredHeight();
        Resources res = AppApplication.getContext().getResources();
        int time = res.getInteger(android.R.integer.config_longAnimTime);
        ObjectAnimator traAni = ObjectAnimator.ofFloat(mPagerLayout, "translationY", -h, 0);
        ObjectAnimator alaAni = ObjectAnimator.ofFloat(mAlphaView, "alpha", 0f, 1f);
        traAni.setDuration(time);
        alaAni.setDuration(time);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(traAni, alaAni);
        set.addListener(new AnimatorWrapper());
        set.start();
    }

    /**
     * Reverses the show animation. The root is set to GONE only when the animation ends; a
     * cancelled hide clears the flag but leaves the root visible.
     */
    private void hideContentByAni() {
        int h = mPagerLayout.getMeasuredHeight();
        Resources res = AppApplication.getContext().getResources();
        int time = res.getInteger(android.R.integer.config_longAnimTime);
        ObjectAnimator traAni = ObjectAnimator.ofFloat(mPagerLayout, "translationY", 0, -h);
        ObjectAnimator alaAni = ObjectAnimator.ofFloat(mAlphaView, "alpha", 1f, 0f);
        traAni.setDuration(time);
        alaAni.setDuration(time);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(traAni, alaAni);
        set.addListener(new AnimatorWrapper() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                mRootView.setVisibility(View.GONE);
            }
        });
        set.start();
    }

    /**
     * Clears the busy flag on both end and cancel, so a cancelled animator does not block the
     * toggle for good.
     */
    class AnimatorWrapper implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            mAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            mAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    /**
     * Each XML animation is attached to its own view and grouped in a set started at once. Only
     * the slide animation carries the listener, so the flag clears when the slide ends, whatever
     * the alpha animation's length.
     */
    public void startAnimation() {
        AnimationSet set = new AnimationSet(true);
        Animation trsAni = AnimationUtils.loadAnimation(AppApplication.getContext(), R.anim.slide_in_from_top);
        mPagerLayout.setAnimation(trsAni);
        Animation alaAni = AnimationUtils.loadAnimation(AppApplication.getContext(), R.anim.alpha_increase);
        mAlphaView.setAnimation(alaAni);
        set.addAnimation(trsAni);
        set.addAnimation(alaAni);
        trsAni.setAnimationListener(new AnimationWrapper());
        set.startNow();
    }

    /**
     * Clears the busy flag only in onAnimationEnd; Animation.AnimationListener has no cancel
     * callback.
     */
    class AnimationWrapper implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Each area name at index i is paired with values[i], so the tw_areas array must follow the
     * order of the six value rows; the first row, for all areas, is empty.
     */
    private void initAdapter() {
        Context context = AppApplication.getContext();
        // 台湾专辑分类顺序如下：全部、北部、中部、南部、东部，离岛
        String[] areas = context.getResources().getStringArray(R.array.tw_areas);
        //分别对应每个分区的子分区
        String[][] values = new String[][] {
                new String[] {
                },
                context.getResources().getStringArray(R.array.north_areas),
                context.getResources().getStringArray(R.array.center_areas),
                context.getResources().getStringArray(R.array.south_areas),
                context.getResources().getStringArray(R.array.east_areas),
                context.getResources().getStringArray(R.array.horst_areas),
        };
        // With six areas and three per page, pages = (6 + 2) / 3 = 2. With seven areas it would be
        // 3, and the last page would hold one area.
        int len = areas.length;
        // 每个pager下包含的item数量
        int pageCount = 3;
        // 需要的pager数量
        int pages = (len + pageCount - 1) / pageCount;
        // index counts the areas on the page being filled; fi is the next free slot in fragments.
        int index = 0;
        int fi = 0;
        // 用来存储一个分区的item及其子分区数据
        Map<String, String[]> dataMap = new HashMap<String, String[]>();
        // 用来存储一个分区的所有item的名称，各个名称之间用 # 隔开
        StringBuffer temp = new StringBuffer();
        final Fragment[] fragments = new Fragment[pages];
        // Builds a page's '#'-joined names and its name-to-sub-area map, then closes the page when
        // it holds three areas or the last area is reached. For example, six areas give two pages,
        // "A#B#C" and "D#E#F".
        for(int i = 0; i < len; i++) {
            String key = areas[i];
            String[] value = values[i];
            temp.append(key).append('#');
            dataMap.put(key, value);
            index++;
            if(index >= pageCount || i == len - 1) {
                // 移除最后一个 # 号
                int end = temp.length();
                temp.deleteCharAt(end - 1);
                // The map handed to a fragment is never reused, because a new one is made for the
                // next page. temp can be cleared because toString copies its contents.
                Fragment fragment = AreaFragment.createFragment(dataMap, temp.toString());
                fragments[fi] = fragment;
                fi++;
                // 开始新的一页
                if(i < len - 1) {
                    index = 0;
                    dataMap = new HashMap<String, String[]>();
                    temp.delete(0, temp.length());
                }
            }
        }
        // Serves the prebuilt fragments by position; the page count is fixed at the number
        // computed above.
        mAdapter = new FragmentPagerAdapter(mRootFragment.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        };
        mPagerView.setAdapter(mAdapter);
        mIndicator.setNormalIcon(R.drawable.indicator_normal);
        mIndicator.setChosenIcon(R.drawable.indicator_chosen);
        // Binds the indicator after the adapter is set, starting on the first page.
        mIndicator.setViewPager(mPagerView, 0);
    }
}
