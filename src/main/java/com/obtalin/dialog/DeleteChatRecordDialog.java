/*
 * Asks the user to confirm deleting a chat conversation, with a checkbox for also deleting its
 * stored records. The record comes from the arguments Bundle, and the checkbox state comes from a
 * per-user setting read in onCreate. Toggling writes the setting at once and recolors the text.
 * The confirm button then applies the deletion using the latest state.
 */
package com.obtalin.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.im.model.RecordListInfo;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.ChatRecordHelper;

public class DeleteChatRecordDialog extends DialogFragment implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private boolean isAssociated;
    private RecordListInfo recordInfo;
    private DisplayMetrics displayMetrics;

    /**
     * The record is passed as a Serializable in the arguments, so onCreate can read it back under
     * the same key.
     */
    public static DeleteChatRecordDialog newInstance(RecordListInfo recordInfo) {
        DeleteChatRecordDialog deleteChatRecordDialog = new DeleteChatRecordDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Data", recordInfo);
        deleteChatRecordDialog.setArguments(bundle);
        return deleteChatRecordDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();
        recordInfo = (RecordListInfo) getArguments().getSerializable("Data");
        // The setting is keyed by the current token's uid, so the checkbox shows that user's last
        // choice.
        isAssociated = SettingsManager.getInstance().isDeleteAssociated(AppData.getInstance().tokenInfo.uid);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.deleteChatRecordDlgStyle);
        builder.setTitle(R.string.im_delete_hint);
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setTextColor(Color.parseColor("#B5B9BE"));
        checkBox.setText(R.string.im_delete_associated);
        // Pixel sizes come from density. At density 3, for example, the text sits 12 px from the
        // box, and the view is inset 90 px left and 30 px top.
        checkBox.setPadding((int)(4 * displayMetrics.density), 0, 0, 0);
        checkBox.setOnCheckedChangeListener(this);
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setButtonDrawable(R.drawable.dialog_im_delete_cbo_selector);
        // The listener is already set, so checking the box here fires onCheckedChanged when the
        // saved value is true, which writes the same value back. The next line colors the text in
        // both cases.
        checkBox.setChecked(isAssociated);
        updateCheckBoxTextColor(checkBox);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        builder.setView(checkBox, (int)(30 * displayMetrics.density), (int)(10 * displayMetrics.density), 0, 0);
        builder.setPositiveButton(R.string.im_delete_submit, this);
        // A null listener just lets the dialog close on cancel.
        builder.setNegativeButton(R.string.im_delete_cancel, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (recordInfo != null) {
                // Confirming always removes the conversation entry; the stored records for the
                // same uid are deleted only when the checkbox is on.
                ChatMsgHelper.getInstance().removeRecordList(recordInfo.uid);
                if (isAssociated) {
                    ChatRecordHelper.getInstance().deleteRecord(AppData.getInstance().tokenInfo.uid, recordInfo.uid);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsManager.getInstance().setDeleteAssociated(AppData.getInstance().tokenInfo.uid, isChecked);
        isAssociated = isChecked;
        updateCheckBoxTextColor((CheckBox)buttonView);
    }

    private void updateCheckBoxTextColor(CheckBox checkBox) {
        if (isAssociated) {
            checkBox.setTextColor(getResources().getColor(R.color.im_delete_cbo_checked));
        } else {
            checkBox.setTextColor(getResources().getColor(R.color.im_delete_cbo_un_checked));
        }
    }

    /**
     * Exceptions thrown while showing are printed and not rethrown.
     */
    @Override
    public void show(FragmentManager transaction, String tag) {
        try {
            super.show(transaction, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
