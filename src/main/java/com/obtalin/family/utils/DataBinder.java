package com.obtalin.family.utils;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.utils.FinityItemLayout;

/**
 * Cell adapter of a FinityItemLayout rank row: each cell shows a picture, a name and a value
 * that the callback reads off the item. Cells are told apart by position, so getId is not read here.
 */
public class DataBinder<T> implements FinityItemLayout.CellAdapter<LinearLayout, T> {
    private final Callback<T> callback;

    public DataBinder(Callback<T> callback) {
        this.callback = callback;
    }

    @Override
    public LinearLayout createView(ViewGroup parent) {
        LinearLayout cell = new LinearLayout(parent.getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.addView(new ImageView(parent.getContext()));
        cell.addView(new TextView(parent.getContext()));
        cell.addView(new TextView(parent.getContext()));
        return cell;
    }

    @Override
    public void bindView(int i, int width, T model, LinearLayout view) {
        ImageView picView = (ImageView) view.getChildAt(0);
        picView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(callback.getPic(model), picView);
        ((TextView) view.getChildAt(1)).setText(callback.getName(model));
        ((TextView) view.getChildAt(2)).setText(callback.getValue(model));
    }

    public interface Callback<T> {
        int getId(T item);

        String getValue(T item);

        String getName(T item);

        String getPic(T item);
    }
}
