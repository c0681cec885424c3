/*
 * Binds feed entries to RecyclerView rows. Each row shows either a song card or a link/removed
 * card, depending on the entry's type. A tap on a row either previews the song inline through one
 * lazily created PlayOneController or opens the full player screen. Playback state lives on the
 * FeedInfo objects themselves (isPlaying) plus mLastInfo, so rebinding redraws it correctly, and
 * onSongStopped clears the last previewed entry and refreshes every row. Data arrives through the
 * constructor, setData/addAll, or notifyDataChanged from the IDataAdapter contract. gc sends
 * PlayerService a stop action only if an inline preview was started here.
 */
package com.obtalin.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.AvatarView;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.controller.PlayOneController;
import com.obtalin.manager.ActivityManager;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.FeedInfo;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongInfo;
import com.obtalin.model.SongSummary;
import com.obtalin.service.PlayerService;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.PlayerHelper;
import com.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.Holder> implements PlayOneController.OnSongEndListener,
        IDataAdapter<List<FeedInfo>> {
    /**
     * Tags handed to OnFeedClickListener to say which counter view the listener sits on.
     */
    public static final int COMMENT_TYPE = 0;
    public static final int PRAISE_TYPE = 1;
    public static final int SHARE_TYPE = 2;

    /**
     * The constructor replaces a null argument with an empty list. A non-null argument is used as
     * is, so the caller's list is cleared and appended to in place by setData, addAll and
     * notifyDataChanged.
     */
    public List<FeedInfo> mData;
    private LayoutInflater mInflater;

    /**
     * Entry most recently started with the inline play button; onSongStopped clears its isPlaying
     * flag.
     */
    private FeedInfo mLastInfo;
    /**
     * Set when an inline preview starts and never reset here; gc checks it to decide whether to
     * stop the service.
     */
    private boolean mHasPlayed;
    private Activity mContext;
    /**
     * Fetched from resources on the first bind and reused as the prefix of the artist line.
     */
    private String shakelight;


    /**
     * Used only for the thumbnail of type-3 link rows: one placeholder drawable covers loading,
     * failure and empty URI, with memory and disk caching.
     */
    protected DisplayImageOptions options;

    private ImageLoader mImageLoader;

    /**
     * Created on the first play-button tap and kept afterwards; later taps only re-anchor it to
     * the tapped row.
     */
    private PlayOneController mediaController;

    public FeedAdapter(List<FeedInfo> data, Activity context) {
        mData = data;
        mInflater = LayoutInflater.from(AppApplication.getContext());
        mContext = context;
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.share_uri_icon)
                .showImageOnFail(R.drawable.share_uri_icon)
                .showImageOnLoading(R.drawable.share_uri_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Substituting an empty list keeps getItemCount and the in-place mutations from
        // dereferencing null.
        if (data == null) {
            mData = new ArrayList<FeedInfo>();
        }
        mImageLoader = ImageLoader.getInstance();
    }

    /**
     * With an existing list, its contents are cleared and refilled through addAll, which triggers
     * the redraw; the list object itself is kept.
     */
    public void setData(List<FeedInfo> data) {
        if (mData == null) {
            mData = data;
        } else {
            mData.clear();
            addAll(data);
        }
    }

    /**
     * Appends and redraws every row; a null argument is ignored.
     */
    public void addAll(List<FeedInfo> data) {
        if (data != null) {
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Sends the "stop" action to PlayerService through startService, but only after a preview was
     * started via the play button.
     */
    public void gc() {
        if (mHasPlayed) {
            Intent intent = new Intent(mContext, PlayerService.class);
            intent.setAction("stop");
            mContext.startService(intent);
        }
    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View convertView = mInflater.inflate(R.layout.feed_lv_item, parent, false);
        return new Holder(convertView);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        // Listeners are recreated on every bind so they carry the row's current position.
        holder.comment.setOnClickListener(new OnFeedClickListener(position, COMMENT_TYPE));
        holder.praise.setOnClickListener(new OnFeedClickListener(position, PRAISE_TYPE));

        final FeedInfo info = mData.get(position);

        holder.name.setText(info.nickname);
        holder.avatar.setName(info.nickname);
        holder.avatar.setUid(info.uid);
        // Types 1 and 4 show the song card with createTime, desc and place. For example, type 1
        // with isChorus true shows publish_this_chorus, while type 4 shows create_this_chorus.
        if (info.type == 1 || info.type == 4) {
            if (info.type == 1) {
                if (info.isChorus) {
                    holder.type.setText(R.string.publish_this_chorus);
                } else {
                    holder.type.setText(R.string.publish_this_song);
                }
            } else {
                holder.type.setText(R.string.create_this_chorus);
            }
            // The address is made visible first so a recycled row that hid it shows it again. It
            // is hidden below when place is null, empty or only whitespace, e.g. "  " trims to
            // length 0.
            holder.addr.setVisibility(View.VISIBLE);
            holder.time.setText(TimeHelper.getTimeBySecond(info.createTime));
            holder.feedItemSongLayout.setVisibility(View.VISIBLE);
            holder.feedDelLayout.setVisibility(View.GONE);
            holder.content.setText(info.desc);
            if (info.place == null || info.place.length() == 0 || info.place.trim().length() == 0) {
                holder.addr.setVisibility(View.GONE);
            } else {
                holder.addr.setText(info.place);
            }
            mImageLoader.displayImage(info.photo, holder.songWall, AppApplication.getContext().getImageOptions());
        } else {
            if (info.type == 2) {
                // A removed shared song shows the alternate layout with the default text captured
                // when the Holder was built. Its click listener is cleared so one left over from a
                // recycled type-3 row cannot fire.
                if(info.isDel) {
                    holder.feedDelLayout.setVisibility(View.VISIBLE);
                    holder.feedItemSongLayout.setVisibility(View.GONE);
                    holder.feedDelIv.setVisibility(View.GONE);
                    holder.feedDelTv.setText(holder.feedDelDefaultText);
                    holder.feedDelLayout.setOnClickListener(null);
                } else {
                    holder.feedItemSongLayout.setVisibility(View.VISIBLE);
                    holder.feedDelLayout.setVisibility(View.GONE);
                }

                holder.type.setText(R.string.share_the_song);
            } else if (info.type == 3) {
                holder.feedDelLayout.setVisibility(View.VISIBLE);
                holder.feedItemSongLayout.setVisibility(View.GONE);
                holder.type.setText(R.string.share_the_url);
                if (info.name == null || info.name.length() == 0) {
                    holder.feedDelTv.setText(info.mp3);
                } else {
                    holder.feedDelTv.setText(info.name);
                }
                holder.feedDelIv.setVisibility(View.VISIBLE);
                mImageLoader.displayImage(info.photo, holder.feedDelIv, options);
                holder.feedDelLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, WebViewActivity.class);
                        intent.putExtra("ACTION_WEBVIEW_URL", info.mp3);
                        intent.putExtra("ACTION_WEBVIEW_TITLE", info.originalArtist);
                        mContext.startActivity(intent);
                    }
                });
            }
            holder.addr.setVisibility(View.GONE);
            holder.time.setText(TimeHelper.getTimeBySecond(info.createAt));
            holder.content.setText(info.comment);
        }
        // Decided from the text just set, so an empty desc or comment collapses the view.
        if (holder.content.length() > 0) {
            holder.content.setVisibility(View.VISIBLE);
        } else {
            holder.content.setVisibility(View.GONE);
        }

        holder.comment.setText(String.valueOf(info.commentTotal));
        holder.praise.setText(String.valueOf(info.praiseTotal));
        holder.songName.setText(info.name);
        if(shakelight == null) {
            shakelight = mContext.getString(R.string.extemportize);
        }
        // Shown as "<resource text>: <originalArtist>" only when originalArtist is non-empty.
        if (info.originalArtist != null && info.originalArtist.length()  != 0) {
            holder.artist.setVisibility(View.VISIBLE);
            holder.artist.setText(shakelight + ": " + info.originalArtist);
        } else {
            holder.artist.setVisibility(View.GONE);
        }
        // Badge priority is chorus with creator > 0, then video, then melodyId 0, else none. For
        // example, isChorus true with chorusCreator 0 and isVedio true falls through to the video
        // icon.
        if (info.isChorus && info.chorusCreator > 0) {
            holder.mvView.setVisibility(View.VISIBLE);
            holder.mvView.setImageResource(R.drawable.chorus_superscript_icon);
        } else if (info.isVedio) {
            holder.mvView.setVisibility(View.VISIBLE);
            holder.mvView.setImageResource(R.drawable.mv_icon);
        } else if (info.melodyId == 0) {
            holder.mvView.setVisibility(View.VISIBLE);
            holder.mvView.setImageResource(R.drawable.cantata_icon);
        } else {
            holder.mvView.setVisibility(View.GONE);
        }
        mImageLoader.displayImage(info.head, holder.avatar, AppApplication.getContext().getAvatarOptions());

        // Tapping the card marks the row paused. If the player is already on this song,
        // WorkActivity opens directly. Otherwise the inline preview is paused and a one-song
        // playlist is loaded. Video entries stop the engine and pass "play"=true, while audio
        // starts playing before the screen opens. Nothing happens when NetWorkUtil.isCanPlay
        // returns false.
        holder.feedItemSongLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetWorkUtil.isCanPlay(ActivityManager.getInstance().currentActivity())) {
                    itemPause(info, holder);
                    Intent intent = new Intent(ActivityManager.getInstance().currentActivity(), WorkActivity.class);
                    if (PlayerHelper.isSongPlaying(info.id)) {
                        //正在播放本首歌，直接进入播放界面
                        mContext.startActivity(intent);
                    } else {
                        if (mediaController != null) {
                            mediaController.pause();
                            // The position argument is ignored by this adapter's onSongStopped; it
                            // only resets mLastInfo and redraws.
                            onSongStopped(position);
                        }
                        SongSummary songSummary = new SongSummary(info);
                        Playlist playlist = new Playlist();
                        playlist.addSongSummary(songSummary);
                        PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
                        engine.openPlaylist(playlist);
                        intent.putExtra("info", songSummary);
                        if (songSummary.isVedio) {
                            engine.stop();
                            intent.putExtra("play", true);
                        } else {
                            engine.play();
                        }
                        ActivityManager.startActivity(intent);
                    }
                }
            };
        });
        // A chorus nobody has joined (chorusCreator <= 0) shows the join button, which opens
        // SongInfoActivity. The else branch restores praise and comment for recycled rows.
        if (info.isChorus && info.chorusCreator <= 0) {
            holder.joinChorusView.setVisibility(View.VISIBLE);
            //如果别人发起合唱，没人接唱，此时不显示点赞和评论
            holder.praise.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);
            holder.joinChorusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SongInfo songInfo = new SongInfo(info);
                    Activity context = ActivityManager.getInstance().currentActivity();
                    Intent intent = new Intent(context, SongInfoActivity.class);
                    intent.putExtra("songInfo", songInfo);
                    context.startActivity(intent);
                }
            });
        } else {
            holder.joinChorusView.setVisibility(View.GONE);
            holder.praise.setVisibility(View.VISIBLE);
            holder.comment.setVisibility(View.VISIBLE);
        }

	    // Captured so the controller can be anchored to this row when its play button is tapped.
	    final View contentView = holder.itemView;
        //视频没有试听功能
        if (info.isVedio) {
            holder.playBtn.setClickable(false);
        } else {
            holder.playBtn.setClickable(true);
            holder.playBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The song-end listener, registered once at creation with the position of the
                    // first row tapped, resets the last entry and then the controller.
                    if (mediaController != null) {
                        mediaController.setAnchorView(contentView);
                    } else {
                        AppApplication.getContext().getMediaStore().setMyCurrentMedia(null);
                        mediaController = new PlayOneController(mContext, contentView);
                        mediaController.setOnSongEndListener(new PlayOneController.OnSongEndListener() {
                            @Override
                            public void onSongStopped(int pos) {
                                FeedAdapter.this.onSongStopped(pos);
                                mediaController.reset();
                            }
                        }, position);
                    }
                    // Tapping a row whose entry is playing pauses it; any other row starts a
                    // preview if the network check passes.
                    if (info.isPlaying) {
                        //如果点击了正在播放的那首歌，则暂停播放
                        mediaController.pause();
                        itemPause(info, holder);
                    } else {
                        if (NetWorkUtil.isCanPlay(ActivityManager.getInstance().currentActivity())) {
                            AppApplication.getContext().getMediaStore().setMyCurrentMedia(null);
                            Playlist playlist = new Playlist();
                            SongSummary songSummary = new SongSummary(info);
                            playlist.addSongSummary(songSummary);
                            PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
                            engine.openPlaylist(playlist);
                            //记录当前播放的item
                            onSongStopped(position);
                            mLastInfo = info;
                            // 用于判断退出界面时，是否结束播放service
                            mHasPlayed = true;
                            itemPlay(info, holder);
                            mediaController.play();
                            mediaController.attach();
                        }
                    }
                }
            });
        }


        // Non-playing rows reset both progress bars to zero so a recycled row shows no stale
        // progress.
        if (info.isPlaying) {
            holder.playBtn.setImageResource(R.drawable.feed_pause_icon);
        } else {
            holder.seekBar.setProgress(0);
            holder.seekBar.setSecondaryProgress(0);
            holder.playBtn.setImageResource(R.drawable.feed_play_icon);
        }

        // The seek bar's tag mirrors the playing flag as a Boolean; itemPlay and itemPause keep it
        // in step.
        holder.seekBar.setTag(Boolean.valueOf(info.isPlaying));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever entries are inserted or removed.
        return position;
    }

    /**
     * Updates the model as well as the row, so the state survives a later rebind.
     */
    private void itemPlay(FeedInfo info, Holder holder) {
        info.isPlaying = true;
        holder.seekBar.setTag(true);
        holder.playBtn.setImageResource(R.drawable.feed_pause_icon);
    }

    /**
     * Video rows keep their current icon; only audio rows get the play icon back.
     */
    private void itemPause(FeedInfo info, Holder holder) {
        info.isPlaying = false;
        holder.seekBar.setTag(false);
        if (!info.isVedio) {
            holder.playBtn.setImageResource(R.drawable.feed_play_icon);
        }
    }

    @Override
    public void onSongStopped(int pos) {
        if (mLastInfo != null) {
            mLastInfo.isPlaying = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Views are looked up once per row. The video marker and info layout are hidden here for good,
     * since binding never shows them.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        AvatarView avatar;
        TextView name;
        TextView addr;
        TextView content;
        TextView time;
        TextView comment, praise;

        ImageView songWall;
        ImageButton playBtn;
        TextView songName, artist, totalTime;
        ProgressBar seekBar;
        TextView leftTime;

        TextView feedDelTv;
        CharSequence feedDelDefaultText;
        ImageView feedDelIv;
        View infoLayout;

        TextView type;
        View feedItemSongLayout;
        View feedDelLayout;

        ImageView mvView;

        /** 加入合唱按钮 */
        View joinChorusView;

        public Holder(View view) {
            super(view);

            avatar = (AvatarView) view.findViewById(R.id.feed_item_avatar);
            name = (TextView) view.findViewById(R.id.feed_item_name);
            addr = (TextView) view.findViewById(R.id.feed_item_addr);
            content = (TextView) view.findViewById(R.id.feed_item_content);
            time = (TextView) view.findViewById(R.id.feed_item_publish);
            comment = (TextView) view.findViewById(R.id.feed_item_cmt);
            praise = (TextView) view.findViewById(R.id.feed_item_praise);

            view.findViewById(R.id.work_song_item_video).setVisibility(View.GONE);

            songWall = (ImageView) view.findViewById(R.id.work_song_item_icon);
            playBtn = (ImageButton) view.findViewById(R.id.feed_pause);
            songName = (TextView) view.findViewById(R.id.work_song_item_name);
            artist = (TextView) view.findViewById(R.id.work_song_item_artist);
            totalTime = (TextView) view.findViewById(R.id.work_song_item_time);

            seekBar = (ProgressBar) view.findViewById(R.id.mediacontroller_progress);
            leftTime = (TextView) view.findViewById(R.id.time);

            feedDelTv = (TextView) view.findViewById(R.id.feed_item_del_tv);
            // Captured before any bind overwrites the text, so removed-song rows can restore it.
            feedDelDefaultText = feedDelTv.getText();
            feedDelIv = (ImageView) view.findViewById(R.id.feed_item_del_iv);

            infoLayout = view.findViewById(R.id.work_song_item_info_layout);
            infoLayout.setVisibility(View.GONE);

            type = (TextView) view.findViewById(R.id.feed_item_type);
            feedItemSongLayout = view.findViewById(R.id.feed_item_song_layout);
            feedDelLayout = view.findViewById(R.id.feed_item_del_layout);

            mvView = (ImageView) view.findViewById(R.id.mark_mv);
            joinChorusView = view.findViewById(R.id.join_chorus);
        }
    }

    /**
     * Holds the row position and one of the *_TYPE tags given at bind time.
     */
    class OnFeedClickListener implements View.OnClickListener {

        private int position;
        private int type;

        public OnFeedClickListener(int position, int type) {
            this.position = position;
            this.type = type;
        }

        @Override
        public void onClick(View view) {
        }

    }


    @Override
    public void notifyDataChanged(List<FeedInfo> infos, boolean isRefresh) {
        if(isRefresh) {
            mData.clear();
        }

        mData.addAll(infos);
        notifyDataSetChanged();
    }

    @Override
    public List<FeedInfo> getData() {
        return mData;
    }

    @Override
    public boolean isEmpty() {
        // A null list counts as empty.
        return mData == null ? true : mData.isEmpty();
    }
}
