package com.obtalin.ktv.adapter;

import android.content.Context;

import java.util.List;

/**
 * The users waiting for the mic, in queue order.
 */
public class WaitUserAdapter extends UserListAdapter {
    public WaitUserAdapter(Context context, List<Integer> users, int type) {
        super(context, users, type);
    }
}
