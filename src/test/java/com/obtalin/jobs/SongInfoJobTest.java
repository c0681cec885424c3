/*
 * Tests a song's page: its ranking lists singers by the score they were given, and its second tab
 * lists choruses with a join count and opens a chorus's own page. Its row button first downloads
 * the song and then opens the sing dialog, whose solo choice starts the sing screen with the
 * downloaded music and lyric and raises the server's sing count by one. Further tests check that a
 * download started from the hot list completes after that list is destroyed, and that a hot-list
 * row scrolled away shows the finished state once scrolled back. A last test covers an empty
 * ranking and a song that was removed from the catalogue.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.database.DbHelper;
import com.obtalin.R;
import com.obtalin.activity.HotSongActivity;
import com.obtalin.activity.SingSongActivity;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.fragments.ChorusDialogFragment;
import com.obtalin.manager.DownloadMgr;
import com.obtalin.model.SingRecordData;

import backend.Backend;
import backend.SongCmds;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A song's page shows who sang it best and the choruses to join (a chorus's own page, who joined
 * it); its button downloads it and starts singing.
 */
public class SongInfoJobTest extends SongJobBase {

    @Test
    public void songPageShowsRanksAndChorusesAndStartsSinging() {
        // The sing count starts at 5000000, so the final wait expects exactly one more singing.
        final SongCmds.Melody song = melody("Moon river", 1, 5000000);
        Backend.User best = singer(), second = singer(), starter = singer(), joiner = singer();
        // `second` gets 3 and `best` 9 in the same argument, and the ranking must put `best`
        // first; `best` is added second, so insertion order cannot explain it.
        songs.addWork(server, second.uid, song, "audio", 3, false, 0);
        songs.addWork(server, best.uid, song, "audio", 9, false, 0);
        // This work is a chorus started by `starter`; `joiner` joins it below, and the page must
        // report 4 people for it.
        SongCmds.Sung chorus = songs.addWork(server, starter.uid, song, "audio", 0, true, 3);
        songs.join(server, joiner.uid, chorus, 2);
        logIn(alice());

        HotSongActivity hot = open(HotSongActivity.class);
        click(row(hot.findViewById(R.id.list), song.name));
        SongInfoActivity page = open(SongInfoActivity.class, started(SongInfoActivity.class));
        ViewPager pager = (ViewPager) page.findViewById(R.id.song_info_viewpager);
        View ranks = pager.getChildAt(0).findViewById(R.id.list);
        // The wait is for the lower-ranked name, so both rows are laid out before children 0 and 1
        // are read.
        waitForText(ranks, second.nick);
        assertEquals(best.nick, text(((RecyclerView) ranks).getChildAt(0), R.id.rank_item_name));
        assertEquals(second.nick, text(((RecyclerView) ranks).getChildAt(1), R.id.rank_item_name));
        click(page.findViewById(R.id.song_info_radio_friend));
        // The friend radio button switches the pager to page 1.
        assertEquals(1, pager.getCurrentItem());
        waitForText(pager.getChildAt(1), starter.nick);
        assertNotNull(findText(pager.getChildAt(1), page.getString(R.string.num_people_chorus_with_it, 4)));

        // The row's info button opens a second `SongInfoActivity`, this one for the chorus, which
        // must list who joined.
        click(row(pager.getChildAt(1), starter.nick).findViewById(R.id.chorus_info_btn));
        SongInfoActivity chorusPage = open(SongInfoActivity.class, started(SongInfoActivity.class));
        row(chorusPage.findViewById(R.id.list), song.name);
        waitForText(chorusPage.findViewById(R.id.song_info_viewpager), joiner.nick);

        View top = page.findViewById(R.id.list);
        // The first tap downloads the song; the button reads "extemportize" once the download is
        // done, and only then does the second tap open the sing dialog.
        tapRowButton(row(top, song.name), page.getString(R.string.extemportize));
        click(row(top, song.name).findViewById(R.id.btn_play));
        ChorusDialogFragment choice = (ChorusDialogFragment) page.getSupportFragmentManager().findFragmentByTag("chorusFragment");
        click(choice.getView().findViewById(R.id.alone_sing_layout));
        // The solo choice starts the sing screen; `recordModel` 0 is solo.
        SingRecordData record = started(SingSongActivity.class).getParcelableExtra("SingRecordData");
        assertEquals(song.id, record.musicID);
        assertEquals(0, record.recordModel);
        // The downloaded music must be as long as the server's file, and the lyric as long as
        // `LYRIC`, whose characters are all ASCII, so characters and bytes match.
        assertEquals(server.file(song.music).length, new File(record.musicFilePath).length());
        assertTrue(new File(record.musicLyricPath).length() == LYRIC.length());
        // The count is raised on the server after the sing screen starts, so it is polled for
        // instead of read once.
        waitUntil("the sing count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return song.singCount == 5000001;
            }
        });
    }

    @Test
    public void aDownloadStartedInTheHotListEndsAfterTheListIsLeft() {
        final SongCmds.Melody song = melody("Goodbye road", 1, 6000000);
        logIn(alice());
        HotSongActivity hot = open(HotSongActivity.class);
        // she taps the song's button and leaves the list at once, before the download reports anything
        row(hot.findViewById(R.id.list), song.name).findViewById(R.id.btn_play).performClick();
        // Back is pressed and the activity destroyed before the download has made any progress
        // that the list could show.
        hot.findViewById(R.id.action_back).performClick();
        destroy(hot);
        waitUntil("the song to be kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The downloaded song's database row appears only when the download completes, so
                // the poll ends there.
                return DbHelper.getInstance().querySongInfo(song.id) != null;
            }
        });
        File music = new File(DownloadMgr.getInstance().getChosenSongPathExist(song.music));
        assertTrue(music.exists());
        // No ".tmp" file is left beside the finished music.
        assertFalse(new File(music.getPath() + ".tmp").exists());
    }

    @Test
    public void aDownloadThatEndsWhileItsHotListRowIsScrolledAwayShowsWhenScrolledBack() {
        SongCmds.Melody song = melody("Far away", 1, 9000000);
        // Twelve filler songs, with sing counts 0 to 11, rank below the 9000000 song and make the
        // list long enough to scroll it out of view.
        for (int i = 0; i < 12; i++) melody("Filler", 1, i);
        logIn(alice());
        HotSongActivity hot = open(HotSongActivity.class);
        RecyclerView list = (RecyclerView) hot.findViewById(R.id.list);
        row(list, song.name);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        // After scrolling to the end, the song's row is no longer bound to any view.
        assertNull(findText(list, song.name));
        SongInfoActivity page = songPage(song);
        // The download runs from the song's own page while the hot list cannot show it.
        tapRowButton(row(page.findViewById(R.id.list), song.name), page.getString(R.string.extemportize));
        list.scrollToPosition(0);
        idle();
        // Back at the top, the rebound row must show the finished button text, not the state it
        // had before.
        assertEquals(hot.getString(R.string.extemportize), text(row(list, song.name), R.id.btn_play));
    }

    @Test
    public void aSongNobodySangShowsAnEmptyRankingAndADeletedOneSaysSo() {
        SongCmds.Melody fresh = melody("Untouched", 1, 0), withdrawn = melody("Withdrawn", 1, 0);
        // This song is removed from the catalogue before its page opens.
        songs.removeMelody(withdrawn.id);
        logIn(alice());
        SongInfoActivity page = songPage(fresh);
        row(page.findViewById(R.id.list), fresh.name);
        ViewPager pager = (ViewPager) page.findViewById(R.id.song_info_viewpager);
        waitForText(pager.getChildAt(0), page.getString(R.string.rank_is_empty));
        // Once the empty ranking's text is shown, the loading spinner is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.loading_pb).getVisibility());

        SongInfoActivity gone = songPage(withdrawn);
        waitForText(gone.findViewById(R.id.tips_no_song_layout), gone.getString(R.string.song_is_deleted));
        // A deleted song's page shows the notice and no list rows; its action button closes the
        // page.
        assertEquals(0, ((RecyclerView) gone.findViewById(R.id.list)).getChildCount());
        click(gone.findViewById(R.id.tips_action_tv));
        assertTrue(gone.isFinishing());
    }
}
