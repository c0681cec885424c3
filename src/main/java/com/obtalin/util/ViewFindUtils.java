package com.obtalin.util;

import android.view.View;

public class ViewFindUtils {

    /** The child view of the given id, typed as the caller needs. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }
}
