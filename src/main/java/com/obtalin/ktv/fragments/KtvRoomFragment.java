/*
 * Declares a fragment that adds no behaviour of its own; onViewCreated only defers to
 * BaseFragment.
 */
package com.obtalin.ktv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.obtalin.fragments.BaseFragment;

public class KtvRoomFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
