package com.obtalin.fragments;

import android.os.Bundle;

import com.obtalin.R;
import com.obtalin.im.fragments.AttentionFragment;
import com.obtalin.im.fragments.MessageFragment;

/**
 * The contact tabs in send mode: a tap on a chat or a followed user shares the "content" of the
 * arguments to that person.
 */
public class ShareContactFragment extends ContactFragment {

    public static ShareContactFragment newIns(Bundle extras) {
        ShareContactFragment fragment = new ShareContactFragment();
        fragment.setArguments(extras != null ? extras : new Bundle());
        return fragment;
    }

    @Override
    public void initChildFragment() {
        attentionFragment = AttentionFragment.newInstance(true, new Bundle(getArguments()));
        messageFragment = MessageFragment.newInstance(true, new Bundle(getArguments()));
    }

    /**
     * Switches to the followed-users tab.
     */
    public void setToAttenrion() {
        mRadioGroup.check(R.id.im_tab_attention);
    }
}
