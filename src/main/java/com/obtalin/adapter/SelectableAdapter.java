/*
 * Keeps a set of ticked row positions on top of a RecyclerView adapter. toggleSelection and
 * clearSelection change the set, redraw the affected rows and hand the set to the
 * SelectionListener. setEditMode(false) empties it. Subclasses read isEditMode and isSelected when
 * they bind rows.
 */
package com.obtalin.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.Set;
import java.util.TreeSet;

/**
 * A list whose rows can be ticked while it is in edit mode; the listener hears every change of the
 * ticked positions.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public interface SelectionListener {
        void onSelectionChanged(Set<Integer> selected);
    }

    /**
     * A TreeSet keeps the positions in ascending order. The listener and getSelectedPositions both
     * receive this same set, not a copy.
     */
    private final Set<Integer> selected = new TreeSet<>();
    private SelectionListener selectionListener;
    private boolean editMode;

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Leaving edit mode drops the ticks. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            clearSelection();
        }
        notifyDataSetChanged();
    }

    public Set<Integer> getSelectedPositions() {
        return selected;
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public void toggleSelection(int position) {
        // remove returns false when the position was not ticked, so this one call unticks a ticked
        // row and ticks an unticked one.
        if (!selected.remove(position)) {
            selected.add(position);
        }
        notifyItemChanged(position);
        notifySelectionChanged();
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selected);
        }
    }
}
