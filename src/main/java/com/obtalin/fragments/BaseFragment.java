/*
 * Base for the app's fragments: typed shortcuts that look up child views through getView(), a
 * back-press hook, context and fragment-manager shortcuts, and a visibility setter. Every lookup
 * and setVisible need the fragment's view to exist, from the return of onCreateView until the view
 * is destroyed. On destroy the fragment is handed to a LeakCanary RefWatcher when the application
 * supplies one.
 */
package com.obtalin.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.squareup.leakcanary.RefWatcher;

public class BaseFragment extends Fragment {
    public BaseFragment() {

    }
    //----------------------------------------------------
    public View findViewById(int id) {
        // getView() is null before onCreateView and after onDestroyView, which makes this throw;
        // an id missing from the layout gives null, which the typed casts below pass through.
        return getView().findViewById(id);
    }

    /**
     * Each typed helper throws ClassCastException when the view at that id is of another type.
     */
    public TextView findTextViewById(int id) {
        return (TextView)findViewById(id);
    }

    public ImageView findImageViewById(int id) {
        return (ImageView)findViewById(id);
    }

    public ImageButton findImageButtonById(int id) {
        return (ImageButton)findViewById(id);
    }

    public Button findButtonById(int id) {
        return (Button)findViewById(id);
    }

    public EditText findEditTextById(int id) {
        return (EditText)findViewById(id);
    }

    public RadioButton findRadioButtonById(int id) {
        return (RadioButton)findViewById(id);
    }

    public CheckBox findCheckBoxById(int id) {
        return (CheckBox)findViewById(id);
    }

    public SeekBar findSeekBarById(int id) {
        return (SeekBar)findViewById(id);
    }

    public ProgressBar findProgressBarById(int id) {
        return (ProgressBar)findViewById(id);
    }

    public Switch findSwitchById(int id) {
        return (Switch)findViewById(id);
    }

    public ListView findListViewById(int id) {
        return (ListView)findViewById(id);
    }

    public GridView findGridViewById(int id) {
        return (GridView)findViewById(id);
    }

    public LinearLayout findLinearLayoutById(int id) {
        return (LinearLayout)findViewById(id);
    }

    public FrameLayout findFrameLayoutById(int id) {
        return (FrameLayout)findViewById(id);
    }

    public RelativeLayout findRelativeLayoutById(int id) {
        return (RelativeLayout)findViewById(id);
    }

    public AbsoluteLayout findAbsoluteLayoutById(int id) {return (AbsoluteLayout)findViewById(id);}

    /** True when the fragment has handled back itself. */
    public boolean onBackPressed() {
        // Default for fragments that do not handle back themselves.
        return false;
    }

    @Override
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is detached.
        return this.getActivity();
    }

    public FragmentManager getSupportFragmentManager()
    {
        // Returns the child manager, so fragments added through it nest inside this one.
        return this.getChildFragmentManager();
    }

    public void setVisible(int visibility) {
        getView().setVisibility(visibility);
    }
    //--------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        super.onDestroy();
        RefWatcher refWatcher = AppApplication.getRefWatcher(getContext());
        if (refWatcher != null) {
            // LeakCanary reports the fragment if it is still reachable after garbage collection.
            refWatcher.watch(this);
        }
    }
}
