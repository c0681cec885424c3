/*
 * Robolectric tests that drive the live KTV room screens against the in-process backend objects in
 * KtvLiveRoomCmds and FamilyCmds. Each test seeds rooms or a family straight into those objects,
 * logs a user in, opens the activities and fragments, and clicks through them. It then checks two
 * things: what the views show, and what the screens wrote back into the same Room and Family
 * objects. Anything that answers asynchronously is awaited with waitForText or a waitUntil poll
 * rather than asserted at once. Names go through unique, so rooms that other tests leave in the
 * shared backend don't match the searches here.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.BlackListActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.family.activity.FamilyActivity;
import com.obtalin.fragments.ContentEditFragment;
import com.obtalin.fragments.KtvRoomListFragment;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.ktv.KtvLiveActivity;
import com.obtalin.ktv.KtvRoomEditActivity;
import com.obtalin.ktv.KtvRoomSearchActivity;
import com.obtalin.ktv.dialog.KtvShareCompatDialog;
import com.obtalin.ktv.fragments.KtvPasswordDialog;

import backend.Backend;
import backend.FamilyCmds;
import backend.KtvLiveRoomCmds;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Another version's screens (which nothing in this program opens): the live KTV room list
 * and the room search. Entering opens the live room screen with the room's info and joins it;
 * the live room itself (mic, songs, chat, gifts) runs on the KTV engine, which is native and stood
 * in, so it isn't followed further. The owner's settings, from the room's share menu: the password,
 * the notice, and the blacklist, which nobody else may see. A family's creator makes its room.
 */
public class KtvLiveRoomJobTest extends JobBase {

    @Test
    public void theListShowsThePublicRoomsAndSearchFindsRoomsOfBothKindsByNameOrId() {
        Backend.User owner = singer();
        // The room word goes through unique so that only these three rooms can match it; every
        // found or absent assertion below relies on that.
        String word = unique("Echo");
        // Both rooms belong to the same owner and differ only in their first argument. The list
        // shows the kind 1 room and hides the kind 2 room, while search finds both.
        int open = KtvLiveRoomCmds.INSTANCE.add(1, word + " hall", owner, 12);
        int family = KtvLiveRoomCmds.INSTANCE.add(2, word + " den", owner, 3);
        String other = unique("Quiet corner");
        KtvLiveRoomCmds.INSTANCE.add(1, other, owner, 5);

        // The list fragment is hosted in a bare FragmentActivity. commitNow attaches it
        // synchronously, so getView on the next lines is already non-null.
        FragmentActivity host = open(FragmentActivity.class);
        KtvRoomListFragment rooms = new KtvRoomListFragment();
        rooms.setArguments(new Bundle());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, rooms).commitNow();
        View list = rooms.getView().findViewById(R.id.list);
        waitForText(list, word + " hall");
        waitForText(list, other);
        // This check runs only after both kind 1 rooms have appeared, so the list has loaded and
        // the kind 2 room is really absent, not just late.
        assertNull(findText(list, word + " den"));
        clickRow(findText(list, word + " hall"));
        // started hands back the intent that the row click launched. The room screen is then
        // opened from that same intent, so it gets the RoomId the list put in.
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

        // Searching by the kind 2 room's numeric id matches only that room. The result list is not
        // empty, so empty_layout stays GONE.
        type(search, R.id.search_content_et, String.valueOf(family));
        click(search.findViewById(R.id.search_go_btn));
        waitForText(results, word + " den");
        assertNull(findText(results, word + " hall"));
        assertEquals(View.GONE, search.findViewById(R.id.empty_layout).getVisibility());

        // A word that no room contains brings up the empty layout. It is polled because the search
        // answers asynchronously, and the earlier results must be cleared from the list.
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

