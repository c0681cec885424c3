/*
 * Records camera frames into an MP4 file and can pair each frame with the current picture of a
 * second video (an MV) that plays into a TextureView. init stores the view, output size and save
 * path. startRecording creates an Mp4Builder and asks the CameraGLSurfaceView to deliver cropped
 * frames to captureCallback. captureCallback writes a JPEG cover once, then, after the attached
 * AudioRecorder has begun, hands each frame and an MV snapshot to the builder. The MV is decoded
 * by a VideoCodec into a Surface on the TextureView; it is paused at its first frame and resumed
 * by each accepted camera frame.
 */
package com.obtalin.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import com.obtalin.audio.AudioRecorder;
import com.obtalin.model.VideoEffectInfo;
import com.obtalin.util.IoUtils;
import com.obtalin.util.Util;
import com.utils.LogUtils;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.wysaid.view.CameraGLSurfaceView;

public class VideoRecorder implements CameraGLSurfaceView.CaptureCallback {

    private final static String TAG = VideoRecorder.class.getSimpleName();
    private CameraGLSurfaceView mCameraGLSurfaceView;

    private int mRealWidth;
    private int mRealHeight;
    /**
     * Buffer of mRealWidth x mRealHeight ARGB pixels that receives the first captured frame;
     * captureCallback may swap it for a composed bitmap, and gc recycles it.
     */
    private Bitmap mCoverBitmap;
    private String mSavePath;

    private Mp4Builder mMp4Builder;
    private boolean isNeedToSaveCover;
    private VideoCodec mVideoCodec = null;
    private TextureView mChorusTextureView = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this recorder; stop callbacks and deferred frame grabs run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Set true by initChorusMV so that only the first MV frame update pauses the codec and grabs
     * the preview frame.
     */
    private boolean bFirstPause = true;
    private String mMvPath = "";
    private boolean mIsNeadRunUIThread;//是否需要在UI线程中截屏
    /**
     * Snapshot of the MV that forms the left half of the cover and stands in for a live grab when
     * the TextureView returns nothing.
     */
    private Bitmap bmpPreview = null;
    private AudioRecorder audioRecorder = null;

