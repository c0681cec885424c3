/*
 * Tests the short video screens, which these tests open directly. pulledList opens the video list
 * and triggers its pull-down, and the tests then wait for titles to appear in it; rowOfStrip and
 * fodder find the cell or fragment view to tap or search. Each test adds its videos and short
 * audio clips on the test server with unique titles, so data from other tests cannot match. The
 * last test needs no screen: it round-trips a clip through a Parcel.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.LoginActivity;
import com.obtalin.activity.ShortVideoActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.ultraptr.PtrFrameLayout;
import com.obtalin.model.SongSummary;
import com.obtalin.videoclips.activity.FodderChoiceActivity;
import com.obtalin.videoclips.activity.VideoClipsActivity;
import com.obtalin.videoclips.activity.VideoClipsListActivity;
import com.obtalin.videoclips.fragment.FodderChoiceFragment;
import com.obtalin.videoclips.model.ShortAudioInfo;
import com.obtalin.videoclips.model.VideoClipsInfo;

import backend.Backend;
import backend.ListenCmds;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Another version's screens (which nothing in this program opens): the short videos. Pulled
 * down, the list shows the newest videos as a strip and the most played below; a video opens on
 * the work page, which plays its file, one of the strip for a logged-in user only. The newest videos, a singer's videos
 * and the short clips to sing on (the user's own, and others' as recommended) have lists of their
 * own.
 */
public class ShortVideoJobTest extends JobBase {

    /**
     * autoRefresh triggers the pull-down as if the user had pulled; the list is returned without
     * waiting, so callers wait for text in it.
     */
    private View pulledList() {
        ShortVideoActivity videos = open(ShortVideoActivity.class);
        ((PtrFrameLayout) videos.findViewById(R.id.recom_pull_refresh_view)).autoRefresh();
        return videos.findViewById(R.id.list);
    }

