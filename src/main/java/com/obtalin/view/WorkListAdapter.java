package com.obtalin.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obtalin.R;
import com.obtalin.util.KeywordListener;

/**
 * The search box over a works list: the keyword typed filters the list, and each change is passed
 * to the list as its keyword.
 */
public class WorkListAdapter implements TextWatcher {
    private final EditText searchEdit;
    private final int position;
    private final KeywordListener listener;

    public WorkListAdapter(View root, int position, KeywordListener listener) {
        this.position = position;
        this.listener = listener;
        searchEdit = (EditText) root.findViewById(R.id.et_search);
        searchEdit.addTextChangedListener(this);
    }

    public String getKeyword() {
        return searchEdit.getText().toString().trim();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        listener.setKeyword(position, getKeyword());
    }
}
