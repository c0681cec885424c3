/*
 * Makes the layout act as a Checkable by forwarding setChecked, isChecked and toggle to its first
 * direct child that implements Checkable.
 */
package com.obtalin.component;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * 可以选中线型布局
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        Checkable child = getCheckableChild();
        if (null != child) {
            child.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        Checkable child = getCheckableChild();
        if (null != child) {
            return child.isChecked();
        }
        // With no Checkable child, the layout reports unchecked, and setChecked and toggle do
        // nothing.
        return false;
    }

    @Override
    public void toggle() {
        Checkable child = getCheckableChild();
        if (null != child) {
            child.toggle();
        }
    }

    /**
     * Searches only direct children, in index order, on every call. A Checkable nested deeper is
     * not found, and adding or reordering children changes the target.
     */
    private Checkable getCheckableChild() {
        int childCount = getChildCount();
        for (int i=0; i<childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof Checkable) {
                return (Checkable)view;
            }
        }
        return null;
    }
}