    @Test
    public void theNewestAndTheMostPlayedVideosShowAndOneOpensOnTheWorkPage() {
        Backend.User singer = singer();
        String hit = unique("Hit clip"), fresh = unique("Fresh clip");
        // hit gets by far the largest last argument and fresh is added after the four filler
        // clips, which sets the two apart from the rest.
        long hitId = ListenCmds.INSTANCE.addShortVideo(server, singer, hit, 90000000);
        for (int i = 0; i < 4; i++) ListenCmds.INSTANCE.addShortVideo(server, singer, unique("Clip"), i);
        ListenCmds.INSTANCE.addShortVideo(server, singer, fresh, 0);
        logIn(alice());

        View list = pulledList();
        waitForText(list, hit);
        waitForText(list, fresh);
        // clickRow taps the row that holds the title; the work screen's intent carries a
        // SongSummary whose songID must be the video's id.
        clickRow(findText(list, hit));
        Intent work = started(WorkActivity.class);
        SongSummary song = work.getParcelableExtra("info");
        assertEquals(hitId, song.songID);

        // its page plays the video's own file
        WorkActivity page = open(WorkActivity.class, work);
        // Tapping the pause button must get the app's player engine playing, which the poll below
        // waits for.
        click(page.findViewById(R.id.pause));
        waitUntil("the video to play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppApplication.getContext().getMediaStore().getPlayerEngineInterface().isPlaying();
            }
        });
        // The server must have served the media of the work behind this video at least once, so
        // playback used the video's own file.
        assertTrue(server.fetches(server.media(server.work(hitId))) > 0);
    }

    /** The cell of the strip of newest videos that holds this view. */
    private static View rowOfStrip(View inCell) {
        // The start view must lie inside the strip; otherwise the walk reaches the top of the view
        // hierarchy and the cast fails.
        View cell = inCell;
        while (((View) cell.getParent().getParent()).getId() != R.id.fil_new_video_clips) cell = (View) cell.getParent();
        return cell;
    }

    @Test
    public void aGuestTappingANewVideoIsSentToLogInInsteadOfTheWork() {
        String clip = unique("Guest clip");
        // There is no logIn here, so the tap below is made as a guest.
        ListenCmds.INSTANCE.addShortVideo(server, singer(), clip, 80000000);
        View list = pulledList();
        waitForText(list, clip);
        View newest = list.findViewById(R.id.fil_new_video_clips);
        waitForText(newest, clip);
        // The tap goes to the whole cell rather than the text, and it must open login and not the
        // work screen.
        click(rowOfStrip(findText(newest, clip)));
        assertNotNull(started(LoginActivity.class));
        assertNotStarted(WorkActivity.class);
    }

    /** The material list of this type (1 the user's own clips, 0 the recommended ones). */
    private static View fodder(FodderChoiceActivity choice, int type) {
        for (Fragment f : choice.getSupportFragmentManager().getFragments()) {
            // The activity holds one FodderChoiceFragment per list, told apart by the type
            // argument; an AssertionError names a type that has no list.
            if (f instanceof FodderChoiceFragment && f.getArguments().getInt("type") == type) return f.getView();
        }
        throw new AssertionError("no list of type " + type);
    }

    @Test
    public void theNewestVideosASingersVideosAndTheClipsToSingOnAreListed() {
        Backend.User alice = alice(), singer = singer();
        String older = unique("Older clip"), newer = unique("Newer clip"), others = unique("Other clip");
        ListenCmds.INSTANCE.addShortVideo(server, singer, older, 5);
        ListenCmds.INSTANCE.addShortVideo(server, singer, newer, 1);
        // A second singer() call gives this clip to another user, so it must be absent from the
        // first singer's list while still appearing among the newest.
        ListenCmds.INSTANCE.addShortVideo(server, singer(), others, 9);
        String mine = unique("My hum"), theirs = unique("Their hum");
        ListenCmds.INSTANCE.addShortAudio(server, alice, mine, 3);
        ListenCmds.INSTANCE.addShortAudio(server, singer, theirs, 30);
        logIn(alice);

        VideoClipsListActivity newest = open(VideoClipsListActivity.class);
        View list = newest.findViewById(R.id.list);
        waitForText(list, others);
        waitForText(list, older);
        // getTop compares the two rows on screen: newer, added after older, must sit above it.
        assertTrue(rowOf(findText(list, newer)).getTop() < rowOf(findText(list, older)).getTop());

        // createIntent2 with the singer's uid gives the list of that singer's videos.
        VideoClipsActivity his = open(VideoClipsActivity.class, VideoClipsActivity.createIntent2(app, singer.uid));
        View clips = his.findViewById(R.id.list);
        waitForText(clips, newer);
        assertNotNull(findText(clips, older));
        assertNull(findText(clips, others));

        FodderChoiceActivity choice = open(FodderChoiceActivity.class);
        // Type 1 lists alice's own clip and not the singer's; type 0 lists the singer's clip and
        // not alice's.
        waitForText(fodder(choice, 1), mine);
        assertNull(findText(fodder(choice, 1), theirs));
        waitForText(fodder(choice, 0), theirs);
        assertNull(findText(fodder(choice, 0), mine));
    }

    @Test
    public void aClipsSongToSingOnKeepsItsMaterialTypeThroughAParcel() {
        ShortAudioInfo hum = new ShortAudioInfo();
        hum.songName = "Hum";
        hum.materialType = 2;
        VideoClipsInfo clip = new VideoClipsInfo();
        clip.song = hum;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(clip, 0);
        // Rewinding to position 0 is needed before reading back what was just written.
        parcel.setDataPosition(0);
        VideoClipsInfo back = parcel.readParcelable(VideoClipsInfo.class.getClassLoader());
        parcel.recycle();
        assertEquals("Hum", back.song.songName);
        // The cast checks that the song came back as a ShortAudioInfo rather than its base type,
        // with its material type kept.
        assertEquals(2, ((ShortAudioInfo) back.song).materialType);
    }
}
