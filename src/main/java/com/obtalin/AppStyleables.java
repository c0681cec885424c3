package com.obtalin;

/**
 * Resources the custom views and the voice recorder take from here: each view's attributes
 * (see attrs.xml) and the recording volume icons by level.
 */
public class AppStyleables {

    public static final class Styleable {
        public static final int[] ArcProgressView = R.styleable.ArcProgressView;
        public static final int[] BubbleImageView = R.styleable.BubbleImageView;
        public static final int[] DiscoverItemGift = R.styleable.DiscoverItemGift;
        public static final int[] FlowLayout = R.styleable.FlowTagLayout;
        public static final int[] GuideLayout = R.styleable.GuideLayout;
        public static final int[] LoadingLayout = R.styleable.LoadingLayout;
        public static final int[] RatioLayout = R.styleable.RatioLayout;
        public static final int[] RedEnvelopesView = R.styleable.RedEnvelopesView;
        public static final int[] SmallRedEnvelopes = R.styleable.SmallRedEnvelopes;
        public static final int[] StrokeTextView = R.styleable.StrokeTextView;
        public static final int[] SurfaceCompatView = R.styleable.SurfaceCompatView;
    }

    /** Looked up by name, "v" and the level, 1 to 7. */
    public static final class VolumeDrawables {
        public static final int v1 = R.drawable.im_record_volume_1;
        public static final int v2 = R.drawable.im_record_volume_2;
        public static final int v3 = R.drawable.im_record_volume_3;
        public static final int v4 = R.drawable.im_record_volume_4;
        public static final int v5 = R.drawable.im_record_volume_5;
        public static final int v6 = R.drawable.im_record_volume_6;
        public static final int v7 = R.drawable.im_record_volume_7;
    }
}
