/*
 * A DialogFragment base that picks a theme from getThemeType in onCreate and applies a stored
 * window size, gravity and animation when the dialog is shown. Subclasses call setSize, setGravity
 * or disableAnimation beforehand. These values are written to the window only in the show listener
 * that onCreateDialog installs. show and showSafely catch exceptions thrown while showing.
 */
package com.obtalin.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obtalin.R;

public class BaseCustomDialog extends DialogFragment {

    /**
     * Window size in pixels; both values stay 0 unless setSize is called.
     */
    private int width;
    private int height;
    private int gravity = Gravity.CENTER;
    private boolean animate = true;
    private int windowAnimation = R.style.VerSlideAnimation;
    private DialogInterface.OnDismissListener dismissListener;
    private int dialogStyle = STYLE_NO_TITLE;
    private DisplayMetrics displayMetrics;

    protected DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();
        int theme = 0;
        // 1 普通样式，2 透明样式
        switch (getThemeType()) {
            case 1 :
                theme = R.style.DialogStyle;
                break;
            case 2 :
                theme = R.style.DialogStyle_Transparent;
                break;
        }
        // Any theme type other than 1 or 2 leaves theme at 0, so setStyle is skipped and the
        // default DialogFragment style stays.
        if (theme > 0) {
            setStyle(getDialogStyle(), theme);
        }
    }

    /**
     * 设置窗口大小
     * @param width
     * @param height
     */
    protected void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * 设置窗口位置
     * @param gravity
     */
    protected void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * 关闭动画
     */
    protected void disableAnimation() {
        this.animate = false;
    }

    private void applyWindowParams() {
        Dialog dialog = getDialog();
        // Returns quietly if the dialog or its window is not available yet.
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        // The animation is set only while enabled, so calling disableAnimation after the dialog is
        // shown does not affect that showing.
        if (animate) {
            window.setWindowAnimations(windowAnimation);
        }
        window.setAttributes(params);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                applyWindowParams();
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    protected <T extends View> T findView(int viewId) {
        return getView().findViewById(viewId);
    }
    
    /**
     * Rounds to the nearest pixel, e.g. density 2.75 and 10 dp gives 27.5 + 0.5 = 28 px. onCreate
     * must have run first, since displayMetrics is set there.
     */
    protected int dpToPx(int dp) {
        return (int)(getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Subclasses override this and return 2 to get the transparent style.
     */
    protected int getThemeType() {
        return 1;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows with a null tag and reports whether the call went through; it returns false when
     * showing threw.
     */
    public boolean showSafely(FragmentManager transaction) {
        try {
            super.show(transaction, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected int getDialogStyle() {
        return dialogStyle;
    }

}
