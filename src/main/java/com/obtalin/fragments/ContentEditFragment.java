/*
 * Shows one text field prefilled from the fragment arguments, with an optional count of characters
 * left that also cuts off typing past the limit. The static newFragment factories put the content,
 * hint and limit into the argument bundle, and onCreateView reads them back to set up the field
 * and the counter. The host reads the result through getEditString. The soft keyboard is shown on
 * request and hidden when the view is destroyed.
 */
package com.obtalin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.R;

public class ContentEditFragment extends BaseFragment {

    /**
     * Set in onCreateView, so it stays null until then; showInputPanel and hideInputPanel check
     * for that.
     */
    private EditText mEt;
    private TextView mLeftNum;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eidt_content, container, false);

        EditText et = (EditText) view.findViewById(R.id.et_sign_input);
        Bundle bundle = getArguments();
        et.setHint(bundle.getString("hintname"));
        et.setText(bundle.getString("content"));
        et.setSelection(et.length());

        // A limit of zero or less, such as the -1 from the two-argument factory, hides the counter
        // and so turns off trimming, because the watcher only acts while the counter is visible.
        final int num = bundle.getInt("num");
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mLeftNum.getVisibility() == View.VISIBLE) {
                    // Example: with num 10 and 12 characters, left is -2 and the replace removes
                    // positions 10 to 12, keeping the first 10. That edit runs this watcher again,
                    // which then finds left 0.
                    int left = num - s.length();

                    if (left < 0) {
                        mLeftNum.setText("0");
                        // 超出就把超出部分从有效部分截取
                        s.replace(num, num - left, "");
                    } else {
                        mLeftNum.setText(String.valueOf(left));
                    }
                }
            }
        });

        mEt = et;

        // The watcher reads this field but is attached earlier; no change fires in between,
        // because setText ran before the watcher was added.
        mLeftNum = (TextView) view.findViewById(R.id.tv_left_count);
        if (num <= 0) {
            mLeftNum.setVisibility(View.GONE);
        } else {
            // Example: num 20 with 5 preset characters shows 15.
            mLeftNum.setText(String.valueOf(num - mEt.length()));
        }

        return view;
    }

    /**
     * Works only after onCreateView has assigned mEt.
     */
    public String getEditString() {
        return mEt.getText().toString();
    }

    public void showInputPanel() {
        if (mEt != null) {
            mEt.requestFocus();
            mEt.setCursorVisible(true);// 显示光标

            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(mEt, InputMethodManager.SHOW_FORCED);
        }
    }

    public void hideInputPanel() {
        if (mEt != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEt.getWindowToken(), 0);// 隐藏键盘
        }
    }

    /**
     * The keyboard is hidden while the field still has its window token, before super tears the
     * view down.
     */
    @Override
    public void onDestroyView() {
        hideInputPanel();
        super.onDestroyView();
    }

    public static ContentEditFragment newFragment(String content, String hintName) {
        return newFragment(content, hintName, -1);
    }
    
    public static ContentEditFragment newFragment(String content, String hintName, int num) {
        ContentEditFragment fragment = new ContentEditFragment();

        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putInt("num", num);
        bundle.putString("hintname", hintName);
        fragment.setArguments(bundle);

        return fragment;
    }
}
