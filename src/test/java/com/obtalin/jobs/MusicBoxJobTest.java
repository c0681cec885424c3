/*
 * Drives the music box activity against the test server's listening data: its random-listen row,
 * and its collection of play lists, where a list is made, a song removed from one and the rest
 * played. Results are read from the app's player engine, whose play list gives the queued song ids
 * and whose mode is checked after random listen. Helpers find a fragment the box shows, pick an
 * option from a bottom menu by its tag, and collect queued ids into a set.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.dialog.BottomOptionsDialog;
import com.obtalin.dialog.InputDialog;
import com.obtalin.model.Playlist;
import com.obtalin.musicbox.MusicBoxActivity;
import com.obtalin.musicbox.MusicBoxCatalogFragment;
import com.obtalin.musicbox.MusicBoxPlayListFragment;

import backend.Backend;
import backend.ListenCmds;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Another version's screen (which nothing in this program opens): the music box. "Random
 * listen" plays the works put up for judging in the app's player and closes the box. The user's
 * play lists: a new one is made, a song taken out of one, and the rest played.
 */
public class MusicBoxJobTest extends JobBase {

    @Test
    public void randomListenPlaysTheWorksUpForJudgingAndClosesTheBox() {
        Backend.User singer = singer();
        Set<Long> judged = new HashSet<Long>();
        // Three works by one singer are put up for judging; their ids are what random listen must
        // queue.
        for (int i = 0; i < 3; i++) {
            Backend.Work work = server.addWork(singer.uid, unique("Entry"), "audio", 1);
            ListenCmds.INSTANCE.putUpForJudging(work);
            judged.add(work.id);
        }
        final MusicBoxActivity box = open(MusicBoxActivity.class);
        View list = box.findViewById(R.id.content_layout);
        waitForText(list, box.getString(R.string.music_box_random_listen));
        clickRow(findText(list, box.getString(R.string.music_box_random_listen)));
        // The box closes once playback has been handed to the player, so the queue is read only
        // after that.
        waitUntil("the box to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.isFinishing();
            }
        });
        // containsAll lets the queue hold other works besides these three.
        assertTrue(playing().containsAll(judged));
        assertEquals(Playlist.PlaylistPlaybackMode.REPEAT,
                AppApplication.getContext().getMediaStore().getPlayerEngineInterface().getPlaybackMode());
    }

    /** Picks the option of the bottom menu shown under this tag. */
    private void pick(Fragment owner, String tag, String option) {
        // idle lets the menu fragment be added before it is looked up by tag; without it the
        // lookup could find nothing.
        idle();
        BottomOptionsDialog menu = (BottomOptionsDialog) owner.getChildFragmentManager().findFragmentByTag(tag);
        clickRow(findText(menu.getView(), option));
    }

    /**
     * Returns the first fragment of the given class among the box's fragments, and fails the test
     * if there is none.
     */
    private static <T extends Fragment> T shown(MusicBoxActivity box, Class<T> type) {
        for (Fragment f : box.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static Set<Long> playing() {
        Playlist list = AppApplication.getContext().getMediaStore().getPlayerEngineInterface().getPlaylist();
        Set<Long> ids = new HashSet<Long>();
        // Ids go into a set, so the queue's order and repeats play no part in the comparisons.
        for (int i = 0; i < list.size(); i++) ids.add(list.getTrack(i).getSongSummary().songID);
        return ids;
    }

    @Test
    public void thePlayListsShowANewOneIsMadeAndASongTakenOutBeforeTheRestPlays() {
        Backend.User alice = alice(), singer = singer();
        Backend.Work first = server.addWork(singer.uid, unique("Lullaby"), "audio", 1), second = server.addWork(singer.uid, unique("Serenade"), "audio", 1);
        // Both works are put in alice's first sheet before login; the collection screen is
        // expected to list it under DEFAULT_SHEET with a count of 2.
        ListenCmds.Sheet favourites = ListenCmds.INSTANCE.sheets(alice.uid).get(0);
        favourites.songs.addAll(Arrays.asList(first.id, second.id));
        logIn(alice);
        final MusicBoxActivity box = open(MusicBoxActivity.class);
        View content = box.findViewById(R.id.content_layout);
        waitForText(content, box.getString(R.string.music_box_my_collection));
        click(findText(content, box.getString(R.string.music_box_my_collection)));
        idle();
        MusicBoxCatalogFragment catalog = shown(box, MusicBoxCatalogFragment.class);
        waitForText(catalog.getView(), ListenCmds.DEFAULT_SHEET);
        assertNotNull(findText(rowOf(findText(catalog.getView(), ListenCmds.DEFAULT_SHEET)), box.getString(R.string.music_box_play_list_count, 2)));

        click(box.findViewById(R.id.action_right));
        pick(catalog, "BottomOptionsDialog_CatalogAction", box.getString(R.string.music_box_catalog_action_new));
        InputDialog ask = (InputDialog) catalog.getChildFragmentManager().findFragmentByTag("new_catalog_dialog");
        idle();
        ((TextView) ask.getView().findViewById(R.id.input)).setText("Roadtrip");
        click(ask.getView().findViewById(R.id.btn_confirm));
        waitForText(catalog.getView(), "Roadtrip");
        assertEquals("Roadtrip", ListenCmds.INSTANCE.sheets(alice.uid).get(1).name);

        clickRow(findText(catalog.getView(), ListenCmds.DEFAULT_SHEET));
        idle();
        MusicBoxPlayListFragment sheet = shown(box, MusicBoxPlayListFragment.class);
        waitForText(sheet.getView(), first.name);
        click(box.findViewById(R.id.action_right));
        // The delete option puts the list in selection mode: the song is chosen by clicking its
        // row, then the bottom action button removes the selection.
        pick(sheet, "BottomOptionsDialog_PlayListAction", box.getString(R.string.music_box_play_List_action_delete));
        clickRow(findText(sheet.getView(), first.name));
        click(sheet.getView().findViewById(R.id.btn_bottom_action));
        waitForToast(box.getString(R.string.music_box_play_List_action_delete_success));
        // The server's sheet is the same list object taken before login, so comparing it shows
        // that only the second work remains.
        assertEquals(Arrays.asList(second.id), favourites.songs);
        assertNull(findText(sheet.getView(), first.name));

        // Play all queues what is left in the sheet, so the player ends up with only the second
        // work's id.
        click(sheet.getView().findViewById(R.id.btn_play_all));
        waitUntil("the box to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.isFinishing();
            }
        });
        assertEquals(Collections.singleton(second.id), playing());
    }
}
