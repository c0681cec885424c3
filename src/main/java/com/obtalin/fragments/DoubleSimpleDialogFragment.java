/*
 * Dialog that lists pairs of strings as two-line rows, with a check image on the row at the stored
 * position. The newInstance arguments supply the rows. Tapping a row moves the check image, passes
 * the position and any parcelable stored under "info" to the listener, and closes the dialog. The
 * cancel button closes it without calling the listener.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.obtalin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog listing two-line items and marking the selected one
 */
public class DoubleSimpleDialogFragment extends NormalDialogFragment {
    private OnItemPickListener listener;
    private View selectedView;

    /**
     * create new instance
     */
    public static DoubleSimpleDialogFragment newInstance(String[] args, String[] desc, int pos) {
        // pos is the index of the row marked at first. args and desc are paired by index, so desc
        // needs at least as many entries as args.
        DoubleSimpleDialogFragment dialogFragment = new DoubleSimpleDialogFragment();
        Bundle data = new Bundle();
        data.putStringArray("args", args);
        data.putStringArray("desc", desc);
        data.putInt("pos", pos);
        dialogFragment.setArguments(data);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_attention, container, false);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The minimum width is the full screen width in pixels, so the dialog content spans the
        // display.
        view.setMinimumWidth(metrics.widthPixels);
        Bundle data = getArguments();
        ListView lv = (ListView) view.findViewById(R.id.list);
        // Without arguments the list stays empty and only the cancel button is wired.
        if (data != null) {
            String[] args = data.getStringArray("args");
            String[] desc = data.getStringArray("desc");
            List<HashMap<String, String>> info = new ArrayList<>();
            for (int i = 0, s = args.length; i < s; i++) {
                HashMap<String, String> row = new HashMap<>();
                row.put("args", args[i]);
                row.put("desc", desc[i]);
                info.add(row);
            }
            SimpleAdapter adapter = new SimpleAdapter(getContext(), info,
                    R.layout.simple_list_item_2,
                    new String[]{"args", "desc"},
                    new int[]{R.id.text1, R.id.text2}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // getView runs again for reused rows, so the image is hidden on every other
                    // row and selectedView tracks the latest image bound at pos.
                    if (position == getArguments().getInt("pos")) {
                        View image = v.findViewById(R.id.image);
                        selectedView = image;
                        selectedView.setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.image).setVisibility(View.GONE);
                    }
                    return v;
                }
            };
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // newInstance never stores info, so it is null unless the caller adds that key
                    // to the arguments.
                    Bundle data = getArguments();
                    Parcelable info = null;
                    if(data != null)
                        info = data.getParcelable("info");
                    // Hides the previously marked image before marking the tapped row.
                    // dismissAllowingStateLoss lets the dialog close even after its state has been
                    // saved.
                    if (selectedView != null)
                        selectedView.setVisibility(View.GONE);
                    view.findViewById(R.id.image).setVisibility(View.VISIBLE);
                    // The listener is optional; without one, a tap only moves the mark and closes
                    // the dialog.
                    if(listener != null)
                        listener.onItemPick(parent, view, position, info);
                    dismissAllowingStateLoss();
                }
            });
        }
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }


    public void setListener(OnItemPickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the list, the tapped row view, its index and the optional info parcelable.
     */
    public interface OnItemPickListener {
        /**
         * call this when the user pick a item
         */
        void onItemPick(ViewGroup parent, View view, int pos, Parcelable info);
    }
}
