/*
 * Lets the user pick how much of a location to show. Index 0 is a "not shown" entry, and each
 * later entry comes from the BDLocation in the "location" extra, formed by adding a space and the
 * next address part to the entry before it. The entry equal to the "text" extra becomes the
 * initial selection. mFlags holds one checked state per entry and mLastPos holds the selected
 * index; the row click handler keeps a single flag true, and OK returns the selected string as the
 * "result" extra.
 */
package com.obtalin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.obtalin.R;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.util.LocationHelper;

import java.util.ArrayList;

public class ChooseLocationActivity extends BaseActivity {

    private RecyclerView mRcView;
    private BDLocation mLocation;
    /**
     * A value of 0 selects the "not shown" entry whenever no built entry equals the incoming text.
     */
    private int mLastPos = 0;
    private boolean[] mFlags;

    private ArrayList<String> mData;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choose_location);
        initViews();
    }

    private void initViews() {
        mLocation = getIntent().getParcelableExtra("location");
        String text = getIntent().getStringExtra("text");
        String notShow = getResources().getString(R.string.not_show_location);
        mData = new ArrayList<>();
        mData.add(notShow);
        if (mLocation != null) {
            // One buffer is appended to step by step, so every entry is a prefix of the next one.
            StringBuffer sb = new StringBuffer();
            String taiwan = getString(R.string.taiwan_province_simple);
            // The Taiwan branch adds two entries, the region and then the region plus the city
            // name from LocationHelper. The other branch adds five: country, then province, city,
            // district and street. With a location the list therefore holds 3 or 6 entries, and
            // without one it holds 1.
            if (taiwan.equals(mLocation.getProvince())) {
                sb.append(getString(R.string.taiwan));
                mData.add(sb.toString());
                // Each match overwrites mLastPos. For example, with country A and province B, a
                // text of "A B" sets mLastPos to 2.
                if (sb.toString().equals(text)) { 
                	mLastPos = 1; 
                }
                sb.append(' ').append(LocationHelper.getInstance().getTwCity(mLocation.getCity()));
                mData.add(sb.toString());
                if (sb.toString().equals(text)) { 
                	mLastPos = 2; 
                }
            } else {
                sb.append(mLocation.getCountry());
                mData.add(sb.toString());
                if (sb.toString().equals(text)) { 
                	mLastPos = 1; 
                }
                sb.append(' ').append(mLocation.getProvince());
                mData.add(sb.toString());
                if (sb.toString().equals(text)) { 
                	mLastPos = 2; 
                }
                sb.append(' ').append(mLocation.getCity());
                mData.add(sb.toString());
                if (sb.toString().equals(text)) { 
                	mLastPos = 3; 
                }
                sb.append(' ').append(mLocation.getDistrict());
                mData.add(sb.toString());
                if (sb.toString().equals(text)) { 
                	mLastPos = 4; 
                }
                sb.append(' ').append(mLocation.getStreet());
                mData.add(sb.toString());
                if (sb.toString().equals(text)) { 
                	mLastPos = 5; 
                }
            }
        } else {
            // Without a location only the "not shown" entry exists, so 0 is the only valid
            // selection.
            mLastPos = 0;
        }
        mRcView = (RecyclerView) findViewById(R.id.list);
        SimpleAdapter adapter = new SimpleAdapter();
        mRcView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRcView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_line_drawable));
        mRcView.setAdapter(adapter);
        TextView rightView = findTextViewById(R.id.action_right);
        rightView.setText(R.string.ok);
        rightView.setVisibility(View.VISIBLE);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returns the display string of the selected entry, not its index.
                intent.putExtra("result", mData.get(mLastPos));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        findTextViewById(R.id.action_title).setText(R.string.choose_location);
        // mFlags is sized only after mData is complete, so it has exactly one slot per row, and
        // the initial selection is marked in it.
        mFlags = new boolean[mData.size()];
        mFlags[mLastPos] = true;
    }

    private class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(getLayoutInflater().inflate(R.layout.simple_ck_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            holder.text.setText(mData.get(position));
            // The checkbox is set from mFlags on every bind, so a recycled row never keeps another
            // row's checked state.
            holder.cb.setChecked(mFlags[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the already-selected row does nothing, so the selection can move
                    // but never becomes empty.
                    if (mLastPos != position) {
                        if (mLastPos >= 0) {
                            // Both the flag array and the visible checkbox are updated, which
                            // keeps them in step without rebinding the list.
                            mFlags[mLastPos] = false;
                            ((Holder) mRcView.getChildViewHolder(mRcView.getChildAt(mLastPos))).cb.setChecked(false);
                        }
                        mFlags[position] = true;
                        ((Holder) mRcView.getChildViewHolder(mRcView.getChildAt(position))).cb.setChecked(true);
                        mLastPos = position;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Caches the row's text and checkbox so that binding does not look them up again.
         */
        public class Holder extends RecyclerView.ViewHolder {

            TextView text;
            CheckBox cb;

            public Holder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(R.id.text);
                cb = (CheckBox) itemView.findViewById(R.id.cb);
            }
        }
    }

}
