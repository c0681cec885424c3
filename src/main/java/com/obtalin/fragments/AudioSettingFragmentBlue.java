/*
 * Same settings panel inflated from another layout, fragment_audio_setting2, with all behaviour
 * inherited; only cantata mode differs.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;

public class AudioSettingFragmentBlue extends AudioSettingFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_setting2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setCantataMode(boolean bCantata) {
        // Hides only the music row and leaves ll_pitch untouched, unlike the parent.
        findLinearLayoutById(R.id.ll_music).setVisibility(bCantata ? View.GONE:View.VISIBLE);
    }
}
