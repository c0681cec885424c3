package com.obtalin.im.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.im.model.RecordListInfo;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.PushStruct;
import com.obtalin.im.utils.TextUtils;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.TimeFormatHelper;
import com.utils.LogUtils;

import java.util.List;

/**
 * Lists recent conversations, one row per RecordListInfo. Negative uids -2, -3 and -4 get fixed
 * icons and titles instead of a user avatar.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.Holder>{
    private static final String TAG = ChatListAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private List<RecordListInfo> mData;
    private OnItemClickListener mItemClickListener;

    public ChatListAdapter(List<RecordListInfo> linkedList){
        mInflater = LayoutInflater.from(AppApplication.getContext());
        mData = linkedList;
    }

    public void setOnItemClickLitener(OnItemClickListener itemClickLitener){
        mItemClickListener = itemClickLitener;
    }

    public void setData(List<RecordListInfo> data){
        // Passing the adapter's own list back only refreshes; clearing it first would also empty
        // the source and leave no rows.
        if (data == mData) {
            notifyDataSetChanged();
            return;
        }
        // The lock is the list given to the constructor. setData copies into that same instance,
        // so every synchronized block keeps locking one object.
        synchronized (mData){
            //换数据
            mData.clear();
            if (data == null || data.size() == 0) {
                notifyDataSetChanged();
                return;
            }
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mData){
            mData.clear();
        }
        notifyDataSetChanged();
    }

    public RecordListInfo getItem(int position){
        return mData.get(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView;
        convertView = mInflater.inflate(R.layout.im_chat_list_item, parent, false);
        return new Holder(convertView);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final RecordListInfo info = mData.get(position);
        // Only positive uids are looked up. The negative ids handled below skip the lookup, and
        // their name is filled in by their own branch.
        if (info.name == null && info.uid > 0){
            UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(info.uid, true, true, new UserInfoManager.OnUserInfoUpdateListener() {
                @Override
                public void onUpdated(int uid, UserInfo updateInfo, boolean fromCache) {
                    // The callback may arrive after the list has changed or shrunk. The bound
                    // position is range-checked, and the result is written into whichever record
                    // sits there now, then every row is redrawn.
                    if (updateInfo != null && mData.size() > position) {
                        RecordListInfo data = mData.get(position);
                        data.name = updateInfo.getNick();
                        data.iconUrl = updateInfo.getAvatarUrl();
                        notifyDataSetChanged();
                    }
                }
            });
            if (userInfo != null) {
                info.name = userInfo.getNick();
                info.iconUrl = userInfo.getAvatarUrl();
                LogUtils.d("ChatListAdapter", "name:%s", info.name);
                // A user found with no nick shows the uid as text, as the not-found case does.
                if (info.name == null){
                    holder.name.setText(String.valueOf(info.uid));
                } else {
                    holder.name.setText(info.name);
                }
            } else {
                holder.icon.setImageResource(R.drawable.default_avatar);
                holder.name.setText(String.valueOf(info.uid));
            }
        } else {
            holder.name.setText(info.name);
        }
        if (info.read == RecordListInfo.MSG_UNREADED){
            holder.unread.setVisibility(View.VISIBLE);
            int num = ChatMsgHelper.getInstance().getUnReadTotal(info.uid);
            // The badge is capped at two digits: 150 unread shows "99".
            if (num > 99){
                num = 99;
            }
            holder.unread.setText(String.valueOf(num));
        }else{
            holder.unread.setVisibility(View.GONE);
        }
        // The formatted time is cached on the record, so each record formats it only once.
        if (info.timeString == null) {
            info.timeString = TimeFormatHelper.getInstance().getTimeOnlyDay(info.time);
        }
        holder.time.setText(info.timeString);
        if (info.uid == UserInfoManager.PUSH_PROMPT_UID){//提示
            holder.icon.setImageResource(R.drawable.prompt_icon);
            holder.icon.setTag(null);
            holder.name.setText(AppApplication.getContext().getString(R.string.prompt));
            TextUtils.getInstance().replaceSmallFaceIfContain(PushStruct.decodeStringFocus(info.msg, AppApplication.getContext()), holder.text, null);
        }else
        if (info.uid == UserInfoManager.PUSH_COMMENT_UID){//评论
            holder.icon.setImageResource(R.drawable.comment_icon);
            holder.icon.setTag(null);
            holder.name.setText(AppApplication.getContext().getString(R.string.comment));
            TextUtils.getInstance().replaceSmallFaceIfContain(PushStruct.decodeStringFocus(info.msg, AppApplication.getContext()), holder.text, null);
        }else
        if (info.uid == UserInfoManager.PUSH_SERVER_UID){//小秘书
            String iconUrl = info.iconUrl;
            holder.icon.setImageResource(R.drawable.secretary_icon);
            // The secretary icon is set first and stays if no URL is given. A non-empty URL loads
            // over it.
            if (iconUrl != null && iconUrl.length() > 0) {
                holder.icon.loadAvatar(info.iconUrl, null);
            }
            String name = info.name;
            if (name != null && name.length() > 0) {
                holder.name.setText(name);
            }else {
                holder.name.setText(AppApplication.getContext().getString(R.string.secretary));
            }
            String[] msgs = PushStruct.decode(info.msg);
            // The decoded message text is field 6 when present. Shorter payloads show the raw msg.
            if (msgs.length > 6){
                TextUtils.getInstance().replaceSmallFaceIfContain(msgs[6], holder.text, null);
            }else {
                TextUtils.getInstance().replaceSmallFaceIfContain(info.msg, holder.text, null);
            }
        }else{
            TextUtils.getInstance().replaceSmallFaceIfContain(info.msg, holder.text, null);
            holder.icon.loadAvatar(info.iconUrl, AppApplication.getContext().getAvatarOptions());
        }
        holder.icon.setName(info.name);
        holder.icon.setUid(info.uid);
        // Listeners are attached only if one is set when the row is bound. A row bound earlier
        // keeps whatever listener it had before.
        if (mItemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(v, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mItemClickListener != null) {
                        return mItemClickListener.onItemLongClick(v, position);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mData){
            return mData.size();
        }
    }

    /**
     * Caches the row's child views so binding needs no repeated lookups.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        AvatarView icon;
        TextView text;
        TextView name;
        TextView time;
        TextView unread;
        public Holder(View itemView) {
            super(itemView);
            icon = (AvatarView) itemView.findViewById(R.id.im_chat_item_icon);
            text = (TextView) itemView.findViewById(R.id.im_chat_item_content);
            name = (TextView) itemView.findViewById(R.id.im_chat_item_name);
            time = (TextView) itemView.findViewById(R.id.im_chat_item_time);
            unread = (TextView) itemView.findViewById(R.id.im_chat_item_unread);
        }
    }

}
