/*
 * A banner built on BaseIndicatorBanner that shows one BannerInfo per page. onTitleSlect writes
 * the item's title, and onCreateItemView inflates an image page and loads the item's URL with
 * Universal Image Loader. When the image arrives, the image view and the pager are resized to the
 * image's aspect ratio at full screen width. Items with an empty URL show a flat grey drawable.
 * mDatas, mContext and mViewPager come from the base class.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.banner.widget.Banner.BaseIndicatorBanner;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.model.BannerInfo;
import com.obtalin.util.ViewFindUtils;

/**
 * 简单的Banner指示器
 */
public class SimpleImageBanner extends BaseIndicatorBanner<BannerInfo, SimpleImageBanner> {
    //默认的background 待定
    private ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#555555"));

    public SimpleImageBanner(Context context) {
        this(context, null, 0);
    }

    public SimpleImageBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleImageBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onTitleSlect(TextView tv, int position) {
        final int N = mDatas.size();
        // A position past the data list leaves the title text unchanged.
        if (position < N) {
            BannerInfo item = mDatas.get(position);
            tv.setText(item.title);
        }
    }

    @Override
    public View onCreateItemView(int position) {
        View inflate = View.inflate(mContext, R.layout.adapter_simple_image, null);
        ImageView iv = (ImageView) ViewFindUtils.find(inflate, R.id.iv);
        BannerInfo item;
        final int N = mDatas.size();
        // A position past the data list returns the inflated page with no image.
        if (position < N) {
            item = mDatas.get(position);
            String imgUrl = item.img;
            if (!TextUtils.isEmpty(imgUrl)) {
                ImageLoader.getInstance().displayImage(imgUrl, iv, AppApplication.getContext().getImageOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (iv != null) {
                            int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                            // The height keeps the image's aspect ratio at screen width. For
                            // example, with a screen 1080 pixels wide and a 750×500 image, 1080 ×
                            // 500 / 750 = 720. Multiplying before dividing keeps the integer
                            // result exact.
                            int height = screenWidth * loadedImage.getHeight() / loadedImage.getWidth();
                            iv.getLayoutParams().height = height;
                            iv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            // The bitmap is set as the background, so it is stretched to fill the
                            // resized view.
                            iv.setBackground(new BitmapDrawable(mContext.getResources(), loadedImage));
                            iv.requestLayout();

                            // The pager's params are changed in place, without calling
                            // setLayoutParams. The new height relies on the requestLayout call
                            // above.
                            if (mViewPager!= null) {
                                ViewGroup.LayoutParams viewPagerLayoutParams = mViewPager.getLayoutParams();
                                viewPagerLayoutParams.height = height;
                            }
                        }
                    }
                });
            } else {
                // All pages with an empty URL share this single grey drawable.
                iv.setImageDrawable(colorDrawable);
            }
        }
        return inflate;
    }
}
