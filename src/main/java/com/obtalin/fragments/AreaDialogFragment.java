/*
 * Shows a two-wheel picker for a country and one of its cities, and reports the chosen pair to a
 * listener when OK is tapped. The arguments Bundle holds both the data and the live selection.
 * createFragment stores the country names, one Area array per country and the starting indexes,
 * and the wheel listeners write countryIndex and cityIndex back into it. A change on the country
 * wheel resets the city selection to 0 and swaps the city wheel's adapter to that country's array.
 * On OK the stored indexes are read back to pick the country name and the Area.
 */
package com.obtalin.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.database.model.Area;
import com.obtalin.R;
import com.obtalin.component.wheel.widget.OnWheelChangedListener;
import com.obtalin.component.wheel.widget.OnWheelScrollListener;
import com.obtalin.component.wheel.widget.WheelView;
import com.obtalin.component.wheel.widget.adapters.ArrayWheelAdapter;
import com.obtalin.util.Util;
import com.utils.LogUtils;

public class AreaDialogFragment extends NormalDialogFragment implements View.OnClickListener {
	private static final String NAMES = "names";
	private OnAreaChangedListener mListener;
	private View mView;
	private WheelView mCityView, mCityWheel;
	/**
	 * Shared by both wheels: while either one is being dragged, onChanged updates are skipped and
	 * the scroll-finished callback records the final position instead.
	 */
	private boolean scrolling = false;

	/**
	 * 
	 * @param countryIndex 所在区域的坐标
	 */
	public static AreaDialogFragment createFragment(int countryIndex, int cityIndex,
			String title, String[] countries, Area[]... cities) {
		AreaDialogFragment dialog = new AreaDialogFragment();        
		Bundle bundle = new Bundle();
		bundle.putStringArray("countries", countries);
		// Each cities[i] goes under the key "city" + i, so it must line up with countries[i]; with
		// two countries the keys are "city0" and "city1".
		for (int i = 0, len = cities.length; i < len; i++) {
			bundle.putParcelableArray("city" + i, cities[i]);
		}
		
		bundle.putInt("countryIndex", countryIndex);
		bundle.putInt("cityIndex", cityIndex);
		bundle.putString("title", title);
        dialog.setArguments(bundle); 
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final Bundle bundle = getArguments();
		View view;
		// The inflated view is cached, so the button listeners are attached only once, but the
		// wheels are set up again from the Bundle on every call.
		if (mView == null) {
			view = inflater.inflate(R.layout.wheel_cities_layout, container, false);
			view.setMinimumWidth(Util.screenWidth); //最小尺寸 
			view.findViewById(R.id.cancel).setOnClickListener(this);
			view.findViewById(R.id.ok).setOnClickListener(this);
			mView = view;
		} else {
			view = mView;
		}
		// Countries are set up first; their change listener checks mCityView, which stays null
		// until initCities has run.
		initCountries(view, bundle);
		initCities(view, bundle);
		return view;
	}
	
	public void initCountries(View rootView, final Bundle bundle) {
		final WheelView country = (WheelView) rootView.findViewById(R.id.country);
		final int countryIndex = bundle.getInt("countryIndex");
		country.setVisibleItems(3);
		ArrayWheelAdapter<String> adapter =
	        new ArrayWheelAdapter<String>(getActivity(), bundle.getStringArray("countries"));
	    adapter.setTextSize(16);
	    adapter.setTextColor(getResources().getColor(R.color.defined_black));
	    country.setViewAdapter(adapter);
	    country.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// cityIndex is reset to 0 before the adapter swap so the old index never points
				// into the new country's list; for example, moving from country 0 to country 2
				// selects the first entry of "city2".
				if (!scrolling && mCityView != null) {
					getArguments().putInt("cityIndex", 0);
					mCityView.setCurrentItem(0, false);
					updateCities(mCityWheel, newValue);	
					getArguments().putInt("countryIndex", newValue);
				}
			}
		});
	    country.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				LogUtils.d("dds", "country onScrollingFinished:" + country.getCurrentItem());
				scrolling = false;
				getArguments().putInt("cityIndex", 0);
				mCityView.setCurrentItem(0, false);
				updateCities(mCityWheel, country.getCurrentItem());	
				getArguments().putInt("countryIndex", country.getCurrentItem());
			}
		});
	    country.setCurrentItem(countryIndex);
	}
	
	/**
	 * 初始化城市数据
	 */
	private void initCities(View view, final Bundle bundle) {
		final WheelView city = (WheelView) view.findViewById(R.id.city);
		mCityWheel = city;
		// Loads the city list for the stored country directly, since the country wheel's change
		// listener does nothing before mCityView is set.
		updateCities(city, bundle.getInt("countryIndex"));
		city.setVisibleItems(7);
		city.setCurrentItem(bundle.getInt("cityIndex"), false);
		city.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					getArguments().putInt("cityIndex", newValue);
				}
			}
		});
		city.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				getArguments().putInt("cityIndex", city.getCurrentItem());
			}
		});
		mCityView = city;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getArguments().getString("title"));	
		return dialog;
	}
	
	/**
	 * Shows the cities of that country. With a null wheel nothing happens.
	 */
	private void updateCities(WheelView city, int countryIndex) {
		if (city != null) {
			final Bundle bundle = getArguments();
			// The cities for the given country are read from the key "city" + countryIndex.
			Area[] cities = (Area[]) bundle.getParcelableArray("city" + countryIndex);
			ArrayWheelAdapter<Area> adapter =
		        new ArrayWheelAdapter<Area>(getActivity(), cities);
		    adapter.setTextSize(16);
		    adapter.setTextColor(getResources().getColor(R.color.defined_black));
		    city.setViewAdapter(adapter);
		}
	}
	
	public void setOnAreaChangedListener(OnAreaChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			dismiss();
			break;
		case R.id.ok:
			if (mListener != null) {			
				Bundle bundle = getArguments();
				// These are the positions last recorded by the wheel listeners.
				int countryIndex = bundle.getInt("countryIndex");
				int cityIndex = bundle.getInt("cityIndex");
				if (mListener != null) {
					Area[] cities = (Area[]) bundle.getParcelableArray("city" + countryIndex);	
					// When there is no array for the country, or cityIndex is past its end, break
					// leaves the switch before dismiss, so the listener is not called and the
					// dialog stays open.
					if (cities == null || cities.length <= cityIndex) {
						break;
					}
					Area city = cities[cityIndex];
					// Reports the country's display name together with the Area's name and id.
					mListener.onChanged(bundle.getStringArray("countries")[countryIndex], 
							city.getAreaName(), city.getAreaId());
				}
			}
			dismiss();
			break;
		default:
			break;
		}
	}	
	
	public interface OnAreaChangedListener {
		void onChanged(String countryName, String cityName , String areaId);
	}
}
