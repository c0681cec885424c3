/*
 * Shows a message dialog with up to two buttons as a DialogFragment. newInstance puts the message
 * and button labels into the arguments. Listeners and gravity set before the dialog starts are
 * kept in fields. onStart then finds the views and decides which buttons stay visible. show and
 * dismiss both use the state-loss-tolerant calls, so they also work after the host has saved its
 * state.
 */
package com.obtalin.im.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;

public class AlertDialog2 extends DialogFragment implements View.OnClickListener {

	private Button confirmButton;
	private Button cancelButton;
	private View divideLine;
	/**
	 * Applied to the message only in onStart, so setGravity must be called before the dialog
	 * starts; it stays 0 otherwise.
	 */
	private int gravity;
	/**
	 * Kept here because the buttons are still null before onStart, which attaches whatever
	 * listener is stored.
	 */
	private View.OnClickListener confirmListener;
	private View.OnClickListener cancelListener;

	public static AlertDialog2 newInstance(String content, String buttonText, String cancButtonText) {
		AlertDialog2 f = new AlertDialog2();
		Bundle args = new Bundle();
		args.putString("content", content);
		// A null label is stored as an empty string, and onStart hides the confirm button when its
		// label is empty.
		if (buttonText == null) {
			args.putString("button", "");
		} else {
			args.putString("button", buttonText);
		}

		// The cancel button's visibility depends on cancelListener, not on this text.
		if (cancButtonText == null) {
			args.putString("cancButton", "");
		} else {
			args.putString("cancButton", cancButtonText);
		}
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_alert2, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		TextView tv_version = (TextView) getView().findViewById(R.id.tv_version);
		tv_version.setText(getArguments().getString("content"));
		tv_version.setGravity(gravity);
		confirmButton = (Button) getView().findViewById(R.id.btn_confirm);
		String btnText = getArguments().getString("button");
		confirmButton.setText(btnText);
		Button btn_cancel = (Button) getView().findViewById(R.id.btn_cancel);
		btn_cancel.setText(getArguments().getString("cancButton"));
		divideLine = getView().findViewById(R.id.divide_line);
		cancelButton = (Button) getView().findViewById(R.id.btn_cancel);

		// A null confirm listener falls back to this, so a click only dismisses. With no label,
		// the confirm button and divider go and the cancel button gets the lone-button background.
		if (!TextUtils.isEmpty(btnText)) {
			setConfirmListener(confirmListener);
		}else {
			getView().findViewById(R.id.btn_confirm).setVisibility(View.GONE);
			setButtonBackground(btn_cancel);
			divideLine.setVisibility(View.GONE);
		}

		// No cancel listener means no cancel button, and the confirm button's margins are zeroed
		// so it fills the row. If both branches run, both buttons are gone.
		if (cancelListener != null)
			setCancelListener(cancelListener);
		else {
			getView().findViewById(R.id.btn_cancel).setVisibility(View.GONE);
			divideLine.setVisibility(View.GONE);
			setButtonBackground(confirmButton);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getView().findViewById(R.id.btn_confirm).getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			getView().findViewById(R.id.btn_confirm).setLayoutParams(layoutParams);
		}

	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setConfirmListener(View.OnClickListener listener) {
		// Before onStart only the field changes. A null listener installs this dialog's onClick,
		// which dismisses.
		if (confirmButton != null)
			confirmButton.setOnClickListener(listener == null ? this : listener);
		this.confirmListener = listener;
	}

	public void setCancelListener(View.OnClickListener listener) {
		if (cancelButton != null)
			cancelButton.setOnClickListener(listener == null ? this : listener);
		this.cancelListener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	private void setButtonBackground(Button btn) {
		if(btn == null){
			return;
		}
		btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_btn_background_left_right_b));
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// commitAllowingStateLoss lets the dialog be shown after onSaveInstanceState. Other
		// exceptions are printed and swallowed, and the dialog is then not shown.
		try {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {
		// Routed through dismissAllowingStateLoss so the default button handler can dismiss after
		// the state is saved.
		dismissAllowingStateLoss();
	}
}
