/*
 * Tells the user they lack coins and offers to open the settings screen, with a checkbox to stop
 * this hint. The checkbox writes its setting as soon as it is toggled, so the choice is kept
 * whichever button closes the dialog.
 */
package com.obtalin.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.activity.SettingActivity;

public class ExchangeHintDialog extends DialogFragment implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private DisplayMetrics displayMetrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.deleteChatRecordDlgStyle);
        builder.setTitle(getString(R.string.lack_of_coin));
        builder.setMessage(R.string.setting_auto_exchange_hint);
        CheckBox checkBox = new CheckBox(getContext());
        // This is set before the listener is attached, so it does not trigger onCheckedChanged.
        checkBox.setChecked(false);
        checkBox.setText(R.string.dont_never);
        checkBox.setPadding((int)(4 * displayMetrics.density), 0, 0, 0);
        checkBox.setOnCheckedChangeListener(this);
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setButtonDrawable(R.drawable.dialog_im_delete_cbo_selector);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Insets the checkbox by 30 dp on the left and 10 dp on top, converted to pixels with the
        // screen density.
        builder.setView(checkBox, (int)(30 * displayMetrics.density), (int)(10 * displayMetrics.density), 0, 0);
        builder.setPositiveButton(R.string.setting, this);
        builder.setNegativeButton(R.string.im_delete_cancel, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button opens SettingActivity; cancel has no listener and just
            // closes the dialog.
            startActivity(new Intent(getContext(), SettingActivity.class));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int color = 0;
        // Checked means the hint is disabled in settings.
        SettingsManager.getInstance().setExchangeHintDisabled(isChecked);
        if (isChecked) {
            color = getResources().getColor(R.color.im_delete_cbo_checked);
        } else {
            color = getResources().getColor(R.color.im_delete_cbo_un_checked);
        }
        // A resolved color of 0 is not applied, which leaves the previous text color.
        if (color != 0) {
            buttonView.setTextColor(color);
        }
    }

}
