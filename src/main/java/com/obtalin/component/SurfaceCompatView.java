/*
 * TextureView that wraps its SurfaceTexture in a Surface and hands it to a SurfaceListener when it
 * is ready and again when it is released, and can fix its height from its width. The texture
 * callbacks set surfaceReady, the size and the Surface, which setListener and getSurface read, so
 * a listener set after the texture exists still gets the Surface at once. Detaching clears the
 * ready flag and the Surface, and with releaseOnDetach also the listener, without calling
 * onSurfaceReleased.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.obtalin.R;
import com.utils.Logger;

public class SurfaceCompatView extends TextureView implements TextureView.SurfaceTextureListener, View.OnAttachStateChangeListener {

    /**
     * Width over height; 0 keeps default measuring. Only a view built from XML reads it, with 0 as
     * default, so a view built in code stays square at 1.
     */
    private float aspectRatio = 1;
    private boolean surfaceReady = false;
    private SurfaceListener listener;
    private Surface surface;
    private int surfaceWidth, surfaceHeight;

    private boolean attached = false;
    private boolean releaseOnDetach;

    public SurfaceCompatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SurfaceCompatView, defStyleAttr, 0);
            releaseOnDetach = a.getBoolean(R.styleable.SurfaceCompatView_releaseOnDetach, false);
            aspectRatio = a.getFloat(R.styleable.SurfaceCompatView_aspectRatio, 0);
            a.recycle();
        }
        setSurfaceTextureListener(this);
        addOnAttachStateChangeListener(this);
    }

    public SurfaceCompatView(Context context) {
        this(context, null);
    }

    public SurfaceCompatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.logFormat("SurfaceCompatView", "onSizeChanged w:%d,h:%d,oldw:%d,oldh:%d", w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(aspectRatio != 0) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is ignored: a 1080 px width with a ratio of 1.5 measures 1080 by
            // 720.
            int h = (int) (w / aspectRatio);
            setMeasuredDimension(w, h);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setListener(SurfaceListener listener) {
        this.listener = listener;
        // Replays readiness, so it makes no difference whether setListener runs before or after
        // the texture becomes available.
        if (this.listener != null && surfaceReady) {
            listener.onSurfaceReady(surface, surfaceWidth, surfaceHeight);
        }
    }

    public Surface getSurface() {
        if(!surfaceReady || surface == null) {
            return null;
        }
        return surface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.log("SurfaceCompatView", "onSurfaceTextureAvailable 0");
        surfaceReady = true;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // A new Surface is wrapped around each texture that becomes available.
        this.surface = new Surface(surface);

        if (listener != null) {
            Logger.log("SurfaceCompatView", "onSurfaceTextureAvailable 1");
            listener.onSurfaceReady(this.surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.logFormat("SurfaceCompatView", "onSurfaceTextureSizeChanged w:%d,h:%d", width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.log("SurfaceCompatView", "onSurfaceTextureDestroyed 0");
        surfaceReady = false;
        // The listener gets the old Surface before the field is cleared, so it can stop drawing to
        // it.
        if (listener != null) {
            Logger.log("SurfaceCompatView", "onSurfaceTextureDestroyed 1");
            listener.onSurfaceReleased(this.surface);
        }
        this.surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onViewAttachedToWindow(View v) {
        Logger.log("SurfaceCompatView", "onViewAttachedToWindow:" + v);
        attached = true;
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        Logger.log("SurfaceCompatView", "onViewDetachedFromWindow:" + v);
        surfaceReady = false;
        attached = false;
        if(releaseOnDetach) {
            listener = null;
        }
        this.surface = null;
    }

    public interface SurfaceListener {
        void onSurfaceReleased(Surface surface);
        void onSurfaceReady(Surface surface, int width, int height);
    }
}
