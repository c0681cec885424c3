/*
 * Adds nothing to UserListAdapter: the context, uid list and card type go straight through.
 */
package com.obtalin.ktv.adapter;

import android.content.Context;

import java.util.List;

/**
 * The users in the room.
 */
public class OnlineUserAdapter extends UserListAdapter {
    public OnlineUserAdapter(Context context, List<Integer> users, int type) {
        super(context, users, type);
    }
}
