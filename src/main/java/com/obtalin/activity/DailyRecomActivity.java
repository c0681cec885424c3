/*
 * Builds the daily recommendation screen from two pagers kept in step. The date pager holds
 * DailyTitleFragment pages built from today's date, and the content pager holds one DailyFragment
 * per day, starting today and going back a day at a time. When a content page is selected,
 * mListener finds the title fragment whose [fromPos, toPos) range contains it and moves the date
 * pager there. A settled date-pager swipe or a date tap goes through mDateChangeListener and moves
 * the content pager. mLastPos tracks the title page whose flag is cleared when another page takes
 * over.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.CacheFragmentAdapter;
import com.obtalin.adapter.DatePagerAdapter;
import com.obtalin.fragments.DailyFragment;
import com.obtalin.fragments.DailyTitleFragment;
import com.utils.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 每日推荐页面
 */
public class DailyRecomActivity extends BaseActivity {

	private static final String TAG = DailyRecomActivity.class.getSimpleName();

	/**
	 * Milliseconds in one day (86,400,000), which fits in an int; stepping back by it treats every
	 * day as exactly 24 hours.
	 */
	private static final int ONE_DAY = 24 * 60 * 60 * 1000;

	private DatePagerAdapter mPagerAdapter;
	private CacheFragmentAdapter mContentAdapter;
	private ViewPager mDatePager;
	private ViewPager mContentPager;

	/**
	 * Index of the date page last selected; its fragment's flag is cleared before the selection
	 * moves elsewhere.
	 */
	private int mLastPos;
	/**
	 * Set when a new date page is selected and consumed once scrolling goes idle, so the content
	 * pager jumps once per settled swipe rather than mid-drag.
	 */
	private boolean mIsNeedChange;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);

		setContentView(R.layout.activity_daily_recom);

		mDatePager = (ViewPager) findViewById(R.id.daily_date_pager);
		mContentPager = (ViewPager) findViewById(R.id.daily_content_pager);

		Date date = new Date();
		List<DailyTitleFragment> list = new ArrayList<DailyTitleFragment>();
		// Fills list with the title pages and returns a total that the adapter is given as its day
		// count.
		int total = DailyTitleFragment.getOneMonthFragments(date, list, mDateChangeListener);
		DatePagerAdapter pagerAdapter = new DatePagerAdapter(getSupportFragmentManager(), list);
		pagerAdapter.setTotalDay(total);
		mPagerAdapter = pagerAdapter;
		mDatePager.setAdapter(mPagerAdapter);
		mDatePager.setCurrentItem(0, false);

		mDatePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// mListener sets mLastPos to the target before calling mDatePager.setCurrentItem,
				// so that programmatic move fails this check and never sets mIsNeedChange.
				if (mLastPos != position) {
					LogUtils.d(TAG, "mDatePager position:" + position);
					((DailyTitleFragment) mPagerAdapter.getItem(mLastPos)).clearFlag();
					mLastPos = position;
					mIsNeedChange = true;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Only a selection that has come to rest triggers the content jump.
				if (state == ViewPager.SCROLL_STATE_IDLE && mIsNeedChange) {
					mDateChangeListener.onPageChange(mDatePager.getCurrentItem());
					mIsNeedChange = false;
				}
				LogUtils.d(TAG, "onPageScrollStateChanged:" + state);
			}

		});

		// 加载推荐页面
		Date date1 = new Date();
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		ArrayList<Bundle> bundles = new ArrayList<Bundle>();
		// Adds today first, then steps back a day until the day of month matches today's again.
		// For example, on March 15 it adds March 15 down to February 16, which is 28 entries in a
		// 28-day February.
		do {
			// Each bundle gets its own Date because date1 is changed on every pass.
			Date d = new Date(date1.getTime());
			Bundle bundle = new Bundle();
			bundle.putSerializable("date", d);
			bundles.add(bundle);
			date1.setTime(date1.getTime() - ONE_DAY);
			calendar.setTime(date1);
		} while (calendar.get(Calendar.DAY_OF_MONTH) != day);

		CacheFragmentAdapter<DailyFragment> adapter = new CacheFragmentAdapter<DailyFragment>(getSupportFragmentManager(),
				bundles, DailyFragment.class);
		mContentAdapter = adapter;
		mContentPager.setAdapter(mContentAdapter);
		// Index 0 is today, matching date page 0.
		mContentPager.setCurrentItem(0, false);
		mContentPager.addOnPageChangeListener(mListener);

		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.action_title)).setText(R.string.daily_recomm);
	}

	private DailyTitleFragment.OnDailyChangeListener mDateChangeListener = new DailyTitleFragment.OnDailyChangeListener() {

		@Override
		public void onDateSelected(int position) {
			// The tapped position is used directly as a content index, and the call is skipped
			// when that page is already shown.
			if (position != mContentPager.getCurrentItem()) {
				mContentPager.setCurrentItem(position);
			}
		}

		@Override
		public void onPageChange(int num) {
			DailyTitleFragment fragment = (DailyTitleFragment) mPagerAdapter.getItem(num);
			int fromPos = fragment.getFromPos();
			int currItem = mContentPager.getCurrentItem();
			// Moves five items toward the new date page's fromPos. With current 12 and fromPos 5,
			// gap 7 gives 7; with current 2 and fromPos 5, gap -3 gives 7. The result is then
			// clamped to 0..count-1.
			int gap = currItem - fromPos;
			if (gap < 0) {
				currItem += 5;
			} else {
				currItem -= 5;
			}
			if (currItem < 0) {
				currItem = 0;
			} else if (currItem >= mContentAdapter.getCount()) {
				currItem = mContentAdapter.getCount() - 1;
			}
			// The unanimated move still fires mListener.onPageSelected, which re-aligns the date
			// pager to the page containing the new item.
			mContentPager.setCurrentItem(currItem, false);
		}
	};

	private ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			if (mPagerAdapter != null) {
				int num = position;
				List<DailyTitleFragment> fragments = mPagerAdapter.getFragments();
				int length = fragments.size();
				LogUtils.d(TAG, "onPageSelected, num:" + num + ",length:" + length);
				// Linear scan in which the first fragment whose half-open range holds num wins; if
				// none holds it, nothing changes.
				for (int i = 0; i < length; i++) {
					DailyTitleFragment fragment = fragments.get(i);
					if (num < fragment.getToPos() && num >= fragment.getFromPos()) {
						// Passes the offset of num within that fragment's range.
						fragment.onDailyChanged(num - fragment.getFromPos());
						int oldPos = mDatePager.getCurrentItem();
						// The old page's flag is cleared and mLastPos is updated before the move,
						// so the date pager's own listener ignores the change.
						if (oldPos != i) {
							fragments.get(oldPos).clearFlag();
							mLastPos = i;
							mDatePager.setCurrentItem(i);
						}
						LogUtils.d(TAG, "num:" + num + "i:" + i);
						return;
					}
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

}
