/*
 * Checks the person tab's entries to the user's own works, favourite works and started choruses,
 * and the deletion of works in manage mode. Works are put on the server through SongCmds with the
 * numbers their rows later show, then each list is opened from the main screen and a work's row is
 * found by its name. Deletion is checked both when the server accepts it and when the work is
 * already gone on the server, in which case the failure toast appears and the row stays.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.obtalin.R;
import com.obtalin.activity.FavoriteActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.MyWorksActivity;
import com.obtalin.activity.PublishedChorusActivity;

import backend.Backend;
import backend.SongCmds;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** From the person tab, the own works, the favourite works of others and the choruses one started. */
public class MyWorksJobTest extends SongJobBase {

    /**
     * Opens the main screen and switches to the person tab, where the entries to these lists are;
     * the tests click those entries on the returned activity.
     */
    private MainActivity personTab() {
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_person));
        return main;
    }

    @Test
    public void ownWorksFavouritesAndStartedChorusesAreListed() {
        Backend.User alice = alice(), other = singer();
        SongCmds.Melody song = melody("Rain", 1, 3), duet = melody("Duet", 1, 3);
        // The Rain work gets 12, which its row shows as the praise count; the Duet work is flagged
        // true with 6, which the chorus list shows as its sing total.
        songs.addWork(server, alice.uid, song, "audio", 12, false, 0);
        songs.addWork(server, alice.uid, duet, "audio", 0, true, 6);
        SongCmds.Sung liked = songs.addWork(server, other.uid, melody("Snow", 1, 3), "audio", 0, false, 0);
        songs.favour(alice.uid, liked.work.id);
        logIn(alice);
        MainActivity main = personTab();

        click(main.findViewById(R.id.me_myworks_layout));
        MyWorksActivity works = open(MyWorksActivity.class, started(MyWorksActivity.class));
        View list = works.findViewById(R.id.list);
        // Own works show praise counts, and a favoured work by another user is not among them.
        assertEquals("12", text(row(list, song.name), R.id.tv_praise_num));
        assertNotNull(row(list, duet.name));
        assertNull(findText(list, liked.work.name));

        click(main.findViewById(R.id.me_favorite_layout));
        FavoriteActivity favourites = open(FavoriteActivity.class, started(FavoriteActivity.class));
        View favs = favourites.findViewById(R.id.list);
        // In the favourites list the same view shows the singer's nick instead of a count.
        assertEquals(other.nick, text(row(favs, liked.work.name), R.id.tv_praise_num));
        assertNull(findText(favs, song.name));

        click(main.findViewById(R.id.me_mychorus_layout));
        PublishedChorusActivity choruses = open(PublishedChorusActivity.class, started(PublishedChorusActivity.class));
        View chorusList = choruses.findViewById(R.id.list);
        // Only the flagged Duet work is listed here, its sing total followed by the unit string.
        assertEquals("6" + choruses.getString(R.string.sing_song_num), text(row(chorusList, duet.name), R.id.tv_sing_total));
        assertNull(findText(chorusList, song.name));
    }

    /** In manage mode, selects the work's tile and deletes the selection after confirming. */
    private void delete(MyWorksActivity works, String name) {
        // The right action switches to manage mode; after one tile is selected the count label
        // must read the one-song text.
        click(works.findViewById(R.id.action_right));
        click(row(works.findViewById(R.id.list), name));
        assertEquals(works.getString(R.string.select_many_song, 1), text(works.getWindow().getDecorView(), R.id.tv_selete_num));
        click(works.findViewById(R.id.btn_delete));
        click(dialog(works, "deleteSong").getView().findViewById(R.id.btn_confirm));
    }

    @Test
    public void deletingWorksRemovesThemAndARefusalKeepsThem() {
        Backend.User alice = alice();
        final SongCmds.Sung kept = songs.addWork(server, alice.uid, melody("Keep", 1, 3), "audio", 0, false, 0);
        final SongCmds.Sung gone = songs.addWork(server, alice.uid, melody("Drop", 1, 3), "audio", 0, false, 0);
        logIn(alice);
        MainActivity main = personTab();
        click(main.findViewById(R.id.me_myworks_layout));
        final MyWorksActivity works = open(MyWorksActivity.class, started(MyWorksActivity.class));
        final View list = works.findViewById(R.id.list);
        row(list, kept.work.name);

        delete(works, gone.work.name);
        waitUntil("the deletion", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(list, gone.work.name) == null;
            }
        });
        assertEquals(works.getString(R.string.delete_song_success), ShadowToast.getTextOfLatestToast());
        assertNull(server.work(gone.work.id));
        // The action button reading manage again shows that manage mode ended after the deletion.
        assertEquals(works.getString(R.string.manage), text(works.getWindow().getDecorView(), R.id.action_right));

        // Removing the work on the server first makes the app's delete request fail, so the
        // failure toast shows and the row must remain.
        server.deleteWork(kept.work.id);
        delete(works, kept.work.name);
        waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return works.getString(R.string.delete_song_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNotNull(findText(list, kept.work.name));
    }
}
