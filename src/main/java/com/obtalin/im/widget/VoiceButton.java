/*
 * Voice message bubble in the chat list that plays or stops a recorded clip when tapped.
 * bindLayout styles the bubble by message type and stores the ChatInfo as the view tag, which
 * onClick reads back to find the audio file. startPlaying animates the icon, takes audio focus,
 * marks and saves the message as read, and plays through the shared VoicePlayer; stopPlaying
 * resets the icon and stops playback. The playing flag belongs to each instance, while VoicePlayer
 * is static and shared.
 */
package com.obtalin.im.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtalin.R;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.VoicePlayer;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.FileProviderUtil;
import com.obtalin.util.ChatNavigator;

import java.io.File;

/**
 * 录音播放按钮，屏幕接收消息中显示的录音按钮，可以被点击
 */
public class VoiceButton extends LinearLayout implements OnClickListener {

    /**
     * 18 dp, converted to pixels once in init; at density 2 it becomes 36 px.
     */
    private int bubblePadding = 18;
    private ImageView voiceIcon;
    private boolean playing;
    private OnVoiceClickListener clickListener;
    private MessageReadCallback messageReadCallback;

    public interface OnVoiceClickListener {
        void onVoiceClick(View v, ChatInfo info);
    }

    public VoiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VoiceButton(Context context) {
        this(context, null);
    }

    private void init() {
        setClickable(true);
        setOnClickListener(this);
        setOrientation(VERTICAL);

        bubblePadding = (int)(bubblePadding * getResources().getDisplayMetrics().density);
        voiceIcon = new ImageView(getContext());
        voiceIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(voiceIcon);
    }

    public void bindLayout(ChatInfo info) {
        if (info == null) {
            return;
        }
        // Type 15 gets the right-aligned style with padding on the right; every other type is
        // styled as a received message.
        boolean isMine = info.type == 15;
        if (isMine) {
            setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            setBackgroundResource(R.drawable.im_chat_me_bg);
            setPadding(0, 0, bubblePadding, 0);
            voiceIcon.setBackgroundResource(R.drawable.im_chat_me_voice);
        } else {
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            setBackgroundResource(R.drawable.im_chat_other_bg);
            setPadding(bubblePadding, 0, 0, 0);
            voiceIcon.setBackgroundResource(R.drawable.im_chat_other_voice);
        }
        // The tag is the only link between the bound message and onClick.
        setTag(info);
    }

    @Override
    public void onClick(View v) {
        final ChatInfo info = (ChatInfo)v.getTag();
        if(info == null || info.content == null) {
            ToastUtils2.show(R.string.file_not_exist);
            return;
        }

        // 本地语音
        File file = new File(info.content);
        // 文件不存在
        if (!file.exists()) {
            ToastUtils2.show(R.string.file_not_exist);
            return;
        }
        // The click listener is called before playback toggles, so it sees the button's previous
        // playing state.
        if (clickListener != null) {
            clickListener.onVoiceClick(v, info);
        }
        // Each tap toggles playback.
        if (playing) {
            stopPlaying(info, true);
        } else {
            startPlaying(info);
        }

    }

    public static interface MessageReadCallback {
        void onMessageRead(View v, ChatInfo info);
    }

    public void setOnMessageReadCallBack(MessageReadCallback cb) {
        messageReadCallback = cb;
    }

    private void acquireAudioFocus() {
        AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        try{
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception e) {}
        ChatNavigator.setVoiceActive(true, true);
    }

    private void releaseAudioFocus() {
        AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
        ChatNavigator.setVoiceActive(false, true);
    }

    public void stopPlaying(ChatInfo info, boolean resetAudioFocus) {
        playing = false;
        // 停止语音播放动画
        Drawable drawable = voiceIcon.getBackground();
        if (drawable != null) {
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) voiceIcon.getBackground()).stop();
            }
        }

        if(info != null) {
            // Restores the static icon for the message's side after the animation stops.
            int voiceImg = info.type == 15 ? R.drawable.im_chat_me_voice : R.drawable.im_chat_other_voice;
            voiceIcon.setBackgroundResource(voiceImg);
        }

        // 如果语音正在播放则停止
        if (VoicePlayer.isPlaying()) {
            VoicePlayer.stop();
        }
        // Callers can keep audio focus when another clip is about to start.
        if(resetAudioFocus) {
            releaseAudioFocus();
        }
    }

    public void startPlaying(final ChatInfo info) {
        playing = true;

        // 改变语音播放图标
        voiceIcon.clearAnimation();

        // The resource must be an AnimationDrawable, or the cast on the next line throws.
        int icon = info.type == 15 ? R.drawable.anim_im_voice_me : R.drawable.anim_im_voice_other;
        voiceIcon.setBackgroundResource(icon);
        ((AnimationDrawable) voiceIcon.getBackground()).start();

        // 请求语音焦点
        acquireAudioFocus();
        if(messageReadCallback != null) {
            messageReadCallback.onMessageRead(this, info);
        }
        // The message is marked read and saved before playback begins, even if playback then
        // fails.
        info.read_state = ChatInfo.READED;
        ChatMsgHelper.getInstance().update(info);
        // 开始播放语音
        VoicePlayer.play(getContext(), FileProviderUtil.getUriForFile(getContext(), new File(info.content)),
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {

                        // The reset is posted 100 ms after completion and runs on this view's
                        // thread, then releases audio focus.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopPlaying(info, true);

                            }
                        }, 100);
                    }
                });

    }

    public void setOnVoiceButtonClickListener(OnVoiceClickListener listener) {
        clickListener = listener;
    }

    public boolean isPlaying() {
        return playing;
    }
}
