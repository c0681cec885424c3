/*
 * Chorus recommendation rank for one song, built on BaseRankFragment. It listens on
 * GET_CHORUS_RANK, loads pages through loadChorusRankBySong and shows them in a
 * ChorusRecomAdapter.
 */
package com.obtalin.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.obtalin.activity.SongInfoActivity;
import com.obtalin.adapter.BaseRankAdapter;
import com.obtalin.adapter.ChorusRecomAdapter;
import com.obtalin.model.SongInfo;
import com.obtalin.task.TaskConst;

/**
 * 合唱推荐 fragment
 */
public class ChorusRecomFragment extends BaseRankFragment {

    /**
     * The same task id GET_CHORUS_RANK is used to add and remove the listener, so both must change
     * together.
     */
    @Override
    public void registerListener() {
        mDataMgr.addOnLoadDataListener(this, TaskConst.GET_CHORUS_RANK);
    }

    @Override
    public void unregisterListener() {
        mDataMgr.removeOnLoadDataListener(TaskConst.GET_CHORUS_RANK);
    }

    @Override
    public void loadRankData() {
        SongInfo si = (SongInfo) getArguments().getParcelable("songInfo");
        mDataMgr.loadChorusRankBySong(si.id, mPage, DEFAULT_ONE_PAGE);
    }

    /**
     * Opens SongInfoActivity in chorus mode; the song id is cast to int, so the extra is an int.
     */
    private void startSongInfoActivity(long songId) {
        Intent intent = new Intent(getActivity(), SongInfoActivity.class);
        intent.putExtra("songId", (int) songId);
        intent.putExtra("isChorus", true);
        getActivity().startActivity(intent);
    }

    @Override
    public BaseRankAdapter getAdapter() {
        // Returns a new adapter on each call. BaseRankFragment calls this once per onCreateView
        // and keeps that instance.
        return new ChorusRecomAdapter(getContext());
    }

    /**
     * issue is stored only for event ranks; BaseRankFragment then reads it with a default of 1.
     */
    public static ChorusRecomFragment newFragment(SongInfo info, boolean fromEvent, int issue) {
        ChorusRecomFragment fragment = new ChorusRecomFragment();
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
