package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obtalin.R;
import com.obtalin.fragments.KtvRoomListFragment;
import com.obtalin.ktv.KtvLiveActivity;
import com.obtalin.ktv.KtvRoomSearchActivity;

import backend.Backend;
import backend.KtvLiveRoomCmds;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * O5 (another version's screens, which nothing in this program opens): the live KTV room list
 * and the room search. Entering opens the live room screen with the room's info; the live room
 * itself (mic, songs, chat, gifts) runs on the KTV engine, which is native and stood in, so it
 * isn't followed further.
 */
public class KtvLiveRoomJobTest extends JobBase {

    @Test
    public void theListShowsThePublicRoomsAndSearchFindsRoomsOfBothKindsByNameOrId() {
        Backend.User owner = singer();
        String word = unique("Echo");
        int open = KtvLiveRoomCmds.INSTANCE.add(1, word + " hall", owner, 12);
        int family = KtvLiveRoomCmds.INSTANCE.add(2, word + " den", owner, 3);
        String other = unique("Quiet corner");
        KtvLiveRoomCmds.INSTANCE.add(1, other, owner, 5);

        FragmentActivity host = open(FragmentActivity.class);
        KtvRoomListFragment rooms = new KtvRoomListFragment();
        rooms.setArguments(new Bundle());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, rooms).commitNow();
        View list = rooms.getView().findViewById(R.id.list);
        waitForText(list, word + " hall");
        waitForText(list, other);
        assertNull(findText(list, word + " den"));
        clickRow(findText(list, word + " hall"));
        Intent enter = started(KtvLiveActivity.class);
        assertEquals(open, enter.getIntExtra("RoomId", 0));
        KtvLiveActivity room = open(KtvLiveActivity.class, enter);
        waitForText(room.getWindow().getDecorView(), room.getString(R.string.room_info, word + " hall", open));

        KtvRoomSearchActivity search = open(KtvRoomSearchActivity.class);
        View results = search.findViewById(R.id.list);
        type(search, R.id.search_content_et, word);
        click(search.findViewById(R.id.search_go_btn));
        waitForText(results, word + " hall");
        waitForText(results, word + " den");
        assertNull(findText(results, other));
        clickRow(findText(results, word + " den"));
        assertEquals(family, started(KtvLiveActivity.class).getIntExtra("RoomId", 0));

        type(search, R.id.search_content_et, String.valueOf(family));
        click(search.findViewById(R.id.search_go_btn));
        waitForText(results, word + " den");
        assertNull(findText(results, word + " hall"));
        assertEquals(View.GONE, search.findViewById(R.id.empty_layout).getVisibility());

        type(search, R.id.search_content_et, unique("Nowhere"));
        click(search.findViewById(R.id.search_go_btn));
        final View empty = search.findViewById(R.id.empty_layout);
        waitUntil("the empty result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertNull(findText(results, word + " den"));
    }
}
