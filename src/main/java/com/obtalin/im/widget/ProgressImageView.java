/*
 * Shows a chat image message inside the bubble and overlays its transfer state. setActivity must
 * come first, because bindChatInfo does nothing without an activity. Binding sizes the view,
 * starts a Glide load, copies the upload state and progress, and stores the ChatInfo as the view's
 * tag. drawOverlay shows a percentage over type 17 messages while uploading and a spinning
 * indicator over type 16 messages in downloadState 1. A click either downloads a type 16 image
 * into the media cache or opens PhotoBrowseActivity over the type 16 and 17 entries passed to
 * setChatInfos.
 */
package com.obtalin.im.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.im.PhotoBrowseActivity;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.DownloadManager2;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.util.DownloadListeners;
import com.obtalin.util.FileProviderUtil;
import com.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProgressImageView extends BubbleImageView implements View.OnClickListener {

    private ChatInfo mChatInfo;
    private static final String TAG = "com.obtalin.im.widget.ProgressImageView";
    private int progress;
    private int uploadState;
    private DisplayMetrics metrics;
    private Paint overlayPaint;
    private Paint textPaint;
    private int textSize = 13;
    private Rect textBounds;
    private List<ChatInfo> mChatInfos;
    /**
     * Indicator image decoded once in init and spun during a download; it is separate from the
     * superclass's private bitmap.
     */
    private Bitmap bitmap;
    /**
     * Spinner angle in degrees, advanced by 3 per frame and reset to 0 at 360.
     */
    private int rotate_angle;
    /**
     * Activity used by Glide. It is cleared on detach, and while it is null bindChatInfo returns
     * early.
     */
    private FragmentActivity context;
    private int im_photo_size_w;
    private int im_photo_size_h;


    public ProgressImageView(Context context) {
        super(context);
        init();
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                getResources().getDisplayMetrics());
        textPaint.setTextSize(textPixels);
        textPaint.setColor(Color.WHITE);
        // Makes sure onDraw, and with it drawOverlay, runs for this view.
        this.setWillNotDraw(false);
        metrics = getResources().getDisplayMetrics();
        this.setMaxWidth(50 * metrics.densityDpi);
        textBounds = new Rect();
        setOnClickListener(this);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.euc);
        im_photo_size_w = getContext().getResources().getDimensionPixelSize(R.dimen.im_photo_size);
        im_photo_size_h = im_photo_size_w;
    }


    /**
     * Refreshes the overlay without reloading the image.
     */
    public void setProgressAndState(int progress, int uploadState) {
        this.progress = progress;
        this.uploadState = uploadState;
        invalidate();
    }

    public void setChatInfos(List<ChatInfo> infos) {
        mChatInfos = infos;
    }

    /**
     * Returns a new list holding only the type 16 and 17 entries, in order, so viewer indices line
     * up. Returns null for a missing or empty source list; the result can also be empty.
     */
    private List<ChatInfo> getImageInfos() {
        if (mChatInfos == null || mChatInfos.size() == 0) return null;
        List<ChatInfo> infos = new ArrayList<ChatInfo>();
        for (ChatInfo chatInfo : mChatInfos) {
            if (chatInfo.type == 17 || chatInfo.type == 16) {
                infos.add(chatInfo);
            }
        }
        return infos;
    }

    public void setActivity(FragmentActivity activity) {
        context = activity;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        context = null;
    }

    public void bindChatInfo(ChatInfo chatInfo) {
        if (context == null) {
            return;
        }
        mChatInfo = chatInfo;
        String filePath = chatInfo.content;
        RelativeLayout.LayoutParams params = getMyLayoutParams();

        if(!TextUtils.isEmpty(filePath)){
            // A case-insensitive http prefix selects the remote branch; anything else is treated
            // as a local file path.
            if(filePath.toLowerCase().startsWith("http")){

                // Remote images get the fixed square box, with a placeholder while loading and an
                // error drawable.
                params.width = im_photo_size_w;
                params.height = im_photo_size_h;

                setLayoutParams(params);
                logMessage("Http Photo Size :  w: " + params.width + "  h: " + params.height);
                Glide.with(context)
                        .load("")
                        .placeholder(R.drawable.im_image_default)
                        .error(R.drawable.aio_image_fail_round)
                        .centerCrop()
                        .into(this);

            }else {

                // Local images get a box that matches their aspect ratio, and Glide decodes at
                // exactly that size. No load starts unless both sides are positive.
                applyImageSize(params);

                logMessage("Path Photo Size :  w: " + params.width + "  h: " + params.height);

                if(params.width > 0 && params.height > 0) {
                    Glide.with(context)
                            .load(new File(filePath))
                            .override(params.width, params.height)
                            .error(R.drawable.define_background_1)
                            .centerCrop()
                            .into(this);
                }
            }
        }

        // Runs even when content is empty. onClick reads the ChatInfo back from the tag stored
        // under the R.id.tv_time key.
        uploadState = chatInfo.uploadState;
        progress = chatInfo.progress;
        setTag(R.id.tv_time, chatInfo);
        invalidate();

    }

    @Override
    public void onClick(View view) {
        mChatInfo = (ChatInfo) view.getTag(R.id.tv_time);
        logMessage("DownloadState : " + mChatInfo.downloadState + "  Type : " + mChatInfo.type);

        // A type 16 message in state 2 starts a download. Setting state 1 shows the spinner, and
        // further clicks then match neither branch until the download ends.
        if (mChatInfo.type == 16 && mChatInfo.downloadState == 2) {
            mChatInfo.downloadState = 1;
            invalidate();
            String url = mChatInfo.content;
            // The local name is the URL's last path segment; e.g. a URL ending in /photos/b.jpg is
            // saved as b.jpg.
            String filePath = AppCacheDir.getMediaCacheDir() + extractFileName(url);
            if (filePath == null || filePath.equals(url)) return;
            final File file = new File(filePath);
            if (!file.exists()) {
                // If creating the empty file fails, the error is only printed and the download
                // still starts.
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            DownloadManager2.getInstance().download(url, file, new DownloadListeners.Callback() {
                @Override
                public void onProgress(String url, final long total, final long current) {
                }

                @Override
                public void onSuccess(String url, String filePath) {
                    logMessage("Download SuccessFul");
                    // Marks the list entry whose content equals the URL as state 3 and switches
                    // its content to the local path, changing that entry in place.
                    ChatInfo downloadtChatInfo = updateChatInfo(url, file.getPath(), 3);
                    if (downloadtChatInfo != null) {
                        ChatMsgHelper.getInstance().update(downloadtChatInfo);
                        // The view may have been detached during the download, so it is rebound
                        // only while an activity is still set.
                        if (context != null) {
                            bindChatInfo(downloadtChatInfo);
                            invalidate();
                        }
                        //发广播通知图库的，更新文件
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = FileProviderUtil.getUri(getContext(), file);
                        intent.setData(uri);
                        ActivityLauncher.getInstance().getContext().sendBroadcast(intent);
                    }
                }

                @Override
                public void onFailure(String url, int statusCode, String errMsg, Exception e) {
                    logMessage("Download Faiture");
                    // Writes state 2 back and keeps the URL, so a click can retry.
                    updateChatInfo(url, null, 2);
                    invalidate();
                }
            });

        } else if (mChatInfo.type == 17 || mChatInfo.downloadState == 3) {
            // Other type 17 messages, and any message in state 3, open the viewer at the entry
            // with the same msgId. If none matches, nothing opens.
            List<ChatInfo> chatInfos = getImageInfos();
            if (chatInfos == null || chatInfos.size() == 0) return;
            int viewPagerIndex = -1;
            for (int i = 0, len = chatInfos.size(); i < len; i++) {
                if (chatInfos.get(i).msgId == mChatInfo.msgId) {
                    viewPagerIndex = i;
                    break;
                }
            }

            if (viewPagerIndex != -1) {
                PhotoBrowseActivity.start(view.getContext(), chatInfos, viewPagerIndex);
            }
        }
    }

    @Override
    protected void drawOverlay(Canvas canvas, Path rectPath, int arrowWidth, int arrowHeight) {
        // The overlay and text are drawn in every state, but outside UPLOAD_ING both are
        // transparent.
        if (mChatInfo.type == 17) {
            if (uploadState == ChatInfo.UPLOAD_ING) {
                overlayPaint.setColor(Color.argb(160, 0, 0, 0));
                textPaint.setColor(Color.WHITE);
            } else {
                overlayPaint.setColor(Color.TRANSPARENT);
                textPaint.setColor(Color.TRANSPARENT);
            }

            canvas.drawPath(rectPath, overlayPaint);
            String progressText = progress + "%";
            textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
            // Centred in the width minus the arrow, using integer division; e.g. width 300,
            // arrowWidth 60 and text width 40 give x = 100.
            canvas.drawText(progressText,
                    (getWidth() - arrowWidth - textBounds.width()) / 2,
                    (getHeight() + textBounds.height()) / 2,
                    textPaint
            );
        } else if (mChatInfo.type == 16) {
            if (mChatInfo.downloadState == 1) {
                // Each frame draws the indicator rotated about its centre into a new bitmap, then
                // centres it shifted by half the arrow width.
                Matrix matrix = new Matrix();
                if (rotate_angle >= 360) {
                    rotate_angle = 0;
                }
                matrix.setRotate(rotate_angle, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
                rotate_angle += 3;
                Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(tempBitmap);
                tempCanvas.drawBitmap(bitmap, matrix, null);
                canvas.drawBitmap(tempBitmap, (getWidth() + arrowWidth - bitmap.getWidth()) / 2, (getHeight() - bitmap.getHeight()) / 2, null);
                // keep redrawing to animate the spinning download indicator
                invalidate();
            }
        }
    }

    private void logMessage(String msg) {
        Logger.log(TAG, msg);
    }

    /**
     * Returns the text after the last '/', or the input itself when it is empty, has no '/', or
     * ends with one.
     */
    public String extractFileName(String url) {
        if (TextUtils.isEmpty(url)) return url;
        String filePath = null;
        int lastSeparatorIndex = url.lastIndexOf("/");
        if (lastSeparatorIndex != -1) {
            filePath = url.substring(lastSeparatorIndex + 1, url.length());
        }
        return TextUtils.isEmpty(filePath) ? url : filePath;
    }

    /**
     * Scans the full setChatInfos list, not the filtered one, and updates and returns the first
     * entry whose content matches. Returns null if none matches. An empty newContent keeps the old
     * content.
     */
    private ChatInfo updateChatInfo(String content, String newContent, int downloadState) {
        ChatInfo chatInfo = null;
        int imageListSize = mChatInfos == null ? 0 : mChatInfos.size();
        for (int i = 0; i < imageListSize; i++) {
            chatInfo = mChatInfos.get(i);
            if (chatInfo.content.equals(content)) {
                chatInfo.downloadState = downloadState;
                if (!TextUtils.isEmpty(newContent)) {
                    chatInfo.content = newContent;
                }
                return chatInfo;
            }
        }
        return null;
    }

    private RelativeLayout.LayoutParams getMyLayoutParams() {
        // The cast expects a RelativeLayout parent. If no params exist yet, wrap-content ones are
        // created and their size is overwritten later.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        if(params == null) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return  params;
    }

    private BitmapFactory.Options decodeOptions;
    private void applyImageSize(RelativeLayout.LayoutParams params) {
        // Missing sizes are read from the file header alone and cached on the ChatInfo, so later
        // binds skip the decode.
        if(mChatInfo.imgWidth <= 0 || mChatInfo.imgHeight <= 0) {
            if(decodeOptions == null) {
                decodeOptions = new BitmapFactory.Options();
            }
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mChatInfo.content, decodeOptions);
            mChatInfo.imgWidth = decodeOptions.outWidth;
            mChatInfo.imgHeight = decodeOptions.outHeight;
        }
        // Fits the image to the box along its longer side; e.g. with a 200px box, 400x300 gives
        // width 200 and height 150, and 300x600 gives width 100 and height 200.
        final float ratio = (mChatInfo.imgWidth / (1.0f * mChatInfo.imgHeight));
        if(mChatInfo.imgWidth > mChatInfo.imgHeight) {  //宽比高大
            params.width = im_photo_size_w;
            params.height = im_photo_size_h;
            if(ratio > 0) {
                params.height = (int) (params.width / ratio);
            }
        }else {  //高比宽大
            params.width = im_photo_size_w;
            params.height = im_photo_size_h;
            if (ratio > 0) {
                params.width = (int) (params.height * ratio);
            }
        }
        // Extreme ratios can truncate a side to 0 (2000x1 gives height 0), so the full square is
        // used instead.
        if(params.width <= 0 || params.height <= 0) {
            params.width = im_photo_size_w;
            params.height = im_photo_size_h;
        }
        setLayoutParams(params);
    }
}
