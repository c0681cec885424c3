/*
 * Shows the contact list as a RecyclerView with an optional header view, alphabet section titles,
 * and search-mode highlighting. When a header is set it sits at adapter position 0, so every data
 * row moves down by one; methods convert between the two numberings. Sections come from each
 * entry's firstAleph letter, mapped onto PinyinUtils.ALPHABET. In choose mode a boolean array,
 * indexed by data position, records which rows are selected. setIsSearch switches between letter
 * titles and red highlighting of the matched text. setData and appendData replace or extend the
 * list, resize the flags and redraw.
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
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.controller.SearchHeaderController;
import com.obtalin.im.utils.ContactManager;
import com.obtalin.model.FriendInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.PinyinUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 通讯录渲染显示
 */
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> implements SectionIndexer,
        SearchHeaderController.AdapterWithSearchHeader<FriendInfo> {

    private static final String TAG = FriendsAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private List<FriendInfo> mData;

    private boolean mShowTitle; // 是否显示字母
    private boolean mIsSearch; // 是否是搜索
    private boolean mIsHighLight; // 是否高亮
    private boolean mIsChoose; // 是否是可选择的列表

    private boolean[] mFlags; // 是否已经选择
    private OnItemClickListener mItemClickListener;
    /**
     * When non-null, the header takes adapter position 0, so getItemCount, onBindViewHolder and
     * getPositionForSection all add or remove one to match data positions.
     */
    private View mHeaderView; // 头部View
    private DisplayImageOptions mOptions;

    public FriendsAdapter(List<FriendInfo> list) {
        this(list, true, false);
    }

    /**
     * Selection flags are indexed by data position and sized from the list passed here.
     * setData and appendData resize them to the new data size.
     */
    public FriendsAdapter(List<FriendInfo> list, boolean isChoose) {
        this(list, true, false);
        mIsChoose = isChoose;
        // Only choose mode allocates mFlags, so setFlags and the click toggling depend on this
        // branch having run.
        if (mIsChoose) {
            mFlags = new boolean[list.size()];
        }
    }

    /**
     * A null list becomes an empty list, so mData is never null after construction; choose mode
     * stays off here.
     */
    public FriendsAdapter(List<FriendInfo> list, boolean showTitle, boolean isHighLight) {
        mData = list;
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mInflater = LayoutInflater.from(AppApplication.getContext());
        mShowTitle = showTitle;
        mIsHighLight = isHighLight;
        mOptions =  AppApplication.getContext().getAvatarOptions ();
    }

    /**
     * The header holder also runs these lookups against the header view, but onBindViewHolder
     * returns before touching its fields.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder {
        AvatarView icon;
        TextView name;
        TextView text;
        TextView letterTv;
        View content;
        CheckBox chooseCb;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (AvatarView) itemView.findViewById(R.id.im_contact_item_icon);
            text = (TextView) itemView.findViewById(R.id.im_contact_item_content);
            name = (TextView) itemView.findViewById(R.id.im_contact_item_name);
            letterTv = (TextView) itemView.findViewById(R.id.im_contact_item_title);
            content = itemView.findViewById(R.id.im_contact_item_layout);
            chooseCb = (CheckBox) itemView.findViewById(R.id.im_chosen_cb);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only adapter position 0 with a header present gets type 1; every other row is a normal
        // contact row.
        if (position == 0 && mHeaderView != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public FriendsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        if (viewType == 1 && mHeaderView != null) {
            // Every header holder wraps the same mHeaderView instance instead of inflating a new
            // view.
            holder = new ViewHolder(mHeaderView);
        } else {
            View view = mInflater.inflate(R.layout.im_friend_list_item, parent, false);
            holder = new ViewHolder(view);
            // Checkbox visibility is decided once, when the holder is created, and is not changed
            // on later binds.
            if (mIsChoose) {
                holder.chooseCb.setVisibility(View.VISIBLE);
            } else {
                holder.chooseCb.setVisibility(View.GONE);
            }
        }
        return holder;
    }

    public boolean[] getFlags() {
        return mFlags;
    }

    /**
     * Marks only the first entry whose uid matches; an unknown uid leaves all flags unchanged.
     * This relies on choose mode having allocated mFlags.
     */
    public void setFlags(int uid) {
        final int size = mData.size();
        for (int i = 0; i < size; i++) {
            FriendInfo itemData = mData.get(i);
            if (itemData.userInfo.getUid() == uid) {
                mFlags[i] = true;
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (mHeaderView != null) {
            // header view 占据第一项，所以position-1，用于拿mData中实际的数据位置
            if (getItemViewType (position) == 1) {
                return;
            }
            position--;
        }
        // From here position is a data index, so pos and the flag index line up with mData.
        final int pos = position;
        final FriendInfo friendInfo = mData.get(position);
        UserInfo userInfo = friendInfo.userInfo;

        // 设置昵称
        holder.icon.setName(userInfo.getNick());
        holder.icon.setUid(userInfo.getUid());

        // A positive uid loads the URL with the shared avatar options. Otherwise the bundled icon
        // shows first and is replaced only when a non-empty URL exists, loaded without options.
        if (userInfo.getUid() > 0) {
            holder.icon.loadAvatar(userInfo.getAvatarUrl (), mOptions);
        } else {
            holder.icon.setImageResource(R.drawable.secretary_icon);

            String avatar = userInfo.getAvatarUrl ();
            if (avatar != null && avatar.length() > 0) {
                holder.icon.loadAvatar(userInfo.getAvatarUrl(), null);
            }
        }

        // 设置选项的checkbox，以及点击事件
        if (mIsChoose) {
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flip the stored state first, then copy it to the checkbox so the two stay in
                    // step.
                    mFlags[pos] = !mFlags[pos];
                    holder.chooseCb.setChecked(mFlags[pos]);
                }
            });
            // Holders are recycled, so the checked state must be restored from mFlags on each
            // bind.
            holder.chooseCb.setChecked(mFlags[position]);
        } else {
            final int finalPosition = position;
            // With no listener set, this bind attaches no click or long-click handlers.
            if (mItemClickListener != null) {
                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemClickListener.onItemClick(v, finalPosition);
                    }
                });

                holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return mItemClickListener != null ? mItemClickListener.onItemLongClick(v, finalPosition) : false;
                    }
                });
            }
        }

        // 设置对应的首字母title
        final int section = getSectionForPosition(position);
        // The title shows only on the first row of its section. For example, with data letters A,
        // A, B and no header, row 2 has section 3, and getPositionForSection(3) returns 2, so it
        // gets a title. Row 1 has section 1, which maps to 0, not 1, so its title is hidden. With
        // a header, the comparison adds one to position.
        if ((mHeaderView != null ? position + 1 : position) == getPositionForSection(section) && mShowTitle) {
            holder.letterTv.setVisibility(View.VISIBLE);
            holder.letterTv.setText(PinyinUtils.getAlphabet(section));
        } else {
            holder.letterTv.setVisibility(View.GONE);
        }

        // 设置昵称以及正文内容
        if (mIsHighLight && friendInfo.position != null) {
            FriendInfo.Position p = friendInfo.position;
            // Tag 0 highlights a range inside the nickname and shows the id line plain. Any other
            // tag shows the nickname plain and highlights p.start..p.end moved five characters
            // into the formatted id string.
            if (p.tag == 0) {
                // A negative start or an empty range means nothing to highlight.
                if (p.start < 0 || p.end <= p.start) {    // 昵称没有匹配到
                    holder.name.setText(userInfo.getNick());
                } else {
                    String text = userInfo.getNick();
                    SpannableStringBuilder _ssb = new SpannableStringBuilder(text);
                    _ssb.setSpan(new ForegroundColorSpan(Color.RED), p.start, p.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.name.setText(_ssb);
                }

                Resources res = AppApplication.getContext().getResources();
                String text = res.getString(R.string.rc_id, userInfo.getUid());

                holder.text.setText(text);

            } else {
                holder.name.setText(userInfo.getNick());

                Resources res = AppApplication.getContext().getResources();
                String _text = res.getString(R.string.rc_id, userInfo.getUid());

                SpannableStringBuilder _ssb = new SpannableStringBuilder(_text);
                _ssb.setSpan(new ForegroundColorSpan(Color.RED), p.start + 5, p.end + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.text.setText(_ssb);
            }
        } else {
            // Outside highlight mode, the second line shows the signature instead of the id.
            holder.name.setText(userInfo.getNick());
            holder.text.setText(userInfo.getSign());
        }
    }

    /**
     * @return 当前数据
     */
    @Override
    public List<FriendInfo> getRealData() {
         // Returns ContactManager's contact list, not this adapter's mData.
         return ContactManager.getInstance ().getContactList ();
    }

    @Override
    public int getItemCount() {
        // Locks on the current mData object and counts the header as one extra row.
        synchronized (mData) {
            int size = mData.size();
            if (mHeaderView != null) {
                size++;
            }
            return size;
        }
    }

    public FriendInfo getItem(int position) {
        // Takes a data position, not an adapter position; indexes out of range give null.
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    @Override
    public void setHeaderView(View view) {
        // Only stores the view and does not notify, so the extra row appears on the next refresh.
        this.mHeaderView = view;
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public synchronized void setIsSearch(boolean isSearch) {
        // Does nothing unless the mode changes. Entering search turns highlighting on and letter
        // titles off; leaving search restores the reverse.
        if (mIsSearch != isSearch) {
            mIsSearch = isSearch;
            if (mIsSearch) {
                mIsHighLight = true;
                mShowTitle = false;
            } else {
                mIsHighLight = false;
                mShowTitle = true;
            }
        }
    }

    public boolean isSearch() {
        return mIsSearch;
    }

    @Override
    public void appendData(List<FriendInfo> list) {
        if (list != null) {
            mData.addAll (list);
            if (mIsChoose) {
                // Arrays.copyOf pads the new entries with false, so earlier selections keep their
                // indexes.
                mFlags = Arrays.copyOf(mFlags, mData.size());
            }
            notifyDataSetChanged ();
        }
    }

    @Override
    public void setData(List<FriendInfo> list) {
        // Passing the same list reference is a no-op with no redraw.
        if (mData != list) {
            if (list == null) {
                // Null outside search swaps in a fresh empty list. During search the current list
                // is cleared in place.
                if (!mIsSearch) {
                    mData = new ArrayList<> ();
                } else {
                    mData.clear ();
                }
            } else {
                mData = list;
            }

            if (mIsChoose) {
                // The flags are cut or padded with false to the new size; selections follow index,
                // not contact.
                mFlags = Arrays.copyOf(mFlags, mData.size());
            }
            notifyDataSetChanged ();
        }
    }

    @Override
    public void setKeyWord(String word) {
    }

    @Override
    public Object[] getSections() {
        // Section labels are the alphabet array itself, matching the indexes used by the two
        // lookups below.
        return PinyinUtils.ALPHABET;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // 负数索引视为最后一个分区
        if (sectionIndex < 0) {
            // For example, index -1 becomes the last section.
            sectionIndex = PinyinUtils.ALPHABET.length - 1;
        }

        // With a header, section 0 maps to the header row.
        if (mHeaderView != null && sectionIndex == 0) {
            return 0;
        }

        char section = PinyinUtils.ALPHABET[sectionIndex];

        // A linear scan returns the first entry with a matching letter, plus one when a header is
        // shown, or -1 if none match. For example, a first 'B' at data index 2 with a header gives
        // 3.
        int index = 0;
        for (FriendInfo f : mData) {
            if (section == f.firstAleph) {
                if (mHeaderView != null) {
                    index++;
                }
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // "#"映射到最后一个分区，"A"起从分区1开始
        FriendInfo f = mData.get(position);
        // Takes a data position. For example, 'C' gives 'C' - 'A' + 1 = 3, while '#' always gives
        // the last index.
        return f.firstAleph == '#' ? PinyinUtils.ALPHABET.length - 1 : f.firstAleph - 'A' + 1;
    }

    public void setOnItemClickLitener(OnItemClickListener itemClickLitener) {
        this.mItemClickListener = itemClickLitener;
    }
}
