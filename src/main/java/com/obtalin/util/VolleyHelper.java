/*
 * init must run before getRequestQueue, which returns null until then; each further init replaces
 * the queue.
 */
package com.obtalin.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's Volley request queue.
 */
public class VolleyHelper {
    private static RequestQueue sQueue;

    public static void init(Context context) {
        sQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        return sQueue;
    }
}
