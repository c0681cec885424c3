// Stand-in for the CGE (android-gpuimage-plus) camera view: no camera or filter renderer here. The view
// draws a black frame, keeps the camera side it is set to (filters are not applied), and while capturing hands the
// callback opaque black RGBA frames (width*height*4 bytes) at 25 per second on a worker thread.
package org.wysaid.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraGLSurfaceView extends GLSurfaceView {
    public interface CaptureCallback {
        void captureCallback(byte[] data);
    }

    public interface ReleaseOKCallback {
        void releaseOK();
    }

    private boolean backForward;
    private volatile Thread capture;

    public CameraGLSurfaceView(Context context) {
        this(context, null);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) { }
            @Override public void onSurfaceChanged(GL10 gl, int width, int height) { GLES20.glViewport(0, 0, width, height); }
            @Override public void onDrawFrame(GL10 gl) {
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
    }

    public void presetCameraForward(boolean isBackForward) { backForward = isBackForward; }
    public boolean isCameraBackForward() { return backForward; }
    public void switchCamera() { backForward = !backForward; }
    public void presetCameraFilter(String config) { }
    public void setFilterWithConfig(String config) { }
    public void setFitFullView(boolean fit) { }
    public void enableView() { }
    public void disableView() { }

    public void startCapture(int cropX, int cropY, final int width, final int height, final CaptureCallback callback) {
        stopCapture();
        Thread t = new Thread("CameraCapture") {
            @Override
            public void run() {
                while (capture == this) {
                    byte[] frame = new byte[width * height * 4];
                    for (int i = 3; i < frame.length; i += 4) frame[i] = (byte) 0xff;
                    callback.captureCallback(frame);
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        capture = t;
        t.start();
    }

    public void stopCapture() {
        Thread t = capture;
        capture = null;
        if (t != null) t.interrupt();
    }

    public void release(final ReleaseOKCallback callback) {
        stopCapture();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.releaseOK();
                }
            });
        }
    }
}
