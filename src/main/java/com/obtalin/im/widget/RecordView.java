/*
 * Overlay shown during recording that displays one of four numbered states, a volume icon and the
 * remaining seconds. setState and showLastTime show the view and redraw it from the state field,
 * setVolume swaps the volume icon, and hideDelayed hides at once in the normal state but otherwise
 * leaves the message up for a while. show() cancels any pending delayed hide, so a new state
 * always wins over an older hide request.
 */
package com.obtalin.im.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.AppStyleables;

import java.lang.reflect.Field;

/**
 * 录音时显示的View
 *
 */
public class RecordView extends LinearLayout {

    private TextView contentText;
    private ImageView voiceIcon, recordIcon;
    /**
     * Tracks what this class last set through show and hide; it starts false whatever visibility
     * the layout gives the view.
     */
    private boolean visible;
    private String releaseText, cancelText, shortText, lastTimeText;
    private Handler handler = new Handler();
    /**
     * 1 release-to-cancel, 2 recording, 3 too short, 4 time left; other values clear the text and
     * icon.
     */
    private int state = 2;//默认是正常录音状态
    private int volumeLevel;
    private int duration;



    public RecordView(Context context) {
        super(context);
        init();
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 初始化界面
     */
    private void init() {
        View.inflate(getContext(), R.layout.dialog_recoard, this);
        contentText = findTypedView(R.id.tv_content);
        recordIcon = findTypedView(R.id.img_recoard);
        voiceIcon = findTypedView(R.id.img_voice);
        cancelText = getResources().getString(R.string.im_finger_up_cancel_send);
        shortText = getResources().getString(R.string.im_speak_to_short);
        releaseText = getResources().getString(R.string.im_release_finger_cancel_send);
        lastTimeText = getResources().getString(R.string.im_last_speak_time);
    }

    private void updateVolumeIcon() {
        String resLabel = "v" + volumeLevel;
        try {
            // The icon is looked up by name through reflection: level 3 reads the field v3. Levels
            // with no matching field print the stack trace and leave the icon unchanged.
            Field field = AppStyleables.VolumeDrawables.class.getDeclaredField(resLabel);
            int res = field.getInt(resLabel);
            voiceIcon.setImageResource(res);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Consumes every touch so it does not reach views behind the overlay.
        return true;
    }

    /**
     * 总是根据state刷新界面
     */
    private void refreshView() {
        String text = null;
        int icon = R.drawable.recorder;
        switch (state) {
            case 1: // 松开手指取消发送
                text = releaseText;
                icon = R.drawable.cancel;
                voiceIcon.setVisibility(View.GONE);
                contentText.setBackgroundResource(R.drawable.record_content_bg);
                break;
            case 2: // 正常录音
                text = cancelText;
                voiceIcon.setVisibility(View.VISIBLE);
                contentText.setBackgroundColor(0);
                break;
            case 3: // 录音太短
                text = shortText;
                icon = R.drawable.voice_to_short;
                voiceIcon.setVisibility(View.GONE);
                contentText.setBackgroundColor(0);
                break;
            case 4: // 剩余时间
                // lastTimeText is a format string that receives the seconds left.
                text = String.format(lastTimeText,duration);
                voiceIcon.setVisibility(View.VISIBLE);
                contentText.setBackgroundColor(0);
                break;
            default:
                icon = 0;
                break;
        }
        contentText.setText(text);
        recordIcon.setImageResource(icon);
    }

    /**
     * 设置录音时的状态
     */
    public void setState(int state) {
        this.state = state;
        show();
        refreshView();
    }

    /**
     * 隐藏这个View
     */
    public void hide() {
        visible = false;
        setVisibility(View.GONE);
    }

    public void show() {
        // Clears any pending hide from hideDelayed, which uses this same Handler.
        handler.removeCallbacksAndMessages(null);
        if (!visible) {
            visible = true;
            setVisibility(View.VISIBLE);
        }
    }


    /**
     * 设置音量
     */
    public void setVolume(int volume) {
        this.volumeLevel = volume;
        if (!visible) {
            show();
        }
        updateVolumeIcon();

    }

    /**
     * 显示录音剩余时间
     */
    public void showLastTime(int time) {
        show();
        duration = time;
        state = 4;
        refreshView();
    }

    public void hideDelayed(long delay) {
        // Cancel, too-short and countdown messages stay visible for delay ms; the normal state
        // hides at once.
        if (state != 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (visible)
                        hide();
                }
            }, delay);
        } else {
            hide();
        }
    }

    public <T extends View> T findTypedView(int id){
        // Unchecked cast; a wrong type fails only where the result is used.
        return  (T) findViewById(id);
    }
}
