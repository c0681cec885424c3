/*
 * Configures the GalleryFinal photo picker once, using app theme colors and an image loader built
 * on Universal Image Loader. It also offers four ways to open it: pick several photos, pick one
 * photo then crop it, take a photo, or take a photo with cropping. init must run before the other
 * methods: it stores the context that getColor2 reads and installs the global GalleryFinal
 * configuration the open calls rely on. Every open call passes its id as the request code, and
 * results are delivered to the given OnHanlderResultCallback.
 */
package com.obtalin.im.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.GalleryFinal.OnHanlderResultCallback;
import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;
import cn.finalteam.galleryfinal.widget.GFImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.obtalin.R;

import java.util.List;

public class PhotoUtils {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PhotoUtils instance;
    private static final String[] PROJECTION = {"_id", "bucket_id", "bucket_display_name", "_data", "datetaken",
            "orientation", "_data", "_display_name"};
    /**
     * Set by init. getColor2 dereferences it, so calling getColor2 before init throws a
     * NullPointerException.
     */
    private Context context;

    private PhotoUtils() {

    }

    public static PhotoUtils getInstance() {
        if (instance == null) {
            instance = new PhotoUtils();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        int themeColor = context.getResources().getColor(R.color.actionbar_bg);

        ThemeConfig theme = new ThemeConfig.Builder()
                .setTitleBarBgColor(themeColor)
                .setFabNornalColor(getColor2(R.color.defined_red))
                .setFabPressedColor(getColor2(R.color.defined_red2))
                .setCheckSelectedColor(getColor2(R.color.selector_gallery_check))
                .build();
        FunctionConfig functionConfig = new FunctionConfig.Builder().build();
        ImageLoader imageLoader = new UILImageLoader();
        // Animations are turned off through setNoAnimcation(true).
        CoreConfig config = new CoreConfig.Builder(context, imageLoader, theme)
                .setFunctionConfig(functionConfig)
                .setNoAnimcation(true)
                .build();
        GalleryFinal.init(config);
    }

    public void openMultiGallery(int resultId, OnHanlderResultCallback callback) {
        FunctionConfig config = new FunctionConfig.Builder()
                .setMutiSelectMaxSize(9)
                .build();
        GalleryFinal.openGalleryMuti(resultId, config, callback);
    }

    public void openCropGallery(final int resultId, final int width, final int height, final OnHanlderResultCallback callback) {
        // A two-step flow: a single photo is picked, then the crop screen opens on the first
        // result's path with the same request code. The final cropped result goes to the caller's
        // callback.
        GalleryFinal.openGallerySingle(resultId, new OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
                // An empty or null pick result ends the flow quietly, and the caller's callback is
                // not called.
                if (resultList != null && resultList.size() > 0) {
                    // The crop is square and forced, with the size given by the caller.
                    FunctionConfig config = new FunctionConfig.Builder()
                            .setEnableCrop(true)
                            .setMutiSelectMaxSize(1)
                            .setCropSquare(true)
                            .setForceCrop(true)
                            .setCropHeight(height)
                            .setCropWidth(width)
                            .build();
                    PhotoInfo info = resultList.get(0);
                    String photo = info.getPhotoPath();
                    GalleryFinal.openCrop(resultId, config, photo, callback);
                }
            }

            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                // Pick failures are passed on to the caller when a callback was given.
                if (callback != null) {
                    callback.onHanlderFailure(requestCode, errorMsg);
                }
            }
        });

    }

    public void openCamera(int resultId, OnHanlderResultCallback callback) {
        GalleryFinal.openCamera(resultId, callback);
    }

    public void openCropCamera(int requestCode, int width, int height, OnHanlderResultCallback resultCallback) {
        // Uses the same forced square crop settings as openCropGallery, applied to the camera
        // capture.
        FunctionConfig config = new FunctionConfig.Builder()
                .setEnableCrop(true)
                .setMutiSelectMaxSize(1)
                .setCropSquare(true)
                .setForceCrop(true)
                .setCropHeight(height)
                .setCropWidth(width)
                .build();
        GalleryFinal.openCamera(requestCode, config, resultCallback);
    }

    private int getColor2(int resId) {
        return context.getResources().getColor(resId);
    }

    /**
     * Lets GalleryFinal draw thumbnails through Universal Image Loader. The default constructor
     * uses RGB_565 bitmaps.
     */
    public class UILImageLoader implements ImageLoader {
        private Bitmap.Config mImageConfig;

        public UILImageLoader() {
            this(Bitmap.Config.RGB_565);
        }

        public UILImageLoader(Bitmap.Config imageConfig) {
            mImageConfig = imageConfig;
        }

        @Override
        public void displayImage(Activity activity, final String path,final GFImageView imageView, Drawable defaultDrawable, int width, int height) {
            // Both disk and memory caching are turned off for these bitmaps.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(false).cacheInMemory(false)
                    .bitmapConfig(mImageConfig).build();
            ImageSize imageSize = new ImageSize(width, height);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://"+path, new ImageViewAware(imageView), options, null, null);
        }
        @Override
        public void clearMemoryCache() {
            //这里是清除缓存的方法,根据需要去实现
        }
    }
}
