/*
 * Shows a paged rank list for one song through a SingerRankAdapter. It listens for GET_RANK
 * results and requests page mPage, DEFAULT_ONE_PAGE entries at a time, for the song id passed in
 * the arguments.
 */
package com.obtalin.fragments;

import android.os.Bundle;

import com.obtalin.adapter.BaseRankAdapter;
import com.obtalin.adapter.SingerRankAdapter;
import com.obtalin.model.SongInfo;
import com.obtalin.task.TaskConst;

public class AreaRankFragment extends BaseRankFragment {
	@Override
	public void registerListener() {
		mDataMgr.addOnLoadDataListener(this, TaskConst.GET_RANK);
	}
	
	@Override
	public void unregisterListener() {
		mDataMgr.removeOnLoadDataListener(TaskConst.GET_RANK);
	}
	
	@Override
	public void loadRankData() {
		SongInfo si = getArguments().getParcelable("songInfo");
		// Needs the "songInfo" argument set by newFragment.
		mDataMgr.loadRankBySong(si.id, mPage, DEFAULT_ONE_PAGE);
	}

	@Override
	public BaseRankAdapter getAdapter() {
		return new SingerRankAdapter(getActivity());
	}
	
	public static AreaRankFragment newFragment(SongInfo si, boolean fromEvent, int issue) {
		AreaRankFragment f = new AreaRankFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("songInfo", si);
		bundle.putBoolean("fromEvent", fromEvent);
		// The "issue" key is stored only for fragments opened from an event.
		if (fromEvent) {
			bundle.putInt("issue", issue);
		}
		f.setArguments(bundle);
		return f;
	}
}
