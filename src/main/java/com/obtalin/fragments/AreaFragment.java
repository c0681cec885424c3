/*
 * Builds a vertical list of sections, one per name in the '#'-separated names string, each with a
 * title and a grid of buttons labelled from the string array stored under that name.
 * createFragment copies every group into the arguments Bundle under its own key. onCreateView
 * reads the groups back in the order the names string gives.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.SimpleButtonAdapter;

import java.util.Map;

public class AreaFragment extends BaseFragment {
	private static final String NAMES = "names";

	/**
	 * 
	 * @param names 国家或者区域的名称
	 */
	public static Fragment createFragment(Map<String, String[]> groups, String names) {
		AreaFragment f = new AreaFragment();	
		Bundle bundle = new Bundle();
        for (Map.Entry<String, String[]> entry : groups.entrySet()) {
        	String key = entry.getKey();
        	String[] value = entry.getValue();
        	bundle.putStringArray(key, value);
		}
        // Written after the groups, so this string replaces any group whose key is also "names".
        bundle.putString(NAMES, names);
        f.setArguments(bundle); 
        return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.area_layout_content, container, false);
		if (bundle != null) {
			String names = bundle.getString(NAMES);
			// Every name here must be a key in the groups map; for example, "A#B" reads the arrays
			// stored under "A" and "B".
			String[] list = names.split("#");
			View childView;
		    GridView view;
		    TextView name;
		    SimpleButtonAdapter adapter;
			for (String country : list) {
				String[] area = bundle.getStringArray(country);
				childView = inflater.inflate(R.layout.fragment_area_item, null);
				rootView.addView(childView);
				name = (TextView) childView.findViewById(R.id.area_item_name);
				name.setText(country);
				view = (GridView) childView.findViewById(R.id.area_item_content);
				// A name with an empty array gets a single button showing the name itself and no
				// title; for example, "A" mapped to {} shows one "A" button.
				if (area.length == 0) {
					area = new String[] {country};
					name.setVisibility(View.GONE);
				}
				adapter = new SimpleButtonAdapter(area);
				view.setAdapter(adapter);
				view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					}
				});
			}
		}
		return rootView;
	}

}
