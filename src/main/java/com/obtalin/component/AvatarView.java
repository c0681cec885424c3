/*
 * A circular avatar image that loads its picture through ImageLoader, either straight from a URL
 * or from a user id after an optional delay, and opens that user's info screen on click. The
 * view's tag holds the latest requested URL, and load callbacks set the bitmap only when their URI
 * still equals that tag. A pending delayed load is cancelled when a new id load starts, and the
 * display task is cancelled on detach.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtalin.AppApplication;
import com.obtalin.activity.UserInfoActivity;
import com.obtalin.manager.ActivityManager;
import com.obtalin.util.ImageUtil;
import com.utils.LogUtils;

public class AvatarView extends CircleImageView implements View.OnClickListener {
    public static final String TAG = "AvatarView";
    private DisplayImageOptions mOptions;
    /**
     * STATE_DELAYING marks that _delayRunable is posted and has not yet run; the state returns to
     * STATE_IDLE when the runnable runs or is cancelled.
     */
    private static final int STATE_IDLE = 0, STATE_DELAYING = 1, STATE_DOWNLOADING = 2;
    private int _state = STATE_IDLE;
    private Runnable _delayRunable;

    public AvatarView(Context context) {
        super(context);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            setOnClickListener(this);
            mOptions = AppApplication.getContext().getAvatarOptions();
        }
    }

    private int _uid;
    private String _name;

    public void setUid(int uid) {
        _uid = uid;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * Uses the caller's options instead of the avatar defaults; a null URL still sets the tag to
     * null but starts no load.
     */
    public void loadAvatar(String url, DisplayImageOptions options) {
        setTag(url);

        if (url != null) {
            ImageLoader.getInstance().displayImage(url, this, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null && imageUri != null) {
                        Object obj = getTag();
                        if (imageUri.equals(obj)) {
                            setImageBitmap(loadedImage);
                        }
                    }
                }
            });
        }
    }

    public void loadAvatar(int uid, boolean refreshCache) {
        loadAvatar(uid, refreshCache, 800);
    }

    /**
     * The shorter overloads pass an 800 ms delay. Any earlier posted load is removed first, so
     * only the last of several quick calls starts; a delay of zero or less loads at once.
     */
    public void loadAvatar(int uid, boolean refreshCache, int delay) {
        _uid = uid;
        // The tag is set before any load starts, so callbacks from loads for an earlier uid or URL
        // no longer match.
        String url = ImageUtil.getAvatarUrlById(uid, refreshCache);
        setTag(url);
        if (_state == STATE_DELAYING) {
            if (_delayRunable != null) {
                removeCallbacks(_delayRunable);
            }
            _delayRunable = null;
            _state = STATE_IDLE;
        }

        if (delay > 0) {
            _state = STATE_DELAYING;
            _delayRunable = new DelayDownload(url);
            postDelayed(_delayRunable, delay);
        } else {
            loadImage(url);
        }
    }

    private void loadImage(String url) {
        ImageLoader.getInstance().displayImage(url, this, mOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && imageUri != null) {
                    Object obj = getTag();
                    if (imageUri.equals(obj)) {
                        setImageBitmap(loadedImage);
                    }
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any running ImageLoader task for this view once it leaves the window.
        ImageLoader.getInstance().cancelDisplayTask(this);
    }

    public void loadAvatar(int uid) {
        // Forces a cache refresh and uses the 800 ms delay.
        loadAvatar(uid, true);
    }

    @Override
    public void onClick(View view) {
        // Only positive uids open the info screen; the uid and name set on this view go along as
        // extras.
        if (_uid > 0) {
            Intent intent = new Intent(getContext(), UserInfoActivity.class);
            intent.putExtra("uid", _uid);
            intent.putExtra("name", _name);
            LogUtils.d(TAG, "uid:"+_uid);
            ActivityManager.startActivity(intent);
        }
    }

    class DelayDownload implements Runnable {

        String _url;
        public DelayDownload(String url) {
            _url = url;
        }
        @Override
        public void run() {
            loadImage(_url);
            // Clears the delaying state so the next loadAvatar does not try to remove a runnable
            // that has already run.
            _state = STATE_IDLE;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean rest;
        // Views without a positive uid skip the pressed foreground; otherwise it shows from down
        // until up or cancel.
        if(_uid <= 0){
            rest = super.onTouchEvent(event);
        }else{

            switch(action){
                case MotionEvent.ACTION_DOWN:
                    setDrawForeground(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setDrawForeground(false);
                    break;
            }
            rest = super.onTouchEvent(event);
        }

        return rest;
    }



}
