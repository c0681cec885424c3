/*
 * Inflates the friend ranking screen, keeps references to its list view and empty-state view, and
 * adds a header row to the list before returning the view.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obtalin.R;
import com.obtalin.adapter.SingerRankAdapter;

public class FriRankFragment extends BaseFragment{
	private ListView mListView;
	private View mEmptyView;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_fri_rank, container, false);
		SingerRankAdapter adapter = new SingerRankAdapter(getActivity());	
		mListView = (ListView)v.findViewById(R.id.fri_rank_listview);
		mEmptyView = v.findViewById(R.id.fri_rank_empty_layout);
		
		// Inflated with no parent and added as a list header, so it takes position 0 among the
		// list's item positions.
		View header = inflater.inflate(R.layout.rank_listview_header, null);
		mListView.addHeaderView(header);
		return v;
	}
}
