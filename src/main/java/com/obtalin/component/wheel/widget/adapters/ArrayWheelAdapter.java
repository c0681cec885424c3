/*
 * Supplies wheel rows from an array, building or reusing one TextView per call and restyling it
 * every time, so colour and size changes show on the next rows fetched. The item count is the
 * array length, or zero for a null array.
 */
package com.obtalin.component.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel items from an array, each shown as a centred line of its String.valueOf text.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private final Context mContext;
	private final T[] mItems;
	private final DataSetObservable mObservable = new DataSetObservable();
	private int mTextColor = 0xFF101010;
	private int mTextSize = 18;

	public ArrayWheelAdapter(Context context, T[] items) {
		mContext = context;
		mItems = items;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	/** In sp. */
	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	@Override
	public int getItemsCount() {
		return mItems == null ? 0 : mItems.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = textView(convertView);
		// String.valueOf shows a null element as the text "null".
		view.setText(String.valueOf(mItems[index]));
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView view = textView(convertView);
		// The empty row keeps the same style and height but has no text.
		view.setText(null);
		return view;
	}

	private TextView textView(View convertView) {
		// A TextView passed back is reused; any other view is replaced by a new one.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Padding is 8dp in pixels on every side, which adds to the row height the wheel measures.
		int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setGravity(Gravity.CENTER);
		view.setSingleLine();
		view.setTextColor(mTextColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}
}
