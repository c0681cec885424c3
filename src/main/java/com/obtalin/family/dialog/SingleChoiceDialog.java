/*
 * Shows a list of text rows under an optional title, with at most one row checked, and reports
 * taps to a listener. Callers use one of two newInstance factories: one takes plain strings, the
 * other takes OnItemBindInfo objects whose labels become the row text. onCreate turns either form
 * into the items array. onCreateDialog puts a RecyclerView into an AlertDialog, binds a
 * SingleChoiceAdapter over items and checks the row at position. A tap goes through onItemClick to
 * OnChoiceListener with the row index and row count; onItemClick itself does not change which row
 * is checked.
 */
package com.obtalin.family.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.BaseViewHolder;
import com.utils.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceDialog extends DialogFragment implements BaseRecyclerAdapter2.ContentListener {

    /**
     * selectedPosition is the initially checked index, stored as "position". Plain strings go
     * under "data".
     */
    public static SingleChoiceDialog newInstance(int selectedPosition, String title, String... dataList) {
        SingleChoiceDialog fragment = new SingleChoiceDialog();

        Bundle args =  new Bundle();
        args.putString("title", title);
        args.putStringArray("data", dataList);
        args.putInt("position", selectedPosition);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * dataList is cast to ArrayList, so the caller must pass an ArrayList; its elements are
     * parcelled under "data_List".
     */
    public static SingleChoiceDialog newInstance(int selectedPosition, String title, List<OnItemBindInfo> dataList) {
        SingleChoiceDialog fragment = new SingleChoiceDialog();

        Bundle args =  new Bundle();
        args.putString("title", title);
        args.putParcelableArrayList("data_List", (ArrayList<? extends Parcelable>) dataList);
        args.putInt("position", selectedPosition);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Row items are Parcelable so they can travel in the arguments bundle, and getLabel supplies
     * each row's text.
     */
    public interface OnItemBindInfo extends Parcelable {
        String getLabel();
    }

    private String title;
    private int position;
    private String[] items;
    private List<OnItemBindInfo> itemList;

    private OnChoiceListener listener;

    private SingleChoiceAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            title = getArguments().getString("title", null);
            // "data" is checked first, so the list is read only when no string array was given. A
            // null or empty list leaves items null, which gives zero rows.
            if (getArguments().containsKey("data")) {
                items = getArguments().getStringArray("data");
            } else if (getArguments().containsKey("data_List")) {
                itemList = getArguments().getParcelableArrayList("data_List");
                int size = itemList == null ? 0 : itemList.size();
                if (size > 0) {
                    items = new String[size];
                    for (int i = 0; i < size; i++) {
                        items[i] =  itemList.get(i).getLabel();
                    }
                }
            }

            // When no position was stored, the first row (0) is checked.
            position = getArguments().getInt("position", 0);
        } catch (Exception e) {
            // If reading fails, fields already set keep their values and the rest stay at
            // defaults.
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // A title view is built only for a non-empty title; otherwise the dialog has no title
        // area.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(getContext());
            int padding = DensityUtils.dpToPx(context, 16);
            // Sides and top get 16dp, the bottom half that, for example 8dp.
            titleView.setPadding(padding, padding, padding, padding / 2);
            titleView.setTextColor(0xFF000000);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);

            builder.setCustomTitle(titleView);
        }

        RecyclerView contentView = new RecyclerView(getContext());

        RecyclerViewUtils.setupRecyclerView(contentView);
        contentView.setBackgroundColor(0xFFFFFFFF);
        builder.setView(contentView);

        // The adapter is kept across onCreateDialog calls, so a recreated dialog reuses it and its
        // listener is set only once.
        if (adapter == null) {
            adapter = new SingleChoiceAdapter(items);
            adapter.setContentListener(this);
        }
        contentView.setAdapter(adapter);

        // Applied on every call, so the checked row is reset to the stored position each time the
        // dialog is built.
        adapter.setSelectedPosition(position);

        return builder.create();
    }

    /**
     * Returns the fragment so the call can be chained, for example straight into show.
     */
    public DialogFragment setOnChoiceListener(OnChoiceListener listener) {
        this.listener = listener;

        return this;
    }

    @Override
    public void onItemClick(View v, int position) {
        // Without a listener, taps do nothing; the size passed is the number of rows.
        if (listener != null) {
            listener.onItemSelected(this, position, items.length);
        }
    }

    public interface OnChoiceListener {
        void onItemSelected(DialogFragment which, int position, int size);
    }

    public static class SingleChoiceAdapter extends BaseRecyclerAdapter2 {

        public String[] items;

        /**
         * A negative value leaves every row unchecked.
         */
        private int selectedPosition;

        public SingleChoiceAdapter(String[] items) {
            this.items = items;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public int getDataCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_check_1, parent, false));
        }

        @Override
        public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
            ((BaseViewHolder) holder).bind(position);
        }

        public class ItemViewHolder extends BaseViewHolder {

            public TextView contentView;
            public CheckBox checkBox;

            public ItemViewHolder(View itemView) {
                super(itemView);

                contentView = (TextView) findView(R.id.tv_content);
                checkBox = (CheckBox) findView(R.id.cbo_check);
            }

            @Override
            public void bind(int position) {
                // For "Small\n50 people" the newline is at index 5, so the text from there to the
                // end is drawn at 80 percent size. Text with no newline is drawn at full size.
                String content = items[position];
                if (!TextUtils.isEmpty(content)) {
                    SpannableStringBuilder styledContent = new SpannableStringBuilder(content);
                    int pos = content.indexOf("\n");
                    if (pos != -1) {
                        RelativeSizeSpan span = new RelativeSizeSpan(0.8f);
                        styledContent.setSpan(span, pos, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    contentView.setText(styledContent);
                }

                // Set on every bind, not only when checked, so a recycled row does not keep an
                // earlier check.
                if (selectedPosition >= 0 && selectedPosition == position) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }
        }
    }

}
