/*
 * Shows four chorus song lists in a swipeable pager, with a row of radio buttons as tabs and a
 * border view that slides under the checked tab. Swiping to a page calls onPageSelected, which
 * checks the matching radio button. That fires onCheckedChanged, which maps the button id back to
 * a page index, moves the border to the button's left edge and sets the pager's current item.
 * Checking a button that is already checked fires no callback again, so the two paths do not keep
 * re-triggering each other.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nineoldandroids.view.ViewHelper;
import com.obtalin.R;
import com.obtalin.adapter.SimpleFragmentPagerAdapter;
import com.obtalin.fragments.ChorusInfoFragment;

public class ChooseChorusActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private ViewPager mViewPager;
    private View mBorderView;
    private RadioGroup mRadioGroup;
    private RadioButton[] mRadioButtons;
    private int mCurrentPageIndex;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_chorus);
        initViews();
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The position is checked against the button count so that a page without a matching
            // tab cannot index past the array.
            int length = mRadioButtons.length;
            if (position < length) {
                // Checking the button runs onCheckedChanged, which moves the border and keeps the
                // pager in step.
                mRadioButtons[position].setChecked(true);
            }
            mCurrentPageIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void initViews() {
        findTextViewById(R.id.action_title).setText(R.string.choose_chorus_songs);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mBorderView = findViewById(R.id.chorus_tab_border);
        mRadioGroup = (RadioGroup) findViewById(R.id.chorus_radiogroup);
        // Button order matters: onCheckedChanged maps these ids to indexes 0 to 3 in this same
        // order, and the fragments array below must follow it too.
        mRadioButtons = new RadioButton[]{
                findRadioButtonById(R.id.radio_recom_chorus),
                findRadioButtonById(R.id.radio_friend_chorus),
                findRadioButtonById(R.id.radio_mv_chorus),
                findRadioButtonById(R.id.radio_new_chorus)
        };
        // Registers this activity on every button, so any check drives the border and the pager.
        initRadioBtns(mRadioButtons);
        // All four fragments share one base URL and differ only in the method name passed in; the
        // friend list alone gets an extra boolean argument.
        ChorusInfoFragment recomFragment = ChorusInfoFragment.newFragment(
                "http://api.songapp.example/?param=", "song._getRecommendChorusMelody");
        ChorusInfoFragment friendFragment = ChorusInfoFragment.newFragment(
                "http://api.songapp.example/?param=", "song.getChorusMelodyOfMyFriend", true);
        ChorusInfoFragment mvFragment = ChorusInfoFragment.newFragment(
                "http://api.songapp.example/?param=", "song._getMvChorusMelody");
        ChorusInfoFragment newFragment = ChorusInfoFragment.newFragment(
                "http://api.songapp.example/?param=", "song._getNewChorusMelody");
        // Page order here must match the order of mRadioButtons, because the pager index and the
        // button index are used as the same number.
        Fragment[] fragments = new Fragment[]{recomFragment, friendFragment, mvFragment, newFragment};
        SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments);

        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        // The border is one tab wide, taken as the screen width divided by the page count; for
        // example, a 1080-pixel-wide screen with four pages gives a 270-pixel border.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels / fragments.length;
        ViewGroup.LayoutParams layoutParams = mBorderView.getLayoutParams();
        layoutParams.width = width;
    }

    protected void initRadioBtns(RadioButton[] radioButtons) {
        for (RadioButton radioButton : radioButtons) {
            radioButton.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        if (!isChecked)
            return;
        // Index 0 is the default, so the recommended button and any id not listed below both
        // select the first page.
        int index = 0;
        switch (buttonView.getId()) {
            case R.id.radio_friend_chorus:
                index = 1;
                break;
            case R.id.radio_mv_chorus:
                index = 2;
                break;
            case R.id.radio_new_chorus:
                index = 3;
                break;
        }

        // getLeft is the button's x offset inside its parent, so translating the border by this
        // value places it directly under that button.
        final int transX = buttonView.getLeft();
        // A zero left edge on any button other than the first means layout has not run yet. In
        // that branch the pager is left where it is, and after 600 ms the delayed runnable reads
        // getLeft again instead of using transX.
        if (transX == 0 && index > 0) {
            // Buttons not laid out yet: move the border once layout has happened
            mBorderView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewHelper.setTranslationX(mBorderView, buttonView.getLeft());
                }
            }, 600);
        } else {
            ViewHelper.setTranslationX(mBorderView, transX);
            mViewPager.setCurrentItem(index);
        }
    }
}
