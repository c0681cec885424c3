/*
 * A bottom dialog that collects a whole number and passes it to ChatNavigator.onNumberInput when
 * submit is pressed. The limits, hint, maximum width in ems and prefilled value come from the
 * arguments. afterTextChanged keeps the field a valid number at or below maxInput and enables
 * submit only for values of at least minInput. When the field gains focus, the soft keyboard is
 * forced open.
 */
package com.obtalin.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.util.ChatNavigator;

public class NumberInputDialog extends BaseCustomDialog implements TextWatcher, View.OnClickListener,View.OnFocusChangeListener{
	
	private TextView submitView;
	private EditText inputEdit;
	private int maxEms;
	private String hint;
	private int minInput;
	private int maxInput;
	/**
	 * A starting value. The field is prefilled only when it is greater than 0.
	 */
	private int currentGold;
	
	public static NumberInputDialog newInstance(String hint,int curentGold,int maxEms,int maxInput,int minInput){
		NumberInputDialog numberInputDialog = new NumberInputDialog();
		Bundle bundle = new Bundle();
		bundle.putString("hint", hint);
		bundle.putInt("max_ems", maxEms);
		bundle.putInt("min_input", minInput);
		bundle.putInt("CurrentGold",curentGold);
		bundle.putInt("max_input", maxInput);
		numberInputDialog.setArguments(bundle);
		return numberInputDialog;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		setGravity(Gravity.BOTTOM);
		maxEms = getArguments().getInt("max_ems",0);
		hint = getArguments().getString("hint");
		// No default is given, so a missing "max_input" reads as 0.
		maxInput = getArguments().getInt("max_input");
		minInput = getArguments().getInt("min_input",0);
		currentGold = getArguments().getInt("CurrentGold",0);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_input, container, false);
	}
	
	@Override
	public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		inputEdit = (EditText) findView(R.id.edit_input);
		inputEdit.setHint(hint);
		inputEdit.setOnFocusChangeListener(this);
		inputEdit.setFocusable(true);
		inputEdit.requestFocus();
		// The watcher is attached before the prefill below, so setText already passes through
		// afterTextChanged.
		inputEdit.addTextChangedListener(this);
		submitView = (TextView) findView(R.id.tv_submit);
		submitView.setOnClickListener(this);
		if (currentGold > 0) {
			inputEdit.setText(String.valueOf(currentGold));
			inputEdit.setSelection(inputEdit.getText().length());
		}
		if (maxEms > 0) {
			inputEdit.setMaxEms(maxEms);
		}
		// An empty field starts with submit disabled. Otherwise the state set by
		// afterTextChanged is kept, and later edits follow it.
		if (TextUtils.isEmpty(inputEdit.getText().toString())) {
			submitView.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			String coinString = inputEdit.getText().toString().trim();
			if (!TextUtils.isEmpty(coinString)) {
				int number = Integer.parseInt(coinString);
				ChatNavigator.onNumberInput(number);
				dismiss();
			}else{
				// An empty field submits 0 instead of staying open.
				ChatNavigator.onNumberInput(0);
				dismiss();
			}
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Deleting from s inside this callback triggers the callback again on the shortened text.
		if (s != null && s.length() > 0) {
			int value;
			try {
				value = Integer.parseInt(s.toString());
			} catch (NumberFormatException e) {
				// Text that fails to parse, such as a value beyond int range, loses its last typed
				// character.
				s.delete(s.length()-1, s.length());
				inputEdit.setSelection(s.length());
				return;
			}
			if (value >= minInput) {
				submitView.setEnabled(true);
			}else{
				submitView.setEnabled(false);
			}
			// A value of 0, including input such as "00", clears the field. The re-entered empty
			// case then enables submit.
			if(value == 0){
				s.delete(0, s.length());
			}else if (value > maxInput) {
				// Input above the maximum drops its last digit. For example, with maxInput 500,
				// typing "5000" goes back to "500".
				s.delete(s.length()-1, s.length());
				inputEdit.setSelection(s.length());
			}
		}else{
			// An empty field enables submit. Submitting then sends 0.
			submitView.setEnabled(true);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			//弹出软键盘
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
}
