/*
 * Shows a string array as a tappable list in an untitled dialog, reports the tapped row to a
 * listener, then closes. newFragment stores the array and a previous position in the arguments
 * bundle and attaches the listener. onCreateView reads both back, and setPosition can overwrite
 * the stored position afterwards.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obtalin.R;

public class ListDialogFragment extends DialogFragment {

    /**
     * Receives the tapped row view, its index, and whatever position the arguments hold at the
     * moment of the tap.
     */
    public interface OnListItemListener {
        void onClick(View view, int position, int oldPosition);
    }

    /**
     * Kept only in memory, not in the arguments, so a dialog that the system rebuilds has no
     * listener and a tap only dismisses it.
     */
    private OnListItemListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = (ListView)inflater.inflate(R.layout.simple_listview, container, false);
        final Bundle bundle = getArguments();
        String[] array = bundle.getStringArray("array");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_textview, R.id.text, array);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null!=mListener) {
                    // The old position is read from the bundle at tap time rather than captured
                    // earlier, so a later setPosition call is seen.
                    mListener.onClick(view, position, bundle.getInt("position"));
                }
                // Dismissal happens whether or not a listener is set.
                dismiss();
            }
        });
        return view;
    }

    public static ListDialogFragment newFragment(String[] array, int position, OnListItemListener listener) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("array", array);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        fragment.setOnListItemListener(listener);
        return fragment;
    }

    public void setPosition(int position) {
        Bundle bundle = getArguments();
        // Before arguments are set the bundle is null and the call does nothing.
        if (null!=bundle) {
            bundle.putInt("position", position);
        }
    }
    public void setOnListItemListener(OnListItemListener listener) {
        mListener = listener;
    }
}
