/*
 * Shows the end-of-song summary for a KTV round: four integer stats are packed into one
 * comma-separated argument string by newInstance, unpacked in onActivityCreated and written into
 * the first four children of the ll_menu layout. Either close control dismisses the dialog, while
 * the replay control asks NavigationUtils to replay and then dismisses.
 */
package com.obtalin.ktv.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.dialog.BaseCustomDialog;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.DensityUtils;

public class SingOverDialog extends BaseCustomDialog implements View.OnClickListener {
    /**
     * Single Bundle key under which all four stats travel as one string.
     */
    private static String argsKey = "args";
    /**
     * Width in dp; onCreate converts it to pixels for the current screen before sizing the dialog.
     */
    private int dialogWidth = 300;

    private LinearLayout menuLayout;
    private String argsText;

    /**
     * Joins the stats in a fixed order, e.g. (12, 3, 450, 2) is stored as "12,3,450,2".
     * onActivityCreated splits the string and relies on that same order.
     */
    public static SingOverDialog newInstance(int loves, int listenFans, int goldAndGift, int newFocus) {
        SingOverDialog dialog = new SingOverDialog();
        Bundle args = new Bundle();
        args.putString(argsKey, loves + "," + listenFans + "," + goldAndGift + "," + newFocus);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setSize(DensityUtils.dpToPx(getActivity(), dialogWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        disableAnimation();
        // The text is captured here but is only bound to views after onViewCreated has looked up
        // menuLayout.
        argsText = getArguments().getString(argsKey);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_ktv_sing_over, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        menuLayout = (LinearLayout) findView(R.id.ll_menu);
        findView(R.id.close).setOnClickListener(this);
        findView(R.id.img_close).setOnClickListener(this);
        findView(R.id.replay_tv).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An absent or empty string skips binding, leaving the layout's default texts in place.
        if (argsText != null && !argsText.isEmpty()) {
            String[] strings = argsText.split(",");
            bindStats(strings[0], strings[1], strings[2], strings[3]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
            case R.id.img_close:
                dismiss();
                break;
            case R.id.replay_tv:
                NavigationUtils.replay(true);
                // Allowing state loss keeps the dismiss from throwing if the replay navigation has
                // already caused the activity to save its state.
                dismissAllowingStateLoss();
                break;
        }
    }

    /**
     * Needs at least four TextView children in ll_menu, in the order loves, listen fans, gold and
     * gift, new focus; each value is formatted into its string resource.
     */
    private void bindStats(String loves, String listenFans, String goldAndGift, String newFocus) {
        ((TextView)menuLayout.getChildAt(0)).setText(getString(R.string.loves, loves));
        ((TextView)menuLayout.getChildAt(1)).setText(getString(R.string.listen_fans, listenFans));
        ((TextView)menuLayout.getChildAt(2)).setText(getString(R.string.gold_and_gift, goldAndGift));
        ((TextView)menuLayout.getChildAt(3)).setText(getString(R.string.new_focus, newFocus));
    }

    @Override
    protected int getThemeType() {
        return 2;
    }
}
