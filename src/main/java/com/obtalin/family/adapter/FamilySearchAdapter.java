/*
 * Shows families from a name search, appending further result pages through addData, and colours
 * the first occurrence of the current keyword red in each name. The keyword is read at bind time,
 * so setKeyword only affects rows bound after it.
 */
package com.obtalin.family.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.util.BaseViewHolder;

import java.util.List;

/**
 * Families found by name; the searched keyword is coloured in each name.
 */
public class FamilySearchAdapter extends BaseRecyclerAdapter2<FamilyInfo> {
    /**
     * Null or empty turns the highlighting off.
     */
    private String keyword;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Appends after the rows already shown rather than replacing them, then rebinds all rows.
     */
    public void addData(List<FamilyInfo> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_search, parent, false)) {
            @Override
            public void bind(int position) {
                FamilyInfo family = getItem(position);
                Glide.with(itemView.getContext()).load(family.pic).placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar).into((ImageView) findView(R.id.avatar));
                // A null name is shown as empty text, so indexOf and the span always work on a
                // real string.
                SpannableString name = new SpannableString(family.name == null ? "" : family.name);
                // indexOf is case-sensitive and finds only the first match: for the name
                // "Sunflower" and the keyword "flow" start is 3 and the span runs from 3 up to 7,
                // exclusive.
                int start = TextUtils.isEmpty(keyword) ? -1 : name.toString().indexOf(keyword);
                if (start >= 0) {
                    name.setSpan(new ForegroundColorSpan(Color.RED), start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((TextView) findView(R.id.tv_name)).setText(name);
                ((TextView) findView(R.id.tv_content)).setText(family.desc);
            }
        };
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(position);
    }
}
