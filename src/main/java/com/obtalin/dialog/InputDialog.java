/*
 * Shows a titled single-field text entry dialog and hands the entered text to an
 * OnConfirmListener. Title, hint, initial text and length limit travel in the arguments bundle,
 * while the listener is set directly on the instance by newInstance. On confirm, the listener is
 * called only when there was no initial text or the text changed. Its return value decides whether
 * the dialog closes. Cancel and unchanged input simply hide the keyboard and close, and show
 * commits its transaction allowing state loss.
 */
package com.obtalin.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;

/**
 * 文本输入对话框
 */
public class InputDialog extends DialogFragment implements View.OnClickListener {

    private EditText inputEdit;
    private OnConfirmListener listener;
    /**
     * Only values above 0 install a length filter; 0 means unlimited.
     */
    private int inputLimit = 0;//输入长度限制
    /**
     * Holds the initial text so confirm can tell whether the user changed anything.
     */
    private String rawInput;

    public static InputDialog newInstance(String title, String hint, String rawInput, int inputLimit, OnConfirmListener listener) {
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("HINT", hint);
        args.putString("INPUT_RAW", rawInput);
        args.putInt("INPUT_LIMIT", inputLimit);

        InputDialog fragment = new InputDialog();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public static InputDialog newInstance(String title, String hint, int inputLimit, OnConfirmListener listener) {
        // A null initial text is read back as "" because Bundle.getString returns the default for
        // a null value.
        return newInstance(title, hint, null, inputLimit, listener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the title is drawn by the layout's own TextView.
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frag_input, container, false);
        inputEdit = (EditText) contentView.findViewById(R.id.input);

        Bundle args = getArguments();
        if (args != null) {
            // newInstance never writes "OUTSIDE_CANCELABLE", so dialogs built through it stay
            // cancelable.
            setCancelable(args.getBoolean("OUTSIDE_CANCELABLE", true));
            inputLimit = args.getInt("INPUT_LIMIT", 0);

            String title = args.getString("TITLE", "");
            String hint = args.getString("HINT", "");
            rawInput = args.getString("INPUT_RAW", "");
            TextView titleTv = (TextView) contentView.findViewById(R.id.title);
            if (!TextUtils.isEmpty(title)) {
                titleTv.setText(title);
            } else {
                // An empty title hides the title view entirely instead of showing a blank line.
                titleTv.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(hint)) {
                inputEdit.setHint(hint);
            }

            if (!TextUtils.isEmpty(rawInput)) {
                inputEdit.setText(rawInput);
            }
        }

        // setFilters replaces any filters the layout declared, so only this length limit applies;
        // a limit of 5 stops input at five characters.
        if (inputLimit > 0) {
            InputFilter.LengthFilter limitFilter = new InputFilter.LengthFilter(inputLimit);
            inputEdit.setFilters(new InputFilter[]{limitFilter});
        }

        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.btn_confirm).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                hideKeyboard(inputEdit);
                dismissAllowingStateLoss();
                break;
            // With initial text "abc", confirming "abc" closes without calling the listener.
            // Confirming "abd" calls it, and a false return keeps the dialog open with the
            // keyboard up. Without a listener the dialog always just closes.
            case R.id.btn_confirm:
                if (listener != null) {
                    String input = inputEdit.getText().toString();
                    //如果输入的内容发生了变化
                    if (TextUtils.isEmpty(rawInput) || !input.equals(rawInput)) {
                        if (listener.onConfirm(input)) {
                            hideKeyboard(inputEdit);
                            dismissAllowingStateLoss();
                        }
                        // Leaves the switch so the unconditional close below is skipped and
                        // closing stays up to the listener's return value.
                        break;
                    }
                }
                hideKeyboard(inputEdit);
                dismissAllowingStateLoss();
                break;
        }
    }

    private void hideKeyboard(EditText editText) {
        // Uses the application context, so this works even if the fragment is already detached.
        InputMethodManager imm = (InputMethodManager) AppApplication.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public interface OnConfirmListener {

        /**
         * 确认按钮的事件处理
         *
         * @param input 输入内容
         * @return 返回true, 对话框将会被关闭
         */
        boolean onConfirm(String input);

    }

    /**
     * 以允许状态丢失的方式提交显示事务
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // The fragment is added without a container, as DialogFragment.show does, but committed so
        // that showing after the host saved its state does not throw.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
