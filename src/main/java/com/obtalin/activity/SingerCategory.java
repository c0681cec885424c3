/*
 * Lists the singer categories from a string array resource. A tap opens the artist list, passing
 * that row's name and its 1-based position as "type".
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.manager.ActivityManager;

public class SingerCategory extends BaseActivity {

    private ListView mListView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_singer_category);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.action_title)).setText(R.string.singer_category);
        mListView = (ListView) findViewById(R.id.singer_category_listview);
        final String[] args = getResources().getStringArray(R.array.singer_category_names);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_expand_item, R.id.expand_item_name, args);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SingerCategory.this, ArtistListActivity.class);
                // The type is the position plus one, so the first row sends type 1. The name is
                // the same array entry the row displays.
                intent.putExtra("type", position + 1);
                intent.putExtra("name", args[position]);
                ActivityManager.startActivity(intent);
            }
        });
    }
}
