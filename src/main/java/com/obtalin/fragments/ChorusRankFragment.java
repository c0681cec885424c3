/*
 * Chorus melody rank for one song. The listener is registered under GET_CHORUS_MELODY_RANK, and
 * loadRankData requests pages of DEFAULT_ONE_PAGE rows at mPage from loadChorusMelodyRank.
 */
package com.obtalin.fragments;

import android.os.Bundle;

import com.obtalin.model.SongInfo;
import com.obtalin.task.TaskConst;

/**
 *歌曲合唱榜的fragment： 合唱旋律
 */
public class ChorusRankFragment extends AreaRankFragment {
    /**
     * The same task id GET_CHORUS_MELODY_RANK is used to add and remove the listener, so both must
     * change together.
     */
    @Override
    public void registerListener() {
        mDataMgr.addOnLoadDataListener(this, TaskConst.GET_CHORUS_MELODY_RANK);
    }

    @Override
    public void unregisterListener() {
        mDataMgr.removeOnLoadDataListener(TaskConst.GET_CHORUS_MELODY_RANK);
    }

    @Override
    public void loadRankData() {
        // The song comes from the "songInfo" argument stored by newFragment.
        SongInfo si = (SongInfo) getArguments().getParcelable("songInfo");
        mDataMgr.loadChorusMelodyRank(si.id, mPage, DEFAULT_ONE_PAGE);
    }

    /**
     * issue is stored only when fromEvent is true; otherwise code that reads it gets its default
     * value.
     */
    public static ChorusRankFragment newFragment(SongInfo info, boolean fromEvent, int issue) {
        ChorusRankFragment fragment = new ChorusRankFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("songInfo", info);
        bundle.putBoolean("fromEvent", fromEvent);
        if (fromEvent) {
            bundle.putInt("issue", issue);
        }

        fragment.setArguments(bundle);
        return fragment;
    }
}