    @Test
    public void theOwnerChangesTheNoticeAndLetsABarredUserBackWhileOthersCantSeeTheBlacklist() throws Exception {
        Backend.User bob = bob(), carol = singer();
        // Bob owns the room, and Carol is barred by writing her uid straight into the room's
        // blacklist set. The blacklist screen later has to read it back from there.
        final KtvLiveRoomCmds.Room room = KtvLiveRoomCmds.INSTANCE.room(KtvLiveRoomCmds.INSTANCE.add(1, unique("Loft"), bob, 4));
        room.blacklist.add(carol.uid);
        // Alice is not the owner, so the blacklist load fails and the screen's empty view shows
        // load_failed instead of a list.
        logIn(alice());
        BlackListActivity refused = open(BlackListActivity.class, new Intent(app, BlackListActivity.class).putExtra("roomId", room.id));
        waitForText(refused.findViewById(R.id.empty), refused.getString(R.string.load_failed));
        // a visitor's details show the room's way in (public, the current choice alone) and no blacklist
        open(MainActivity.class);
        KtvLiveActivity visit = open(KtvLiveActivity.class, new Intent(app, KtvLiveActivity.class).putExtra("RoomId", room.id));
        waitForText(visit.getWindow().getDecorView(), visit.getString(R.string.room_info, room.name, room.id));
        KtvRoomEditActivity details = openFromShareMenu(visit, R.string.ktv_room_details);
        String[] ways = app.getResources().getStringArray(R.array.ktv_room_enter_permission_array);
        // Index 0 of the permission array is the public way in. A visitor's details list only the
        // current choice, so the password entry at index 1 must be missing.
        waitForText(details.findViewById(R.id.enter_permission_layout), ways[0]);
        assertNull(findText(details.findViewById(R.id.enter_permission_layout), ways[1]));
        assertEquals(View.GONE, details.findViewById(R.id.room_black_list).getVisibility());
        // Alice quits and her room screen is destroyed before she logs out. Bob's visit then
        // starts without her session.
        click(visit.findViewById(R.id.ktv_live_quit_iv));
        destroy(visit);
        AppApplication.getContext().logout();
        logIn(bob);
        open(MainActivity.class); // the main screen starts IM, which the live room waits for before it connects
        KtvLiveActivity live = open(KtvLiveActivity.class, new Intent(app, KtvLiveActivity.class).putExtra("RoomId", room.id));
        // The loading cover hides once the room is joined. Nothing in the room is checked until
        // then.
        final View cover = live.findViewById(R.id.loading);
        waitUntil("the room joined", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cover.getVisibility() == View.GONE;
            }
        });
        waitForText(live.getWindow().getDecorView(), live.getString(R.string.room_info, room.name, room.id));
        // For the owner the share menu offers the settings item, not the details item the visitor
        // used, and it opens the same edit activity.
        KtvRoomEditActivity settings = openFromShareMenu(live, R.string.ktv_room_setting);
        View permission = settings.findViewById(R.id.enter_permission_layout);
        String withPassword = app.getResources().getStringArray(R.array.ktv_room_enter_permission_array)[1];
        waitForText(permission, withPassword);
        clickRow(findText(permission, withPassword));
        // The password dialog is found by its fragment tag on the settings screen's fragment
        // manager.
        KtvPasswordDialog ask = (KtvPasswordDialog) settings.getSupportFragmentManager().findFragmentByTag("KtvPasswordDialog");
        ((TextView) ask.getView().findViewById(R.id.PasswordInputView)).setText("4826");
        click(ask.getView().findViewById(R.id.btn_confirm));
        // The code is awaited on the backend Room object itself, which proves the screen sent it.
        waitUntil("the password on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return room.password.equals("4826");
            }
        });
        // The form's own loading view must be gone before the notice row is clicked, so the next
        // edit doesn't start while the save is still pending.
        final View saving = settings.findViewById(R.id.loading);
        waitUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saving.getVisibility() == View.GONE;
            }
        });

        click(settings.findViewById(R.id.room_announcement_layout));
        // idle runs the fragment transaction that the row click queued, so the editor can be found
        // by its tag on the next line.
        idle();
        String notice = unique("Karaoke night on Fridays");
        ContentEditFragment editor = (ContentEditFragment) settings.getSupportFragmentManager().findFragmentByTag("NoticeEditFragment");
        ((TextView) editor.getView().findViewById(R.id.et_sign_input)).setText(notice);
        click(settings.findViewById(R.id.action_right));
        // The poll only waits for the notice to change to the typed prefix. The exact text, unique
        // suffix included, is compared right after.
        waitUntil("the notice on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return room.notice.startsWith("Karaoke night");
            }
        });
        assertEquals(notice, room.notice);
        waitForText(settings.findViewById(R.id.tv_room_announcement), notice);

        click(settings.findViewById(R.id.room_black_list));
        BlackListActivity barred = open(BlackListActivity.class, started(BlackListActivity.class));
        ListView list = (ListView) barred.findViewById(R.id.list);
        // A blacklist row reads as the nickname followed by the uid in brackets, for example
        // "Carol (42)" for a user with uid 42.
        String row = carol.nick + " (" + carol.uid + ")";
        waitForText(list, row);
        clickRow(findText(list, row));
        // The positive button of the confirm dialog lifts the ban. The list must then show
        // black_list_nobody, and the backend set must be empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(barred.findViewById(R.id.empty), barred.getString(R.string.black_list_nobody));
        assertTrue(room.blacklist.isEmpty());
    }

    /** The room's share menu, then its row of that text: the room form it opens. */
    private KtvRoomEditActivity openFromShareMenu(KtvLiveActivity room, int item) {
        click(room.findViewById(R.id.ktv_share_iv));
        View menu = null;
        // The menu is the view of a KtvShareCompatDialog among the room's fragments; if several
        // are present the last one wins. If none is found, menu stays null.
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (f instanceof KtvShareCompatDialog) menu = f.getView();
        }
        waitForText(menu, room.getString(item));
        clickRow(findText(menu, room.getString(item)));
        // The chosen row launches the room edit activity, which is opened from the intent it
        // started.
        return open(KtvRoomEditActivity.class, started(KtvRoomEditActivity.class));
    }

    @Test
    public void aFamilysCreatorMakesItsRoomWithACoverAndATypedNotice() throws Exception {
        Backend.User bob = bob();
        // Bob leaves every family first, so the family made next is the one whose room he creates.
        FamilyCmds.INSTANCE.leaveAll(bob.uid);
        final FamilyCmds.Family family = FamilyCmds.INSTANCE.add(bob.uid, unique("Wrens"), "Duets", 0);
        while (family.members.size() < 10) family.members.add(singer().uid);
        logIn(bob);
        FamilyActivity home = open(FamilyActivity.class, FamilyActivity.createIntent(app, family.id));
        View page = home.getWindow().getDecorView();
        // Before a room exists the family page shows family_kroom_not_set, and its container opens
        // the room form.
        waitForText(page, home.getString(R.string.family_kroom_not_set));
        click(page.findViewById(R.id.fl_container));
        KtvRoomEditActivity create = open(KtvRoomEditActivity.class, started(KtvRoomEditActivity.class));

        click(create.findViewById(R.id.ktv_edit_bg_layout));
        AttenDialogFragment choice = (AttenDialogFragment) create.getSupportFragmentManager().findFragmentByTag("AttenDialogFragment");
        // Item 1 of photo_arrays starts a picker. Its intent is taken from the application's
        // started queue, and the answer is a 400 by 300 PNG written to the cache directory.
        clickRow(findText(choice.getView(), app.getResources().getStringArray(R.array.photo_arrays)[1]));
        Intent pick = shadowOf(app).getNextStartedActivity();
        File photo = FamilyJobTest.picture(new File(app.getCacheDir(), "room.png"), 400, 300);
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        click(create.findViewById(R.id.room_announcement_layout));
        idle();
        String notice = unique("Duets every Sunday");
        ContentEditFragment editor = (ContentEditFragment) create.getSupportFragmentManager().findFragmentByTag("NoticeEditFragment");
        ((TextView) editor.getView().findViewById(R.id.et_sign_input)).setText(notice);
        // Back closes only the notice editor. The form stays open, and the typed notice is kept,
        // as the final equality check shows.
        pressBack(create);
        // the most people typed, above the family's capacity (50 for its limit of 20), and the title
        // bar's arrow closes that editor, not the form; the room gets the capacity
        click(create.findViewById(R.id.room_people_count_layout));
        idle();
        editor = (ContentEditFragment) create.getSupportFragmentManager().findFragmentByTag("PeopleCountEditFragment");
        ((TextView) editor.getView().findViewById(R.id.et_sign_input)).setText("80");
        click(create.findViewById(R.id.action_back));
        assertFalse(create.isFinishing());
        assertEquals("80", ((TextView) create.findViewById(R.id.tv_room_people_count)).getText().toString());
        click(create.findViewById(R.id.action_right));
        // family.roomId is read on every poll, so the loop ends once creation has set it and the
        // backend holds that room.
        waitUntil("the family's room on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return KtvLiveRoomCmds.INSTANCE.room(family.roomId) != null;
            }
        });
        KtvLiveRoomCmds.Room room = KtvLiveRoomCmds.INSTANCE.room(family.roomId);
        // The new room takes its name from the family, not from anything typed on the form.
        assertEquals(family.name, room.name);
        assertEquals(notice, room.notice);
        assertEquals(50, room.maxPeople);
    }
}