    /**
     * Must run before any other call, since the rest dereference mCameraGLSurfaceView; the cover
     * buffer gets the same size as the recorded video track.
     */
    public void init(CameraGLSurfaceView glSurfaceView, int realWidth, int realHeight, String savePath) {
        LogUtils.d(TAG, "call init");
        mCameraGLSurfaceView = glSurfaceView;
        mRealWidth = realWidth;
        mRealHeight = realHeight;
        mSavePath = savePath;
        mCoverBitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * The listener is registered before the codec is started; if the surface texture does not
     * exist yet, initVideoCodec returns without a codec and onSurfaceTextureAvailable creates it
     * later.
     */
    public void initChorusMV(String mv_path, TextureView textureView) {
        mChorusTextureView = textureView;
        mMvPath = mv_path;
        bFirstPause = true;

        if (mChorusTextureView != null) {
            mChorusTextureView.getSurfaceTexture();
            mChorusTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    // On the first rendered MV frame the decoder is paused, so the MV waits for
                    // captureCallback to resume it, and that frame is kept as the preview.
                    if (bFirstPause) {
                        bFirstPause = false;
                        if (mVideoCodec != null) {
                            mVideoCodec.pause();
                        }
                        initChorusMVPreview();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return false;
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Guards against a second codec when the call to initVideoCodec below already
                    // found a surface texture.
                    if (mVideoCodec == null)
                        initVideoCodec();
                }
            });
            initVideoCodec();
        }

    }

    public void initVideoCodec() {
        // Needs both a view and a non-empty MV path; stopRecording sets the path to null, so later
        // calls return here until initChorusMV runs again.
        if (mChorusTextureView == null || Util.isEmptyStr(mMvPath))
            return;

        SurfaceTexture sT = mChorusTextureView.getSurfaceTexture();
        if (sT != null) {
            Surface surface = new Surface(sT);
            mVideoCodec = new VideoCodec(mMvPath, surface);
            mVideoCodec.start();
        }
    }

    private void initChorusMVPreview()// 第一次初始化回调时只截取一帧的MV背景用于预览
    {
        if (!Util.isEmptyStr(mMvPath) && mChorusTextureView != null) {
            // The MV frame is scaled to the recording size, so it lines up pixel for pixel with
            // camera frames when the cover is composed.
            bmpPreview = mChorusTextureView.getBitmap(mRealWidth, mRealHeight);
        }
    }

    /**
     * 预设摄像头方向
     */
    public void presetCamera(boolean isBackForward) {
        mCameraGLSurfaceView.presetCameraForward(isBackForward);

    }

    /**
     * 设置滤镜
     *
     * @param filterIdx
     */
    public void presetCameraFilter(int filterIdx) {
        // filterIdx indexes EFFECT_CONFIGS directly and must be within that list's bounds.
        VideoEffectInfo effectInfo = VideoEffectInfo.EFFECT_CONFIGS.get(filterIdx);
        mCameraGLSurfaceView.presetCameraFilter(effectInfo.getEffectConfig());
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        mCameraGLSurfaceView.switchCamera();
    }

    /**
     * 启动摄像头
     */
    public void startPreview() {
        LogUtils.d(TAG, "call startPreview");
        mCameraGLSurfaceView.enableView();
    }

    public void stopPreview() {
        mCameraGLSurfaceView.disableView();
    }

    public interface OnStopListener {
        public void onStop(String path);
    }

    public void pauseRecording() {
        if (mMp4Builder != null) {
            mMp4Builder.pause();
        }
    }

    public void resumeRecording() {
        if (mMp4Builder != null) {
            mMp4Builder.resume();
        }
    }

    /**
     * 开始录像
     */
    public void startRecording(int crop_x, int crop_y) {
        LogUtils.d(TAG, "call startRecording crop_y=" + crop_y);
        mMp4Builder = new Mp4Builder(mSavePath);
        mMp4Builder.addVideoTrack(0, mRealWidth, mRealHeight);
        int screenWidth = mCameraGLSurfaceView.getWidth();
        int screenHeight = mCameraGLSurfaceView.getHeight();
        // The crop_y argument is replaced by an offset derived from how much taller than wide the
        // view is: for a 1080x1920 view, ratio = (1920-1080)/1080 ≈ 0.778 and crop_y = (int)(480 *
        // 0.778) = 373. A view wider than tall gives a negative offset.
        float ratio = (screenHeight - screenWidth) / (float) screenWidth;
        crop_y = (int) (480 * ratio);
        mCameraGLSurfaceView.startCapture(crop_x, crop_y, mRealWidth, mRealHeight, this);

        // Reset for each recording: the next delivered frame becomes the cover, and frame grabs
        // start again on the thread that calls captureCallback.
        isNeedToSaveCover = true;
        mIsNeadRunUIThread = false;
    }

    /**
     * 停止录像
     *
     * @param listener
     */
    public void stopRecording(final OnStopListener listener) {
        LogUtils.d(TAG, "call stopRecording");
        // Capture stops first; captureCallback also ignores any frame that arrives once
        // mMp4Builder is nulled below.
        mCameraGLSurfaceView.stopCapture();
        if (mMp4Builder != null) {
            mMp4Builder.close(new Mp4Builder.OnFinishListener() {
                @Override
                public void onFinish(Mp4Builder builder, final String fileName) {
                    LogUtils.e(TAG, "onFinish:" + fileName);
                    // mMp4Builder is nulled right after close, so the check holds for this
                    // recording unless startRecording has since created a newer builder; a stale
                    // finish is then only logged. The listener runs on mHandler's thread.
                    if (mMp4Builder == null || mMp4Builder == builder) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.e(TAG, "onFinish send to listener!");
                                listener.onStop(fileName);
                            }
                        });
                    } else {
                        LogUtils.e(TAG, "onFinish not send to listener!");
                    }
                }
            });
            mMp4Builder = null;
        }
        // Audio and MV state are dropped, so a following recording writes no video frames until
        // setAudioRecorder is called again and has no MV until initChorusMV runs.
        audioRecorder = null;
        if (mVideoCodec != null) {
            mVideoCodec.stop();
        }
        mVideoCodec = null;
        if (mChorusTextureView != null) {
            mChorusTextureView = null;
        }
        mMvPath = null;
        mIsNeadRunUIThread = false;
    }

    /**
     * 释放
     */
    public void gc() {
        LogUtils.d(TAG, "call gc");
        if (mCameraGLSurfaceView != null) {
            mCameraGLSurfaceView.release(null);
        }
        if (mCoverBitmap != null) {
            mCoverBitmap.recycle();
            // Nulling the cover makes captureCallback skip the cover step from now on.
            mCoverBitmap = null;
        }
    }

    @Override
    public void captureCallback(final byte[] data) {
        if (mMp4Builder != null) {
            if (isNeedToSaveCover && mCoverBitmap != null) {
                // The flag is cleared before the attempt, so only the first frame after
                // startRecording is tried as the cover and a failure is not retried.
                isNeedToSaveCover = false;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mSavePath + ".jpg");
                    mCoverBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));

                    if (bmpPreview != null) {
                        // With an MV preview the cover is side by side: the middle half of each
                        // image is copied (for width 480, columns 120 to 359), the MV part is
                        // drawn at x=0 and the camera part at x=240.
                        Bitmap bmp_MV = Bitmap.createBitmap(bmpPreview, bmpPreview.getWidth() / 4, 0, bmpPreview.getWidth() / 2, bmpPreview.getHeight());
                        Bitmap bmp_Camera = Bitmap.createBitmap(mCoverBitmap, mCoverBitmap.getWidth() / 4, 0, mCoverBitmap.getWidth() / 2, mCoverBitmap.getHeight());

                        Bitmap bitmap = Bitmap.createBitmap(mRealWidth, mRealHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(bmp_MV, 0, 0, null);
                        canvas.drawBitmap(bmp_Camera, mRealWidth / 2, 0, null);
                        canvas.save(Canvas.ALL_SAVE_FLAG);
                        canvas.restore();

                        bmp_MV.recycle();
                        bmp_Camera.recycle();
                        mCoverBitmap.recycle();
                        mCoverBitmap = bitmap;
                    }

                    mCoverBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(fos);
                }
            }

            // Frames are dropped until an AudioRecorder is set and reports a positive first-record
            // time, so no video is written before audio has begun.
            boolean bWrite = false;
            if (audioRecorder != null) {
                if (audioRecorder.mFirstRecordMillis > 0) {
                    bWrite = true;
                }
            }
            if (!bWrite) {
                return;
            }

            // Each accepted frame resumes the MV decoder, so the MV advances only while camera
            // frames are being written.
            if (mVideoCodec != null) {
                mVideoCodec.resume();
            }

            // A blank bitmap gives capturePicture a non-null fallback when no MV snapshot was ever
            // taken.
            if (mChorusTextureView != null && bmpPreview == null) {
                bmpPreview = Bitmap.createBitmap(mRealWidth, mRealHeight, Bitmap.Config.ARGB_8888);
            }

            // Once an off-thread TextureView grab has failed, frames are posted to mHandler; the
            // Runnable keeps a reference to the same data array, not a copy.
            if (mIsNeadRunUIThread) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        capturePicture(data);
                    }
                });
            } else
                capturePicture(data);
        }
    }

    /**
     * Grabs the current MV frame from the TextureView, falls back to bmpPreview, then passes the
     * camera data and that bitmap to the builder.
     */
    private void capturePicture(byte[] data) {
        Bitmap bmp = null;
        if (mChorusTextureView != null) {
            try {
                bmp = mChorusTextureView.getBitmap(mRealWidth, mRealHeight);
            } catch (Exception e) {
                // Any other exception just leaves bmp null; only this one moves later grabs onto
                // mHandler's thread.
                if (e instanceof IllegalStateException)//java.lang.IllegalStateException: Called while not attached to window manager
                {
                    mIsNeadRunUIThread = true;
                }
            }
            LogUtils.d(TAG, "ChorusTextureView.getBitmap");
            if (bmp == null) {
                bmp = bmpPreview;
            }
        }
        if (mMp4Builder != null)
            mMp4Builder.supplyVideoFrame(data, bmp);
        if (mVideoCodec != null) {
            mVideoCodec.resume();
        }
    }

    /**
     * Needed for any frame to be written; stopRecording clears it.
     */
    public void setAudioRecorder(AudioRecorder rec) {
        audioRecorder = rec;
    }
}
