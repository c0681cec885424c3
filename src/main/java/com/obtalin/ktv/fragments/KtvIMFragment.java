/*
 * Hosts the chat UI as child fragments inside a height-capped container. onViewCreated adds or
 * reuses a tagged IMFragment. Choosing a contact in it calls onAction, which swaps in a single
 * tagged IMChatFragment, and onChatClosed removes it again. dismiss hides the friends keyboard,
 * removes this fragment from its parent manager and tells the optional dismiss listener. Children
 * reach the shared emoji area through getEmojiLayout, and the host sizes or hides it through
 * setEmojiHeight and hideEmojiLayout.
 */
package com.obtalin.ktv.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.component.LimitHeightFrameLayout;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.im.fragments.IMChatFragment;
import com.obtalin.im.fragments.IMFragment;
import com.obtalin.util.DensityUtils;

public class KtvIMFragment extends BaseFragment
        implements IMChatFragment.Callback,IMFragment.Listener {

    private View autoSizeView;

    private IMFragment imFragment;

    private LimitHeightFrameLayout contentLayout;
    private View emojiLayout;

    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ktv_im, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        autoSizeView = view.findViewById(R.id.auto_size_view);
        emojiLayout = view.findViewById(R.id.emoji_layout);
        contentLayout = (LimitHeightFrameLayout) view.findViewById(R.id.content_layout);
        // The content may grow to 80% of the screen height; a 2000 px screen caps it at 1600 px.
        contentLayout.setMaxHeight((int) (DensityUtils.getScreenHeightPx() * 0.80f));

        // Looking the child up by tag first reuses an IMFragment restored after recreation, so a
        // second copy is not stacked on top.
        imFragment = (IMFragment) getChildFragmentManager().findFragmentByTag("IMFragment");
        if (imFragment == null) {
            imFragment = IMFragment.newInstance(0, true);
            getChildFragmentManager().beginTransaction().add(R.id.content_layout, imFragment, "IMFragment").commitAllowingStateLoss();
        }
        imFragment.setListener(this);

        autoSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the area outside the content closes the whole chat panel.
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onChatCreated(Fragment fragment) {
    }

    @Override
    public void onAction(int uid, String name) {
        FragmentManager fm = getChildFragmentManager();

        // At most one chat is open: any existing IMChatFragment is removed before the new one is
        // added under the same tag.
        Fragment fragment = fm.findFragmentByTag("IMChatFragment");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        fragment = IMChatFragment.newInstance(uid, name, true);
        ((IMChatFragment) fragment).setCallback(this);
        fm.beginTransaction().add(R.id.content_layout, fragment, "IMChatFragment").commitAllowingStateLoss();
    }

    @Override
    public boolean onBackPressed() {
        dismiss();

        // Back always closes the panel and reports the press as handled.
        return true;
    }

    @Override
    public void dismiss() {
        // imFragment is assigned in onViewCreated, so dismiss must not be called before the view
        // exists.
        imFragment.hideFriendsKeyboard();

        FragmentManager fm = getFragmentManager();
        // With no parent manager, for example when detached, removal is skipped but the listener
        // is still notified.
        if (fm != null) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }

        if (dismissListener != null) {
            // null is passed because there is no DialogInterface behind this panel.
            dismissListener.onDismiss(null);
        }
    }

    @Override
    public View getEmojiLayout() {
        return emojiLayout;
    }

    @Override
    public void onChatClosed(Fragment fragment) {
        getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Sets the emoji area to the given pixel height and shows it; calls made before the view
     * exists are ignored.
     */
    public void setEmojiHeight(int height) {
        if (emojiLayout != null) {
            ViewGroup.LayoutParams lp = emojiLayout.getLayoutParams();
            lp.height = height;
            emojiLayout.setLayoutParams(lp);
            emojiLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmojiLayout() {
        if (emojiLayout != null) {
            emojiLayout.setVisibility(View.GONE);
        }
    }
}
