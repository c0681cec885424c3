/*
 * Opens a screen that edits one text in a ContentEditFragment, set up from the intent's title,
 * content, hint and max_length extras. The done button returns the fragment's current text.
 * Leaving any other way keeps the default cancelled result.
 */
package com.obtalin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.fragments.ContentEditFragment;

/**
 * Edits one text (a name, an introduction) on its own screen; "done" returns it as the "content"
 * extra of a RESULT_OK.
 */
public class ContentEditActivity extends BaseActivity implements View.OnClickListener {
    private ContentEditFragment editFragment;

    public static Intent createIntent(Context context, String title, String content, String hint, int maxLength) {
        Intent intent = new Intent(context, ContentEditActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("hint", hint);
        intent.putExtra("max_length", maxLength);
        return intent;
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_content_edit);
        ((TextView) findViewById(R.id.action_title)).setText(getIntent().getStringExtra("title"));
        TextView done = (TextView) findViewById(R.id.action_right);
        done.setText(R.string.done);
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(this);
        // After the activity is recreated, the fragment manager has already restored the fragment.
        // Looking it up first prevents a second copy from being added and keeps the typed text.
        editFragment = (ContentEditFragment) getSupportFragmentManager().findFragmentById(R.id.fl_container);
        if (editFragment == null) {
            editFragment = ContentEditFragment.newFragment(getIntent().getStringExtra("content"),
                    getIntent().getStringExtra("hint"), getIntent().getIntExtra("max_length", -1));
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, editFragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Returns the text as it is at this moment, which may be unchanged from the original.
        setResult(Activity.RESULT_OK, new Intent().putExtra("content", editFragment.getEditString()));
        finish();
    }
}
