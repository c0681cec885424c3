/*
 * A dialog listing the strings given to newInstance. Both the items and the Parcelable are kept in
 * the arguments and read back when the view is built and when an item is tapped. A tap reports to
 * the listener if one is set and then closes the dialog; the cancel button only closes it.
 */
package com.obtalin.im.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obtalin.R;
import com.obtalin.fragments.NormalDialogFragment;

/**
 * Bottom list of options. A tap reports the position and the Parcelable given to newInstance,
 * then closes the dialog.
 */
public class AttenDialogFragment extends NormalDialogFragment {

    public interface OnItemClickListener {
        /**
         * parent is the list, view the tapped row, position its index in the items array, and data
         * the Parcelable passed to newInstance, which may be null.
         */
        void onClickItem(ViewGroup parent, View view, int position, Parcelable data);
    }

    private OnItemClickListener mListener;

    public static AttenDialogFragment newInstance(String[] items, Parcelable data) {
        AttenDialogFragment fragment = new AttenDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        args.putParcelable("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_attention, container, false);
        ListView list = (ListView) view.findViewById(R.id.list);
        // Each item is shown in the R.id.text view of the simple_textview row layout.
        list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_textview, R.id.text,
                getArguments().getStringArray("items")));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mListener != null) {
                    // The data is read from the arguments at tap time rather than kept in a field.
                    mListener.onClickItem(parent, v, position, getArguments().getParcelable("data"));
                }
                // The dialog closes even when no listener is set.
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }
}
