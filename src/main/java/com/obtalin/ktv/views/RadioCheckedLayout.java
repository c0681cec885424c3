/*
 * Shows a titled single-choice list. When enabled, the adapter lists every item with a radio image
 * marking the checked one; when disabled, it collapses to the checked item alone with no radio
 * image. Item clicks go to an optional external listener first and then move the check if enabled.
 * init() must run before the other public methods, which all use the adapter.
 */
package com.obtalin.ktv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.AbstractListAdapter;
import com.utils.ViewInject;
import com.utils.ViewUtils;

public class RadioCheckedLayout extends LinearLayout {

    @ViewInject(id = R.id.title)
    private TextView mTitle;
    @ViewInject(id = R.id.list_view)
    private ListView mListView;

    private PrivateAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public RadioCheckedLayout(Context context) {
        this(context, null);
    }

    public RadioCheckedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = View.inflate(context, R.layout.layout_raidio_check_list, this);
        ViewUtils.bindViewIds(this, view, null);
    }

    public void init(int title, int itemsArrayId, int whichToInit, boolean isEnable) {
        // Loads the items from a string-array resource and delegates.
        init(title, getResources().getStringArray(itemsArrayId), whichToInit, isEnable);
    }

    public void init(int title, String[] items, int whichToInit, boolean isEnable) {
        mTitle.setText(title);
        mAdapter = new PrivateAdapter(getContext(), items);
        // Order matters: setChecked runs while the list is still empty, so it only records the
        // index, and setEnable then fills the list. Example: items {"A","B","C"}, whichToInit 1
        // and isEnable false give the single row "B". whichToInit must be a valid index into
        // items.
        mAdapter.setChecked(whichToInit);
        mAdapter.setEnable(isEnable);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The external listener receives the position as shown, which is always 0 when
                // disabled since only one row exists.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent, view, position, id);
                }
                // When disabled, a click is forwarded but does not change the check.
                if (mAdapter.isEnable()) {
                    mAdapter.setChecked(position);
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        mAdapter.setEnable(enabled);
    }

    @Override
    public boolean isEnabled() {
        return mAdapter.isEnable();
    }

    public void setChecked(int which) {
        mAdapter.setChecked(which);
    }

    public int getCurrentChecked() {
        return mAdapter.getCurrentChecked();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private class PrivateAdapter extends AbstractListAdapter<String> {
        private int itemChecked;
        private boolean isEnable;
        /**
         * Full item array; mData holds either all of it or just the checked item.
         */
        private String[] datas;

        public PrivateAdapter(Context context, String[] items) {
            super(context);
            datas = items;
        }

        @Override
        protected ViewHolder createItemHolder(View convertView, int position) {
            DataViewHolder ret = new DataViewHolder();
            ViewUtils.bindViewIds(ret, convertView, null);
            return ret;
        }

        public void setChecked(int which) {
            itemChecked = which;
            // When disabled and already filled, the single shown row is replaced by the new
            // checked item; when enabled, the full list stays and only the radio images change.
            if (!isEnable && getCount() > 0) {
                mData.clear();
                mData.add(datas[which]);
            }
            notifyDataSetChanged();
        }

        public boolean isEnable() {
            return this.isEnable;
        }

        public int getCurrentChecked() {
            return this.itemChecked;
        }

        public void setEnable(boolean enable) {
            // getCount() == 0 forces the first fill even when enable equals the current value, as
            // when init passes false.
            if (this.isEnable != enable || getCount() == 0) {
                this.isEnable = enable;
                if (enable) {
                    mData.clear();
                    for (String text : datas) {
                        mData.add(text);
                    }
                } else {
                    mData.clear();
                    mData.add(datas[itemChecked]);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        protected void bindData(String data, int position, View convertView, ViewGroup parent, ViewHolder holder) {
            DataViewHolder diffHolder = (DataViewHolder) holder;
            diffHolder.text.setText(data);
            if (isEnable) {
                diffHolder.radioImage.setVisibility(VISIBLE);
                // position can be compared to itemChecked directly because in enabled mode mData
                // mirrors datas index for index.
                diffHolder.radioImage.setImageResource(itemChecked == position ? R.drawable.ktv_radio_btn_pressed : R.drawable.ktv_radio_btn);
            } else {
                diffHolder.radioImage.setVisibility(GONE);
            }
        }

        @Override
        public View createItemView(Context context, int position) {
            return View.inflate(context, R.layout.item_ktv_radio_btn, null);
        }

        private class DataViewHolder extends ViewHolder {
            @ViewInject(id = R.id.text)
            public TextView text;
            @ViewInject(id = R.id.radio_check_btn)
            public ImageView radioImage;
        }
    }
}
