/*
 * Builds one page of a horizontal date strip, where each page is a fragment holding up to five day
 * items that show a day of month and a weekday name. getOneMonthFragments walks backwards from a
 * date and creates the pages with their position ranges and shared listener. onCreateView then
 * fills each page from its argument bundle. A tap maps the item to a global position through
 * mFromPos, calls onDateSelected and highlights that item, while onDailyChanged and clearFlag let
 * outside code move or clear the highlight.
 */
package com.obtalin.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.utils.LogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DailyTitleFragment extends BaseFragment implements View.OnClickListener{
	private static final String TAG = DailyTitleFragment.class.getSimpleName();
	/**
	 * Used as the row's weight sum with each item weighted 1, so an item always takes one fifth of
	 * the width; a last page holding a single day fills one fifth, left aligned.
	 */
	public static final int TOTAL_PER_PAGE = 5; 
	private LinearLayout mRoot;
	/**
	 * Global position range of this page, from inclusive and to exclusive; a tap on child p
	 * reports mFromPos + p.
	 */
	private int mFromPos;
	private int mToPos;
	private boolean mIsFirst;
	/**
	 * Indexed with DAY_OF_WEEK - 1, so Sunday (1) maps to entry 0.
	 */
	private final String[] weeks = AppApplication.getContext().getResources().getStringArray(R.array.weeks);
	private OnDailyChangeListener mListener;
	public interface OnDailyChangeListener{
		void onDateSelected(int pos);
		void onPageChange(int pos);
	}
	
	public void setOnDailyChangeListener(OnDailyChangeListener listenr){
		this.mListener = listenr;
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		LinearLayout ll = (LinearLayout) inflater.inflate(
				R.layout.simple_linearlayout, container, false);
		mRoot = ll;
		Bundle bundle = getArguments();
		if(bundle != null){
			Date date = (Date) bundle.getSerializable("date");
			boolean begin = bundle.getBoolean("begin");
			int total = bundle.getInt("total");
			
			
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setWeightSum(TOTAL_PER_PAGE);
			ll.setGravity(Gravity.LEFT);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Dates run forward from the page date, but generateAItem inserts each item at index
			// 0, so the strip reads newest first: a page starting on the 16th with total 5 shows
			// 20, 19, 18, 17, 16.
			for(int i = 0;i < total; i++){
				generateAItem(ll, c, inflater);
				c.setTimeInMillis(c.getTimeInMillis()+ ONE_DAY);
			}
			// setIsFirst must be called before the view is created; it highlights child 0, which
			// holds the latest date on the page.
			if(mIsFirst){
				setViewChecked((ViewGroup) ll.getChildAt(0));
			}
		}
		
		
		return ll;
	}
	
	public void setIsFirst(boolean flag){
		mIsFirst = flag;
	}
	
	public void setFromPos(int frompos){
		mFromPos = frompos;
	}
	
	public void setToPos(int topos){
		mToPos = topos;
	}
	
	public int getFromPos(){
		return mFromPos;
	}
	
	public int getToPos(){
		return mToPos;
	}

	private View generateAItem(LinearLayout ll,Calendar c, LayoutInflater inflater){
		
		View view = inflater.inflate(R.layout.daily_title_item, null, false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		ll.addView(view, 0, lp);
		
		TextView weektv = (TextView)view.findViewById(R.id.daily_title_item_week);
		TextView datetv = (TextView)view.findViewById(R.id.daily_title_item_date);
		datetv.setText(String.valueOf(c.get(Calendar.DATE)));
		weektv.setText(weeks[c.get(Calendar.DAY_OF_WEEK)-1]);
		
		view.setOnClickListener(this);
		return view;
	}
	
	public static DailyTitleFragment newFragment(Date date,int count,boolean begin){
		DailyTitleFragment fragment = new DailyTitleFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("date", date);
		bundle.putInt("total", count);
		bundle.putBoolean("begin", begin);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void clearFlag(){
		if(mRoot != null){
			int count = mRoot.getChildCount();
			for(int i = 0;i < count; i++){
				ViewGroup v = (ViewGroup) mRoot.getChildAt(i);
				clearViewFlag(v);
			}
			LogUtils.d(TAG, "clearFlag:");
		}
	}
	/**
	 * 
	 * @param vg 位置0、1为TextView的条目
	 */
	private void clearViewFlag(ViewGroup vg){
		vg.setBackgroundColor(Color.TRANSPARENT);
		setChildTextColor(vg, 0, R.color.defined_light_black);
		setChildTextColor(vg, 1, R.color.defined_light_black);
	}
	/**
	 * @param vg view group
	 * @param index 需要修改的子View的inedx
	 * @param colorid color资源id
	 */
	private void setChildTextColor(ViewGroup vg, int index, int colorid){
	
		TextView tv = (TextView)vg.getChildAt(index);
		tv.setTextColor(getResources().getColor(colorid));
	}
	
	/**
	 * position is a child index within this page, not a global position; an index outside the page
	 * clears every item.
	 */
	public void onDailyChanged(int position){
		if(mRoot != null){
			int count = mRoot.getChildCount();
			dailyChanged(count, position);
		}
	}
	
	/**
	 * <ol>
	 * <li>需要添加背景图</li>
	 * <li>TextView颜色需要改变</li>
	 * </ol>
	 * @param vg 需要高亮背景的View 
	 */
	private void setViewChecked(ViewGroup vg){
		vg.setBackgroundResource(R.drawable.daily_bg_chosen);
		setChildTextColor(vg, 0, R.color.defined_black);
		setChildTextColor(vg, 1, R.color.defined_black);
	}
	
	/**
	 * <p>清除所有高亮处理,并使使position 高亮显示</p>
	 * @param count 清除高亮的View的数量
	 * @param position 需要高亮显示的Vie的位置
	 */
	private void dailyChanged(int count, int position){
		for(int i = 0;i < count; i++){
			View v = mRoot.getChildAt(i);
			if(i == position){
				//设为高亮色
				setViewChecked((ViewGroup) v);
			}else{
				clearViewFlag((ViewGroup) v);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// indexOfChild returns -1 for a view that is not a direct item, and such a view is
		// ignored. Items are newest first and the first page starts at 0, so the global position
		// counts days back from the date given to getOneMonthFragments.
		int p = mRoot.indexOfChild(v);
		if(mListener != null && p >= 0){
			int pos = mFromPos + p;
			LogUtils.d(TAG, "pos:"+pos+",index:"+p);
			mListener.onDateSelected(pos);
			dailyChanged(mRoot.getChildCount(), p);
		}
	}

	/**
	 * Fills items with pages that reach one month back and returns the total day count. date is
	 * changed in place: it first moves back 4 days so that the first page ends on date itself,
	 * then it steps back a day at a time until its day of month equals the original one.
	 */
	public static int getOneMonthFragments(Date date,List<DailyTitleFragment> items,OnDailyChangeListener listener){
		int total = TOTAL_PER_PAGE;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int day = c.get(Calendar.DATE);
		//取出前4天,目的校正日期
		date.setTime(date.getTime() - 4 * ONE_DAY);
		boolean end = false;
		int last = total;
		do{
			Date pageDate = new Date();
			pageDate.setTime(date.getTime());
			
			DailyTitleFragment item = end ? newFragment(pageDate, total,false) : newFragment(pageDate, total,true);
			item.setFromPos(last-total);
			item.setToPos(last);
			item.setOnDailyChangeListener(listener);
			items.add(item);
			if(end) return last;

			total = 0;
			// Example from the 20th after a 31-day month: pages start on the 16th, 11th, 6th, 1st,
			// 27th and 22nd. From the 22nd the third step hits the 20th, so one step is undone, a
			// one-day page starting on the 21st takes [30, 31), and 31 is returned.
			for(int i = 0;i < TOTAL_PER_PAGE;i++){
				c.setTime(date);
				int currentDay = c.get(Calendar.DATE);
				if(currentDay != day){
					date.setTime(date.getTime() - ONE_DAY);
					total++;
					last++;
				}else{
					// If the match comes on the first step, total stays 0 and the loop ends
					// without adding a last page.
					if(total > 0){
						total--;
						last--;
						date.setTime(date.getTime() + ONE_DAY);
					}
					end = true;
					break;
				}
			}
		}while(total > 0);
		
		return last;
	}

	private static final int ONE_DAY = 24 * 60 *60 * 1000;
}
