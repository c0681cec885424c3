/*
 * Shows a CommentList in a RecyclerView, with comments added through add placed at the top. Each
 * row shows the author's nickname, avatar, post time and content, with small emoticons put in by
 * TextUtils. Replies also show a quoted "@nick: text" line whose nickname part is a red,
 * non-underlined link to that user's profile. Row and link clicks read the position from a view
 * tag set during binding, then call the item click listener or look the comment up with getItem.
 * The list object is changed in place, so a caller holding the CommentList passed in sees every
 * add, remove and clear.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.im.utils.TextUtils;
import com.obtalin.model.CommentInfo;
import com.obtalin.model.CommentList;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.IntentHelper;
import com.utils.TimeHelper;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    private CommentList mList;
    private LayoutInflater mInflater;
    private TextUtils mUtils;
    private OnItemClickListener onItemClickListener;
    private int red;

    public CommentAdapter(Context context, CommentList list) {
        mList = list;
        // A null context falls back to the application context, used both for inflating and for
        // the red link colour.
        if (context == null) {
            context = AppApplication.getContext();
        }
        mInflater = LayoutInflater.from(context);
        mUtils = TextUtils.getInstance();
        red = context.getResources().getColor(R.color.defined_red);
    }

    public CommentAdapter setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public void addAll(CommentList list) {
        if (list != null) {
            mList.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the nickname of the first comment by uid in list order, or null when none matches.
     */
    public String getName(int uid) {
        String nick = null;
        for (CommentInfo info : mList) {
            if (info.uid == uid) {
                nick = info.nick;
                break;
            }
        }
        return nick;
    }

    /**
     * Same search as getName, returning that comment's content instead.
     */
    public String getContent(int uid) {
        String content = null;
        for (CommentInfo info : mList) {
            if (info.uid == uid) {
                content = info.content;
                break;
            }
        }
        return content;
    }

    public void add(CommentInfo info) {
        if (info != null) {
            // New comments go to index 0, so they appear at the top.
            mList.add(0, info);
            notifyDataSetChanged();
        }
    }

    /**
     * Out-of-range indexes are ignored instead of throwing.
     */
    public void remove(int index) {
        if (mList != null && index >= 0 && index < mList.size()) {
            mList.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the list's total field rather than its size().
     */
    public int getCommentTotal() {
        return mList.total;
    }

    public CommentList getCommentList() {
        return mList;
    }

    public void clear() {

        if (mList != null) {
            mList.clear();
        }
        notifyDataSetChanged();
    }

    public CommentInfo getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public CommentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.comment_lv_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CommentInfo info = mList.get(position);
        holder.itemname.setText(info.nick);
        // The position tag lets the ClickableSpan find the comment when tapped, and
        // LinkMovementMethod is needed for the span to receive clicks at all.
        holder.tvOriginalComment.setTag(position);
        holder.tvOriginalComment.setMovementMethod(new LinkMovementMethod());
        // A positive toUid marks the comment as a reply; otherwise the quote line is hidden.
        if (info.toUid > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("@").append(info.toNick).append(": ")
                    .append(info.toText);
            final SpannableStringBuilder builder = mUtils
                    .getSmallSpanStrBuilder(sb.toString());
            if (builder != null && info.toNick != null) {
                // The span covers the first toNick.length()+1 characters, the "@" and nickname:
                // for toNick "Ann" it covers characters 0 to 3, "@Ann", leaving out ": ".
                builder.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View v) {
                                        // Looks the comment up again through the tag instead of
                                        // the captured info, so the link follows the position the
                                        // view was last bound to.
                                        Object tag = v.getTag();
                                        if (tag != null) {
                                            int pos = (int) tag;
                                            CommentInfo info = getItem(pos);
                                            IntentHelper.startUserInfoActivity(info.toUid, info.toNick);
                                        }
                                    }

                                    @Override
                                    public void updateDrawState(TextPaint ds) {
                                        ds.setColor(red);
                                        ds.setUnderlineText(false);
                                    }
                                }, 0, info.toNick.length() + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.tvOriginalComment.setText(builder);
            holder.tvOriginalComment.setVisibility(View.VISIBLE);
        } else {
            holder.tvOriginalComment.setVisibility(View.GONE);
        }

        // Content text goes through TextUtils so that small emoticons are put in before it is
        // shown.
        mUtils.replaceSmallFaceIfContain(info.content,
                holder.itempublishcontent, null);
        holder.itemavatar.setUid(info.uid);
        holder.itemavatar.setName(info.nick);
        holder.itempublishtime.setText(TimeHelper.getTimeBySecond(info.createTime));
        ImageLoader.getInstance().displayImage(info.icon, holder.itemavatar,
                AppApplication.getContext().getAvatarOptions());
        // The root's tag carries the position read by both click handlers below.
        holder.root.setTag(position);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, (int) v.getTag());
                }
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onItemClickListener != null ? onItemClickListener.onItemLongClick(v,
                        (int) v.getTag()) : false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final AvatarView itemavatar;
        public final TextView itemname;
        public final TextView itempublishtime;
        public final TextView itempublishcontent;
        public final TextView tvOriginalComment;
        public final View root;

        public ViewHolder(View root) {
            super(root);
            itemavatar = (AvatarView) root.findViewById(R.id.item_avatar);
            itemname = (TextView) root.findViewById(R.id.item_name);
            itempublishtime = (TextView) root.findViewById(R.id.item_publish_time);
            itempublishcontent = (TextView) root.findViewById(R.id.item_publish_content);
            tvOriginalComment = (TextView) root.findViewById(R.id.tv_original_comment);
            this.root = root;
        }
    }
}
