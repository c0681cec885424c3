/*
 * State set by the owner through the IListHeader calls (clip length, layout block and draw
 * listener) is read on each pass by layoutChildren, dispatchDraw and getFixedFirstVisibleItem,
 * while footers are also tracked in a local list so containsFooterView can answer from it.
 */
package com.obtalin.component.stickylistheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The list inside a BaseListHeaderListView: it can clip its top under the pinned header, skip
 * layout passes while blocked, and report each draw to a listener.
 */
public class WrapperViewList extends ListView implements IListHeader {
    private LifeCycleListener lifeCycleListener;
    private final List<View> footerViews = new ArrayList<>();
    private int topClippingLength;
    /**
     * While true, layoutChildren is skipped and the children keep their current positions.
     */
    private boolean blockLayoutChildren;

    public WrapperViewList(Context context) {
        super(context);
    }

    @Override
    public void setBlockLayoutChildren(boolean block) {
        blockLayoutChildren = block;
    }

    @Override
    protected void layoutChildren() {
        if (!blockLayoutChildren) {
            super.layoutChildren();
        }
    }

    /** The first visible item, not counting a row hidden under the clipped top. */
    @Override
    public int getFixedFirstVisibleItem() {
        int first = getFirstVisiblePosition();
        // The first child whose bottom reaches the clip line wins: with a clip of 40, first
        // position 5 and children ending at 30 and 90, the result is 6; with no such child the
        // plain first visible position is returned.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getBottom() >= topClippingLength) {
                return first + i;
            }
        }
        return first;
    }

    @Override
    public void setTopClippingLength(int topClipping) {
        topClippingLength = topClipping;
    }

    @Override
    public void setLifeCycleListener(LifeCycleListener listener) {
        lifeCycleListener = listener;
    }

    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        super.addFooterView(v, data, isSelectable);
        footerViews.add(v);
    }

    @Override
    public boolean removeFooterView(View v) {
        footerViews.remove(v);
        return super.removeFooterView(v);
    }

    @Override
    public boolean containsFooterView(View v) {
        return footerViews.contains(v);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (topClippingLength > 0) {
            canvas.save();
            Rect clip = canvas.getClipBounds();
            // Only the top edge of the current clip is raised, so the other edges stay as they
            // were; restore drops the narrowed clip once the children are drawn.
            clip.top = topClippingLength;
            canvas.clipRect(clip);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
        // Called after every draw, clipped or not.
        if (lifeCycleListener != null) {
            lifeCycleListener.onDispatchDrawOccurred(canvas);
        }
    }

    public interface LifeCycleListener {
        void onDispatchDrawOccurred(Canvas canvas);
    }
}
