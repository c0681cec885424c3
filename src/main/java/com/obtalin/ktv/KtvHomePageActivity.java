/*
 * Shows the karaoke home screen: a title bar, a search bar that opens room search, and three
 * swipeable tab pages kept in step with a title indicator. onActivityCreate inflates the layout,
 * binds the annotated view fields, then calls init. init creates one KtvHomeTabFragment per tab
 * type and links the pager and the indicator both ways: swipes move the indicator, and title
 * clicks select the pager page.
 */
package com.obtalin.ktv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.component.SimpleViewPagerIndicator;
import com.obtalin.ktv.fragments.KtvHomeTabFragment;
import com.obtalin.manager.ActivityManager;
import com.utils.ViewInject;
import com.utils.ViewUtils;

/**
 * k歌首页
 */
public class KtvHomePageActivity extends BaseActivity implements SimpleViewPagerIndicator.OnTitleClickListener, View.OnClickListener{


    private static final String TAG = KtvHomePageActivity.class.getSimpleName();


    @ViewInject(id = R.id.id_stickynavlayout_indicator)
    private SimpleViewPagerIndicator mIndicator;

    @ViewInject(id = R.id.id_stickynavlayout_bottom_view)
    private ViewPager mViewPager;

    @ViewInject(bindClick = true, id = R.id.id_stickynavlayout_topview)
    private View mSearchBar;

    @ViewInject(id = R.id.action_title)
    private TextView mTitle;

    /**
     * One page per title. Its length must match TABS_TITLES, because the adapter count comes from
     * this array while the indicator draws its titles from the other.
     */
    private Fragment[] mFragments = new Fragment[3];
    private FragmentPagerAdapter mFragmentPagerAdapter;

    private int[] TABS_TITLES = new int[]{R.string.ktv_home_tab_hot,R.string.ktv_home_tab_my_follows, R.string.ktv_home_tab_mine};

    @Override
    protected void onActivityCreate(Bundle savedInstanceState){

        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_ktv_homepage);
        // Binding must follow setContentView so the ids resolve, and must come before init, which
        // dereferences the injected fields.
        ViewUtils.bindViewIds(this, BaseActivity.class, null, this);
        init();
    }

    private void init(){

        mTitle.setText(R.string.ktv_home_title);
        mIndicator.setTitles(TABS_TITLES);
        mIndicator.setOnTitleClickListener(this);

        mFragments[0] = KtvHomeTabFragment.newInstance(KtvHomeTabFragment.TYPE_HOT);
        mFragments[1] = KtvHomeTabFragment.newInstance(KtvHomeTabFragment.TYPE_FOCUS);
        mFragments[2] = KtvHomeTabFragment.newInstance(KtvHomeTabFragment.TYPE_MINE);

        // The adapter hands back the instances created above instead of building new ones, so each
        // tab keeps one fragment for the activity's life.
        mFragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()){

            @Override
            public Fragment getItem(int position){

                return mFragments[position];
            }

            @Override
            public int getCount(){

                return mFragments.length;
            }
        };
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Passes the fractional offset so the indicator follows the swipe continuously,
                // not only when a page settles.
                mIndicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With three pages, a limit of 3 keeps every tab loaded, so switching tabs does not
        // recreate their views.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mFragmentPagerAdapter);
    }

    @Override
    public void onTitleClick(View v, int which){

        // The tapped title's index is used directly as the page index.
        mViewPager.setCurrentItem(which);
    }

    @Override
    public void onClick(View v){

        // Only the search bar is registered for clicks, through bindClick on its field, and it
        // opens the room search screen.
        if(v.getId() == R.id.id_stickynavlayout_topview){
            ActivityManager.startActivity(KtvSearchRoomActivity.class);

        }
    }


}
