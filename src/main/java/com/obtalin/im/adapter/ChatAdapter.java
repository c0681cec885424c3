/*
 * Renders a one-to-one chat conversation as a RecyclerView list and picks a layout for each
 * message from its ChatInfo type: system lines, text bubbles from either side, song, chorus and
 * share cards, and decoded push prompts such as follows or comments. getItemViewType folds the
 * prompt types into codes of 100 and above, so onCreateViewHolder can choose a prompt or comment
 * layout. onBindViewHolder then hands each row to bindSysView, bindChatView or bindPromptView.
 * Bound data reaches the click handlers through view tags. Song lookups started by onItemClick
 * finish in onEventMainThread, which relies on the loading dialog that onItemClick created and on
 * the EventBus registration made in the constructor and removed by gc.
 */
package com.obtalin.im.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.AvatarView;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.fragments.ListDialogFragment;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.utils.PushStruct;
import com.obtalin.im.utils.TextUtils;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongSummary;
import com.obtalin.model.UserInfo;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.PlayerHelper;
import com.obtalin.util.StringUtils;
import com.obtalin.util.TimeFormatHelper;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message type codes used throughout: 2 is a system line, 3 and 4 are push prompts, odd codes
 * other than 5 are drawn on the local user's side, and 7 and up are song cards.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ChatAdapter.class.getSimpleName();

    /**
     * Avatar URLs for both sides, filled lazily by onBindViewHolder the first time the user
     * records can supply them, then reused for every row.
     */
    private String mMeUrl;
    private String mOtherUrl;

    private List<ChatInfo> mData;
    private LayoutInflater mInflater;

    private TextUtils mUtils;
    /**
     * The conversation partner's uid; a negative value marks a system sender, and bindChatView
     * then decodes the content instead of showing it as typed.
     */
    private int mUid;
    private int mMeUid;
    private String mName;
    private DisplayImageOptions mOptions;
    private Resources mRes;
    private ListDialogFragment mDialogFragment;

    /**
     * Bound to the main looper so that notifyChange can be called from any thread while
     * notifyDataSetChanged still runs on the UI thread.
     */
    private Handler mHandler = new Handler(AppApplication.getContext().getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };
    /**
     * Loading dialog created by onItemClick and read by onEventMainThread to decide whether a
     * song-info result is still awaited.
     */
    private AlertLoadingDialog mDialog;

    /**
     * Uses the current activity for the inflater and registers with EventBus at once, so each
     * adapter built here must later be released through gc.
     */
    public ChatAdapter(List<ChatInfo> list, int uid, String name) {
        mData = list;
        mInflater = LayoutInflater.from(ActivityManager.getInstance().currentActivity());
        mUtils = TextUtils.getInstance();
        mUid = uid;
        mMeUid = AppData.getInstance().tokenInfo.uid;
        mName = name;
        mOptions = AppApplication.getContext().getAvatarOptions();
        mRes = AppApplication.getContext().getResources();
        EventBus.getDefault().register(this);
    }

    /**
     * The last parent handed to onCreateViewHolder, kept so the item click callbacks can report
     * it.
     */
    private ViewGroup parent;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        this.parent = parent;
        // Prompt codes arrive as 100 plus their second type, so any code of 100 or more is routed
        // to case 3 first.
        int viewType = itemViewType >= 100 ? 3 : itemViewType;
        LogUtils.e(getItem(0).content+"   "+getItem(0).type +  "       "+itemViewType);
        RecyclerView.ViewHolder holder;
        View view = null;
        switch (viewType) {
            case 2:
                view = mInflater.inflate(R.layout.im_chat_sys_item, parent, false);
                holder = new Holder(view, viewType);
                break;
            case 3:
            case 4:
                // Recovers the second type. For example, a type-4 row whose decoded first field is
                // 6 arrives as 106, becomes 6 and gets the comment layout. A type-3 row that
                // cannot be decoded arrives as 103 and also gets the comment layout.
                viewType = itemViewType - 100;
                if (viewType == 3 || viewType == 6) {
                    view = mInflater.inflate(R.layout.im_chat_comment_item, parent, false);
                } else {
                    view = mInflater.inflate(R.layout.im_chat_propmt_item, parent, false);
                }
                // Both prompt layouts share a PromptHolder; the comment layout adds the which-song
                // line.
                holder = new PromptHolder(view);
                break;
            default:
                // Every remaining code, including 0, 1, 5 and the card codes 7 to 12, gets its
                // layout from getLayoutByType. The Holder is given the same code so it looks up
                // matching views.
                view = mInflater.inflate(getLayoutByType(viewType), parent, false);
                holder = new Holder(view, viewType);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the raw type and not the 100-based code, so prompts of every second type reach
        // bindPromptView.
        int viewType = getRealViewType(position);
        UserInfo meInfo = UserInfoManager.getInstance().getMyInfo();
        if (mMeUrl == null && meInfo != null) {
            mMeUrl = meInfo.getAvatarUrl();
        }
        // The partner's URL is only looked up for positive uids; system senders never get a cached
        // URL.
        if (mOtherUrl == null && mUid > 0) {
            UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(mUid, true, true, null);
            if (userInfo != null) {
                mOtherUrl = userInfo.getAvatarUrl();
            }
        }

        switch (viewType) {
            case 2:
                bindSysView((Holder) holder, position);
                break;
            case 3:
            case 4:
                bindPromptView((PromptHolder) holder, position);
                break;
            default:
                bindChatView((Holder) holder, position);
                break;
        }
        // Holders are recycled, so the position is stored on the view at each bind. The listeners
        // read it back when clicked instead of keeping the position they were built with.
        holder.itemView.setTag(position);
        if (mItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    mItemClickListener.onItemClick(parent, v, pos, v.getId());
                }
            });
        }
        if (mItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = (int) v.getTag();
                    return mItemLongClickListener.onItemLongClick(parent, v, pos, v.getId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = getRealViewType(position);
        if (viewType == 3 || viewType == 4) {
            // Adding 100 keeps prompt codes apart from the chat codes 0 to 12 while still carrying
            // the second type to onCreateViewHolder.
            return 100 + getRealSecondViewType(viewType, position);
        }
        return viewType;
    }

    /**
     * Returns the first decoded field when the content decodes into at least three fields,
     * otherwise the incoming type. The field must be numeric, since Integer.valueOf throws on
     * anything else.
     */
    private int getRealSecondViewType(int viewType, int position) {
        ChatInfo info = getItem(position);
        String msg = info.content;
        String[] msgs = PushStruct.decode(msg);
        if (msgs != null && msgs.length >= 3) {
            viewType = Integer.valueOf(msgs[0]);
        }
        return viewType;
    }

    public int getRealViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so an id follows the slot and not the message in it.
        return position;
    }

    public ChatInfo getItem(int position) {
        // Returns null only when no list was given; positions outside the list still make List.get
        // throw.
        return mData == null ? null : mData.get(position);
    }


    /**
     * Called by EventBus on the main thread. Only the song-loaded event is handled, and only while
     * the loading dialog from onItemClick is still showing; a result that arrives after the dialog
     * was closed is ignored.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case ClientEvent.B_GET_SONG_OVER:
                Object obj = event.data;
                Dialog dialog = mDialog.getDialog();
                if (dialog != null && dialog.isShowing()) {
                    mDialog.dismiss();
                    // A null payload means the lookup failed.
                    if (obj == null) {
                        TipHelper.showShort(R.string.get_song_failed, Gravity.CENTER);
                        return;
                    }
                    if (obj instanceof SongSummary) {
                        SongSummary info = (SongSummary) obj;
                        if (NetWorkUtil.isCanPlay(ActivityManager.getInstance().currentActivity())) {
                            Activity activity = ActivityManager.getInstance().currentActivity();
                            Intent intent = new Intent(activity, WorkActivity.class);
                            // If this song is already playing, the player screen is simply brought
                            // up, so playback is not restarted.
                            if (PlayerHelper.isSongPlaying(info.songID)) {
                                activity.startActivity(intent);
                            } else {
                                // Otherwise a one-song playlist is built and opened in the shared
                                // engine before the screen starts.
                                Playlist playlist = new Playlist();
                                playlist.addSongSummary(info);
                                PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
                                engine.openPlaylist(playlist);
                                // Videos are stopped here and flagged with the play extra for the
                                // player screen to start; audio starts at once.
                                if (info.isVedio) {
                                    intent.putExtra("play", true);
                                    engine.stop();
                                } else {
                                    engine.play();
                                }
                                intent.putExtra("info", info);
                                activity.startActivity(intent);
                            }
                        }
                    } else {
                        // Any payload that is neither null nor a song summary is taken as an
                        // integer error code and shown as its mapped message.
                        int msgId = (int) obj;
                        String msg = Util.getErrorMsg(msgId);
                        TipHelper.showShort(msg, Gravity.CENTER);
                    }
                }
                break;
        }
    }

    /**
     * Views for push prompts; which is the song line shown only on comment prompts.
     */
    private class PromptHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView time;
        AvatarView avatar;
        TextView subTitle;

        // song comment
        TextView which;

        public PromptHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.im_chat_item_avatar);
            title = (TextView) itemView.findViewById(R.id.im_chat_item_type);
            subTitle = (TextView) itemView.findViewById(R.id.im_chat_item_content);
            time = (TextView) itemView.findViewById(R.id.im_chat_item_time);
            which = (TextView) itemView.findViewById(R.id.im_chat_item_which);
        }

    }

    /**
     * Holds the views of system, text and card rows. The code passed at creation decides which
     * views are looked up and which listeners are attached, so that work happens once per holder
     * and not at each bind.
     */
    class Holder extends RecyclerView.ViewHolder {

        // 文本消息、领唱
        AvatarView avatar;
        TextView msg;
        TextView time;

        // 文本、音频多功能
        LinearLayout multiLayout;

        // 合唱信息
        TextView name;

        TextView songName;
        TextView songArtist;
        ImageView songCover;
        View joinView;

        public Holder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 2:
                    time = (TextView) itemView.findViewById(R.id.im_chat_item_time);
                    msg = (TextView) itemView.findViewById(R.id.im_chat_item_msg);
                    break;
                default:
                    time = (TextView) itemView.findViewById(R.id.im_chat_item_time);
                    avatar = (AvatarView) itemView.findViewById(R.id.im_chat_item_avatar);
                    msg = (TextView) itemView.findViewById(R.id.im_chat_item_msg);
                    // Codes under 7 are text bubbles: only type 0 has the multi layout used for
                    // mixed content, and every bubble copies its text to the clipboard on long
                    // press.
                    if (viewType < 7) {
                        if (viewType == 0) {
                            multiLayout = (LinearLayout) itemView.findViewById(R.id.im_chat_item_multi_layout);
                        }

                        msg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                ClipboardManager cm = (ClipboardManager) AppApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("copy", ((TextView) view).getText());
                                cm.setPrimaryClip(clip);
                                TipHelper.showShort(R.string.copy_over, Gravity.CENTER);
                                return true;
                            }
                        });
                    } else {
                        songName = (TextView) itemView.findViewById(R.id.item_name);
                        songArtist = (TextView) itemView.findViewById(R.id.item_artist);
                        songCover = (ImageView) itemView.findViewById(R.id.item_icon);
                        joinView = itemView.findViewById(R.id.join_chorus);
                        // Codes 7 to 10 hide the join button and artist line. Codes 11 and 12 show
                        // them, and the join button opens song info for the id that bindChatView
                        // stored on the cover.
                        if (viewType < 11) {
                            joinView.setVisibility(View.GONE);
                            songArtist.setVisibility(View.GONE);
                            joinView.setOnClickListener(null);
                        } else {
                            joinView.setVisibility(View.VISIBLE);
                            songArtist.setVisibility(View.VISIBLE);
                            joinView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Object obj = songCover.getTag();
                                    if (obj != null && obj instanceof Integer) {
                                        IntentHelper.startSongInfoActivity((int) songCover.getTag(), true);
                                    }
                                }
                            });
                        }

                        // A tap on the card body prefers the song id on the cover tag. If there is
                        // none, it uses the share URL stored on the message tag.
                        View parent = (View) joinView.getParent();
                        parent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Object obj = songCover.getTag();
                                if (obj != null && obj instanceof Integer) {
                                    int songId = (Integer) songCover.getTag();
                                    IntentHelper.startWorkActivity(songId);
                                } else {
                                    obj = msg.getTag();
                                    if (obj != null && obj instanceof String) {
                                        String url = obj.toString();
                                        StringBuffer sb = new StringBuffer(obj.toString());
                                        // A numeric share URL is taken as a work id and opens the
                                        // player instead of a web page.
                                        if (StringUtils.isNumeric(url)) {
                                            IntentHelper.startWorkActivity(Long.parseLong(url));
                                            return;
                                        } else if (url.startsWith("http")) {
                                            // 如果是http地址，增加token
                                            if (!url.contains("?")) {
                                                sb.append("?");
                                            } else {
                                                sb.append("&");
                                            }
                                            sb.append("token=").append(AppData.getInstance().tokenInfo.token);
                                            sb.append("&").append("uuid=").append(AppApplication.getContext().getAndroidIdCrypto());
                                        }
                                        IntentHelper.startWebActivity(songName.getText().toString(), sb.toString());
                                    }
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * Odd card codes use the local user's chorus layout and even ones the partner's. Type 1 is the
     * local text bubble, and every other code falls back to the partner's bubble.
     */
    private int getLayoutByType(int viewType) {
        int layoutId = -1;
        switch (viewType) {
            case 1:
                layoutId = R.layout.im_chat_me_item;
                break;
            case 7:
            case 9:
            case 11:
                layoutId = R.layout.im_chat_me_chorus_item;
                break;
            case 8:
            case 10:
            case 12:
                layoutId = R.layout.im_chat_other_chorus_item;
                break;
            default:
                layoutId = R.layout.im_chat_other_item;
                break;
        }
        return layoutId;
    }


    /**
     * System rows show the content as plain text. The time line is hidden whenever the message
     * carries no time string.
     */
    private void bindSysView(Holder mHolder, int position) {
        ChatInfo info = getItem(position);
        mHolder.msg.setText(getItem(position).content);
        if (info.time == null || info.time.isEmpty()) {
            mHolder.time.setVisibility(View.GONE);
        } else {
            mHolder.time.setVisibility(View.VISIBLE);
            mHolder.time.setText(info.time);
        }
    }

    /**
     * Fills text bubbles and song cards. Each tag and visibility that a click handler reads is set
     * again on every bind, because recycled holders keep the values of the row they last showed.
     */
    private void bindChatView(final Holder mHolder, int position) {
        ChatInfo info = getItem(position);
        if (info.time == null || info.time.isEmpty()) {
            mHolder.time.setVisibility(View.GONE);
        } else {
            mHolder.time.setVisibility(View.VISIBLE);
            mHolder.time.setText(info.time);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHolder.time.getLayoutParams();
            // Only the first row gets a 10dp top margin above its time, and all others are reset
            // to 0, because the params object travels with the recycled view.
            if (position == 0) {
                params.topMargin = Util.dip2px(mRes, 10.0F);
            } else {
                params.topMargin = 0;
            }
        }
        int type = getRealViewType(position);
        // Odd codes other than 5 belong to the local user and take that user's profile and avatar.
        // Type 5 and even codes show the partner, named from the message if it has a name, else
        // from mName.
        if (type % 2 == 1 && type != 5) {
            UserInfo myInfo = UserInfoManager.getInstance().getMyInfo();
            if (myInfo != null) {
                mHolder.avatar.setUid(myInfo.getUid());
                mHolder.avatar.setName(myInfo.getNick());
            }
            if (mMeUrl != null) {
                ImageLoader.getInstance().displayImage(mMeUrl, mHolder.avatar, mOptions);
            }
        } else {
            String name = null;
            if (info.name != null && !info.name.isEmpty()) {
                name = info.name;
            } else {
                name = mName;
            }
            mHolder.avatar.setUid(mUid);
            mHolder.avatar.setName(name);
            if (mOtherUrl != null) {
                ImageLoader.getInstance().displayImage(mOtherUrl, mHolder.avatar, mOptions);
            } else {
                // Without a partner URL, a bundled image for this uid is set 500 ms later, and
                // only if one exists (resId above 0).
                final int resId = UserInfoManager.getInstance().getResIdByUid(mUid);
                if (resId > 0) {
                    mHolder.avatar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mHolder.avatar.setImageResource(resId);
                        }
                    }, 500);
                }
            }
        }
        // Only card holders have songName, so its presence separates cards from text bubbles.
        if (mHolder.songName != null) {
            // 领唱、合唱和分享歌曲
            String content = info.content;
            if (content != null) {
                try {
                    JSONObject object = new JSONObject(content);
                    String desc;
                    String imageUrl;
                    String songName;
                    // Content with a desc key is a song or chorus card. Its song id goes on the
                    // cover tag and the message tag is cleared, so a tap opens the player.
                    if (object.has("desc")) {
                        String artist = object.optString("oriArtist");
                        mHolder.songArtist.setText(artist);
                        desc = object.optString("desc");
                        imageUrl = object.optString("imageUrl");
                        songName = object.optString("songName");
                        mHolder.songCover.setTag(object.optInt("songID"));
                        mHolder.msg.setTag(null);
                    } else {
                        // Otherwise the content is a share. Its URL goes on the message tag and
                        // the cover tag is cleared, so a tap follows the URL.
                        desc = object.optString("shareContent");
                        songName = object.optString("shareTitle");
                        imageUrl = object.optString("shareImageUrl");
                        String url = object.optString("shareUrl");
                        mHolder.songCover.setTag(null);
                        mHolder.msg.setTag(url);
                        // A numeric share URL means a shared work: title and description swap
                        // places and the singer line is shown.
                        if (StringUtils.isNumeric(url)) {
                            String temp = desc;
                            desc = songName;
                            songName = temp;
                            mHolder.songArtist.setVisibility(View.VISIBLE);
                            mHolder.songArtist.setText(object.optString("shareSinger"));
                        }
                    }
                    mHolder.msg.setText(desc);
                    mHolder.songName.setText(songName);
                    ImageLoader.getInstance().displayImage(imageUrl, mHolder.songCover, AppApplication.getContext().getImageOptions());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // System senders send encoded content. Push-server rows of type 1 are shown as they
            // are, and other rows show the seventh decoded field, but only when there are more
            // than six fields.
            if (mUid < 0) {
                if (mUid == UserInfoManager.PUSH_SERVER_UID && getRealViewType(position) == 1) {
                    mUtils.replaceFaceIfContain(info.content, mHolder.msg, null);
                } else {
                    String[] msgs = PushStruct.decode(info.content);
                    if (msgs != null && msgs.length > 6) {
                        mUtils.replaceFaceIfContain(msgs[6], mHolder.msg, null);
                    }
                }
            } else {
                // The link mask is set or cleared on each bind, so a recycled bubble does not keep
                // links from an earlier message.
                if (StringUtils.isUrl(info.content)) {
                    mHolder.msg.setAutoLinkMask(Linkify.WEB_URLS);
                } else {
                    mHolder.msg.setAutoLinkMask(0);
                }
                // Face codes are replaced in the text; multiLayout is non-null only for type 0
                // holders.
                mUtils.replaceFaceIfContain(info.content, mHolder.msg, mHolder.multiLayout);
            }
        }

    }


    /**
     * Prompt content decodes into fields: 0 is the prompt type, 1 the sender uid, 2 the sender
     * name, and 3, 4 and 6 hold type-specific text. Content with fewer than three fields leaves
     * the holder as it was.
     */
    private void bindPromptView(PromptHolder mHolder, int position) {
        ChatInfo info = getItem(position);
        String msg = info.content;
        String[] msgs = PushStruct.decode(msg);
        if (msgs != null && msgs.length >= 3) {
            int type = Integer.valueOf(msgs[0]);
            int resId = -1;
            String name = null;
            String whichSong = null;
            String text = null;
            int majorText = -1;
            try {
                long id = Integer.valueOf(msgs[2]);
            } catch (Exception e) {
            }
            name = msgs[2];
            int uid = Integer.valueOf(msgs[1]);
            mHolder.avatar.setUid(uid);
            mHolder.avatar.setName(name);
            mHolder.avatar.loadAvatar(uid, false, 0);

            // Type 2 sets the friend strings and falls through to case 1. There resId is already
            // positive, so the follow strings are skipped and the friend text is formatted with
            // the name.
            switch (type) {
                case 2:
                    resId = R.string.info_push_friend;
                    majorText = R.string.friends;
                case 1:
                    if (resId <= 0) {
                        resId = R.string.info_push_focus;
                        majorText = R.string.attention;
                    }
                    text = mRes.getString(resId, name);
                    break;
                case 3:
                    // Comments read "field 3: field 6" and need more than six fields. The
                    // which-song line needs more than five and uses field 4.
                    if (msgs.length > 6) {
                        text = msgs[3] + ": " + msgs[6];
                    }
                    majorText = R.string.song_comment;
                    if (msgs.length > 5) {
                        String songName = msgs[4];
                        whichSong = mRes.getString(R.string.comment_which_song, songName);
                        mHolder.which.setVisibility(View.VISIBLE);
                        mHolder.which.setText(whichSong);
                    }
                    break;
                case 4:
                    // Praise, new-song and chorus prompts format fields 3 and 4 into their string
                    // and fall back to empty text when there are five fields or fewer.
                    if (msgs.length > 4) {
                        text = mRes.getString(R.string.info_push_praise, msgs[3], msgs[4]);
                    } else {
                        text = "";
                    }
                    majorText = R.string.praise;
                    break;
                case 5:
                    if (msgs.length > 4) {
                        text = mRes.getString(R.string.info_push_new_song, msgs[3], msgs[4]);
                    } else {
                        text = "";
                    }
                    majorText = R.string.new_song_push;
                    break;
                case 6:
                    majorText = R.string.comment_answer;
                    if (msgs.length > 6) {
                        text = msgs[3] + ": " + msgs[6];
                    }
                    mHolder.which.setVisibility(View.GONE);
                    break;
                case 7: {
                    majorText = R.string.chorus;
                    if (msgs.length > 4) {
                        text = mRes.getString(R.string.info_push_join_chorus, msgs[3], msgs[4]);
                    } else {
                        text = "";
                    }
                }
                break;
            }
            // Unknown prompt types leave majorText at -1, so the title keeps whatever the recycled
            // view last showed.
            if (majorText > 0) {
                mHolder.title.setText(majorText);
            }
            if (text != null) {
                mUtils.replaceFaceIfContain(text, mHolder.subTitle, null);
            }
            // The time comes from the message's epoch milliseconds, formatted as year-month-day
            // hours:minutes, unlike chat rows that use the preformatted time string.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(info.timeMillis);
            mHolder.time.setText(TimeFormatHelper.getDateToString(calendar.getTime(), "yyyy-MM-dd HH:mm"));
        }
    }

    /**
     * Undoes the constructor's EventBus registration; until this is called the bus keeps
     * delivering events to this adapter.
     */
    public void gc() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posts an empty message so the refresh runs on the main looper. Each call queues its own
     * refresh.
     */
    public void notifyChange() {
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Types 1 and 2 open the user's profile. Types 3 to 7 start loading the song and show a
     * loading dialog that onEventMainThread later closes. Any other type does nothing.
     */
    public void onItemClick(int type, int uid, String name, long songId) {
        switch (type) {
            case 1:
            case 2:
                IntentHelper.startUserInfoActivity(uid, name);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                SongDataMgr.getInstance().loadSongInfo(songId);
                FragmentActivity activity = (FragmentActivity) ActivityManager.getInstance().currentActivity();
                mDialog = AlertLoadingDialog.newInstance(activity.getString(R.string.get_song_info), true);
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.add(mDialog, "AlertLoadingDialog");
                // Committing while allowing state loss lets the dialog be added even after the
                // activity has saved its state, where a plain commit would throw.
                transaction.commitAllowingStateLoss();
                break;
        }
    }

    private OnItemClickListener mItemClickListener;

    private OnItemLongClickListener mItemLongClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        mItemLongClickListener = itemLongClickListener;
    }

    /**
     * Receives the parent from onCreateViewHolder, the clicked row view, its position read from
     * the view tag, and the view's id.
     */
    public interface OnItemClickListener {
        public void onItemClick(ViewGroup parent, View view, int position, long id);
    }

    /**
     * The return value is passed back as the long-click result, so true consumes the press.
     */
    public interface OnItemLongClickListener {
        public boolean onItemLongClick(ViewGroup parent, View view, int position, long id);
    }

}
