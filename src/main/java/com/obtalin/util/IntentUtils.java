package com.obtalin.util;

import android.app.Activity;
import android.content.Intent;

import com.obtalin.R;

/** Extras that tell a song screen where it was opened from, and the titles that go with them. */
public class IntentUtils {
    public static final String KEY_FROM_WHERE = "from_where";

    public static void setFromWhere(Intent intent, int fromWhere) {
        intent.putExtra(KEY_FROM_WHERE, fromWhere);
    }

    /** Title of a play list of count songs, naming the first song when there is one. */
    public static String getListTitle(Activity activity, int fromType, int count, String songName) {
        return songName == null ? activity.getString(R.string.play_list_count, count)
                : activity.getString(R.string.play_list_title, songName, count);
    }
}
