package com.obtalin;

/**
 * Resources the voice recorder takes from here: the recording volume icons by level.
 */
public class AppStyleables {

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
