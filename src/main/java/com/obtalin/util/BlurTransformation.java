/*
 * Glide transformation that returns a stack-blurred copy of the image, made by StackBlurManager.
 * The radius is fixed per instance, but a subclass can pick one from the source size.
 */
package com.obtalin.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.enrique.stackblur.StackBlurManager;

/**
 * Glide transformation that blurs the image with StackBlurManager; subclasses may choose the
 * radius from the image size through getBlurRadius.
 */
public class BlurTransformation extends BitmapTransformation {
    private final int radius;

    public BlurTransformation(Context context) {
        // Default radius is 10.
        this(context, 10);
    }

    public BlurTransformation(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    protected int getBlurRadius(int width, int height) {
        return radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The radius is computed from the source bitmap's own size. The pool and the requested
        // output size are not used.
        return new StackBlurManager(toTransform).process(getBlurRadius(toTransform.getWidth(), toTransform.getHeight()));
    }

    @Override
    public String getId() {
        // Glide uses this id as a cache key, so transformations with different radii are cached
        // separately.
        return getClass().getName() + radius;
    }
}
