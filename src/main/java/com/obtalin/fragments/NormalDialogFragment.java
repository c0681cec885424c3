package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obtalin.R;

/**
 * 通用的底部对话框fragment
 */

public class NormalDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getStyle());
    }

    /**
     * Subclasses override this to use another dialog style. It is read once, in onCreate.
     */
    public int getStyle() {
        return R.style.DialogStyle;
    }

    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    protected int getWindowAnimations() {
        return R.style.VerSlideAnimation;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is changed here because the dialog already exists by now. Content is pinned
        // to the getGravity edge, the bottom unless a subclass says otherwise.
        Window window = getDialog().getWindow();
        window.setGravity(getGravity());

        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // width is set to the full screen width in pixels, for example 1080 on a 1080-pixel-wide
        // display.
        params.width = dm.widthPixels;
        window.setAttributes(params);

        // 上下出现的动画
        window.setWindowAnimations(getWindowAnimations());
        // The base version returns no content. Subclasses call super for the window setup and
        // inflate their own layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
