/*
 * Shows a RecyclerView list of friends, with an optional header view at adapter position 0 that
 * shifts every data row down by one. Two lists are kept: mRealData gathers everything passed to
 * notifyDataChanged, while mData holds the rows shown. In search mode with a non-empty keyword,
 * mData takes only friends whose find(keyWord) returns a match position. With highlighting on,
 * that match paints part of the nickname or of the ID text red. Row clicks go to the item click
 * listener and attention icon clicks go to the attention listener, both with the data index.
 */
package com.obtalin.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.controller.SearchHeaderController;
import com.obtalin.model.FriendInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.template.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class AttentionAdapter extends RecyclerView.Adapter<AttentionAdapter.Holder> implements IDataAdapter<List<FriendInfo>>, SearchHeaderController.AdapterWithSearchHeader<FriendInfo> {
    /**
     * mData is the displayed list and may be the very list passed to the constructor; mRealData
     * accumulates every list given to notifyDataChanged, unfiltered.
     */
    private List<FriendInfo> mData, mRealData = new ArrayList<>();
    private LayoutInflater mInflater;
    private OnItemClickListener mItemClickListener;
    private OnAttentionItemListener mItemListener;
    private DisplayImageOptions mOptions;
    private String keyWord = "";
    /**
     * Both flags change together in setIsSearch: entering search turns highlighting on, leaving it
     * turns it off.
     */
    private boolean mIsHighLight, mIsSearch;

    static public class Holder extends RecyclerView.ViewHolder {
        AvatarView icon;
        TextView name;
        TextView text;
        ImageView attentionIcon;

        public Holder(View itemView, boolean isHeader) {
            super(itemView);
            if(!isHeader) {
                icon = (AvatarView) itemView.findViewById(R.id.im_contact_item_icon);
                text = (TextView) itemView.findViewById(R.id.im_contact_item_content);
                name = (TextView) itemView.findViewById(R.id.im_contact_item_name);
                attentionIcon = (ImageView) itemView.findViewById(R.id.im_contact_item_attention);
            }
        }
    }
    public void setOnAttentionItemListener(OnAttentionItemListener listener) {
        mItemListener = listener;
    }

    public interface OnAttentionItemListener {
        void onClick(AttentionAdapter l, View view, int position);
    }

    public void setOnItemClickLitener(OnItemClickListener itemClickLitener) {
        mItemClickListener = itemClickLitener;
    }

    public AttentionAdapter(List<FriendInfo> list) {
        mData = list;
        // A null list becomes an empty one so later clear and addAll calls need no null check.
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mInflater = LayoutInflater.from(AppApplication.getContext());
        mOptions = AppApplication.getContext().getAvatarOptions();
    }

    @Override
    public void setData(List<FriendInfo> list) {
        // Clears and refills the same list object, so a list handed to the constructor changes as
        // well; mRealData is left untouched.
        mData.clear();
        if (list != null && list.size() > 0) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public void setKeyWord(String keyWord) {
        // Only stores the keyword; it takes effect on the next notifyDataChanged, and only while
        // search mode is on.
        this.keyWord = keyWord;
    }

    /**
     * Adds without notifying, so callers must trigger a redraw themselves.
     */
    public void addAll(List<FriendInfo> list) {
        if (list != null) {
            mData.addAll(list);
        }
    }

    public void remove(int position) {
        // The position indexes mData directly, with no header offset.
        if (mData != null && mData.size() > position) {
            mData.remove(position);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        synchronized (mData) {
            mData.clear();
        }
        notifyDataSetChanged();
    }

    public FriendInfo getItem(int i) {
        return mData != null && i < mData.size() ? mData.get(i) : null;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder;
        // View type 1 exists only at position 0 with a header set; the header holder leaves its
        // child fields null.
        if (viewType == 1 && mHeaderView != null) {
            holder = new Holder(mHeaderView, true);
        } else {
            View view = mInflater.inflate(R.layout.im_contact_list_item, parent, false);
            holder = new Holder(view, false);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        int position_;
        // With a header, adapter position 1 maps to data index 0, e.g. position 3 reads
        // mData.get(2); the header row itself is not bound.
        if(mHeaderView != null) {
            if(getItemViewType(position) == 1) {
                return;
            }
            position_ = position - 1;
        } else {
            position_ = position;
        }
        final FriendInfo friendInfo = mData.get(position_);
        final UserInfo info = friendInfo.userInfo;
        holder.icon.setName(info.getNick());
        holder.icon.setUid(info.getUid());
        holder.icon.loadAvatar(info.getAvatarUrl(), mOptions);
        setAttention(position_, info, holder.attentionIcon);
        // Listeners capture the data index, not the adapter position, so callers get indices into
        // getData().
        final int finalPosition = position_;
        if (mItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(v, finalPosition);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mItemClickListener != null ?
                            mItemClickListener.onItemLongClick(v, finalPosition) : false;
                }
            });
        }
        // Plain text unless highlighting is on and find() recorded a match for this friend.
        if (!mIsHighLight || friendInfo.position == null) {
            holder.name.setText(info.getNick());
            holder.text.setText(info.getSign());
        } else {
            FriendInfo.Position pos = friendInfo.position;
            // Tag 0 applies the range to the nickname and shows the formatted ID plainly; any
            // other tag applies it to the formatted ID string shifted right by five characters,
            // e.g. start 2, end 4 colours characters 7 and 8.
            if (pos.tag == 0) {
                // An empty or negative range falls back to the plain nickname.
                if(pos.start >= 0 && pos.end > pos.start) {
                    String nick = info.getNick();
                    SpannableStringBuilder styled = new SpannableStringBuilder(nick);
                    styled.setSpan(new ForegroundColorSpan(Color.RED), pos.start, pos.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.name.setText(styled);
                } else {
                    holder.name.setText(info.getNick());
                }
                final Resources res = AppApplication.getContext().getResources();
                String str = res.getString(R.string.rc_id, info.getUid());
                holder.text.setText(str);
            } else {
                holder.name.setText(info.getNick());
                final Resources res = AppApplication.getContext().getResources();
                String str = res.getString(R.string.rc_id, info.getUid());
                SpannableStringBuilder styled = new SpannableStringBuilder(str);
                styled.setSpan(new ForegroundColorSpan(Color.RED), pos.start + 5, pos.end + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.text.setText(styled);
            }
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        // Counts one extra row for the header, e.g. 10 friends with a header gives 11.
        synchronized (mData) {
            int size = mData.size();
            return mHeaderView != null ? size + 1 : size;
        }
    }

    private View mHeaderView;

    @Override
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && mHeaderView != null ? 1 : 0;
    }

    @Override
    public void notifyDataChanged(List<FriendInfo> userInfos, boolean isRefresh) {
        // A refresh resets both lists; otherwise the new page is appended to them.
        if (isRefresh) {
            mRealData.clear();
            mData.clear();
        }
        mRealData.addAll(userInfos);
        // Each incoming friend gets its position field set from find(keyWord), null on no match,
        // and only matches go into mData while mRealData still takes all. Only the incoming list
        // is filtered, not rows already shown.
        if (mIsSearch && !keyWord.isEmpty()) {
            int length = userInfos.size();
            List<FriendInfo> data = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                FriendInfo info = userInfos.get(i);
                FriendInfo.Position pos = info.find(keyWord);
                info.position = pos;
                if (pos != null) {
                    data.add(info);
                }
            }
            mData.addAll(data);
        } else {
            mData.addAll(userInfos);
        }
        notifyDataSetChanged();
    }

    @Override
    public List<FriendInfo> getData() {
        return mData;
    }

    @Override
    public List<FriendInfo> getRealData() {
        return mRealData;
    }

    @Override
    public boolean isEmpty() {
        // Empty only when both lists are empty, so a search with no hits still counts as non-empty
        // while mRealData has rows.
        return mData == null || (mData.isEmpty() && mRealData.isEmpty());
    }

    protected boolean canChat(UserInfo info) {
        return true;
    }

    /**
     * Called from every bind; the click passes the data index, header already subtracted, to the
     * attention listener.
     */
    protected void setAttention(final int position, UserInfo userInfo, ImageView attentionIcon) {
        attentionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemListener != null) {
                    mItemListener.onClick(AttentionAdapter.this, view, position);
                }
            }
        });
    }

    @Override
    public synchronized void setIsSearch(boolean search) {

        // Changing mode does not refilter mData; filtering applies to data passed to
        // notifyDataChanged afterwards.
        if (mIsSearch != search) {
            mIsSearch = search;
            if (mIsSearch) {
                mIsHighLight = true;
            } else {
                mIsHighLight = false;
            }
        }
    }

    @Override
    public void appendData(List<FriendInfo> list) {
        // Appends to the shown list only; unlike notifyDataChanged, mRealData is not updated.
        if (list != null) {
            mData.addAll(list);
            notifyDataSetChanged();
        }
    }
}
