/*
 * Backs a list of user search results in which each row shows an avatar, a nickname and a
 * formatted id, paints the first case-insensitive match of the search keyword red, and offers a
 * follow button. Callers pass a list to the constructor or through setData/addAll, set the keyword
 * with setKeyWords, and mark a followed user with addFocus. On every bind, getView reads the
 * shared list, the keyword and each InviteInfo's isUid and isAccept flags. The list is held by
 * reference, so clear and addAll also change the caller's list.
 */
package com.obtalin.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.im.model.InviteInfo;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.utils.LogUtils;

import java.util.List;

public class SearchUserAdapter extends BaseAdapter {
    private List<InviteInfo> mData;
    private LayoutInflater mInflater;
    private DisplayImageOptions mOptions;
    private Resources mRes;
    /**
     * Stored lower-cased so getView can compare it with a lower-cased nickname. It stays unchanged
     * when setKeyWords is given null.
     */
    private String mKeywords;
    private int mKeyId;

    public SearchUserAdapter(List<InviteInfo> data) {
        mData = data;
        mInflater = LayoutInflater.from(AppApplication.getContext());
        mOptions = AppApplication.getContext().getAvatarOptions();
        mRes = AppApplication.getContext().getResources();
    }

    public void setKeyWords(String keyWords){
        if(keyWords != null){
            mKeywords = keyWords.toLowerCase();
        }
    }
    @Override
    public int getCount() {

        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * When no list is held yet, the given one is adopted as is, with no redraw. Otherwise the held
     * list is emptied and refilled through addAll, which redraws only when data is non-null.
     */
    public void setData(List<InviteInfo> data) {
        if (mData == null) {
            mData = data;
        } else {
            mData.clear();
            addAll(data);
        }
    }
    /**
     * Marks the first row whose uid matches as followed and reports whether one was found. It does
     * not call notifyDataSetChanged, so the button keeps its old look until the list is redrawn.
     */
    public boolean addFocus(int udi){
        LogUtils.d("SuerAdapter", "udi:" + udi);
        for(InviteInfo info : mData){
            if(info.uid == udi){
                info.isAccept = true;
                LogUtils.d("SuerAdapter", "isAccept:");
                return true;
            }
        }
        return false;
    }
    public void addAll(List<InviteInfo> data) {
        if (data != null) {
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Standard view recycling: a new row is inflated only when none is offered, and its
        // ViewHolder is kept in the tag so later binds skip the findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.add_user_item, parent, false);

            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder)convertView.getTag();
        }
        final InviteInfo inviteInfo = mData.get(position);
        if (inviteInfo != null) {
            String nick = inviteInfo.nick;
            if (nick != null && mKeywords != null) {
                // For a name search, the match is found in the lower-cased copy but the span is
                // laid on the original text at the same offsets. Example: keyword "Ab" is stored
                // as "ab"; nick "XaBc" lowers to "xabc", so the match is at 1 and characters 1 to
                // 3, "aB", turn red.
                if(!inviteInfo.isUid){
                    nick = nick.toLowerCase();
                    int i = nick.indexOf(mKeywords);
                    if (i >= 0) {
                        SpannableStringBuilder style = new SpannableStringBuilder(inviteInfo.nick);
                        style.setSpan(new ForegroundColorSpan(Color.RED), i, i + mKeywords.length(), Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                        vh.name.setText(style);
                    } else {
                        // Every path sets the text afresh, which also drops a highlight left on a
                        // recycled row.
                        vh.name.setText(inviteInfo.nick);
                    }
                }else{
                    vh.name.setText(inviteInfo.nick);
                }

            } else {
                vh.name.setText(inviteInfo.nick);
            }
            // For an id search, the keyword is looked up in the whole formatted rc_id string
            // rather than in the nickname.
            if(inviteInfo.isUid){
                String id = mRes.getString(R.string.rc_id, inviteInfo.uid);
                int i = id.indexOf(mKeywords);
                if (i >= 0) {
                    SpannableStringBuilder style = new SpannableStringBuilder(id);
                    style.setSpan(new ForegroundColorSpan(Color.RED), i, i + mKeywords.length(), Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                    vh.id.setText(style);
                } else {
                    vh.id.setText(id);
                }
            }else{
                vh.id.setText(mRes.getString(R.string.rc_id, inviteInfo.uid));
            }

            ImageLoader.getInstance().displayImage(inviteInfo.head, vh.icon, mOptions);
            vh.icon.setUid(inviteInfo.uid);
            vh.icon.setName(inviteInfo.nick);
            // The follow button is hidden on the viewer's own row.
            if (inviteInfo.uid == UserInfoManager.getInstance().getMyUid()) {
                vh.accept.setVisibility(View.GONE);
            } else {
                vh.accept.setVisibility(View.VISIBLE);
            }

            // Both branches set text, background, color and listener so a recycled row never keeps
            // the other state. Clearing the listener stops a followed row from sending another
            // follow request.
            if (!inviteInfo.isAccept) {
                vh.accept.setText(R.string.attention);
                vh.accept.setBackgroundResource(R.drawable.button_blue_bg);
                vh.accept.setTextColor(mRes.getColor(R.color.defined_blue));
                vh.accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //关注
                        SongDataMgr.getInstance().addFocus(inviteInfo.uid);
                    }
                });
            } else {
                vh.accept.setText(R.string.focused);
                vh.accept.setBackgroundColor(0);
                vh.accept.setTextColor(mRes.getColor(R.color.defined_light_black));
                vh.accept.setOnClickListener(null);
            }
        }

        return convertView;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    private class ViewHolder {
        public final View root;
        public final AvatarView icon;
        public final TextView name;
        public final TextView id;
        public final TextView accept;
        public ViewHolder(View root) {
            this.icon = (AvatarView) root.findViewById(R.id.icon);
            this.name = (TextView) root.findViewById(R.id.name);
            this.id = (TextView) root.findViewById(R.id.id);
            this.accept = (TextView) root.findViewById(R.id.accept);
            this.root = root;
        }
    }
}
