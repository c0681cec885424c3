package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.obtalin.R;
import com.obtalin.activity.LoginActivity;
import com.obtalin.activity.ShortVideoActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.ultraptr.PtrFrameLayout;
import com.obtalin.model.SongSummary;

import backend.Backend;
import backend.ListenCmds;

import org.junit.Test;

/**
 * O7 (another version's screen, which nothing in this program opens): the short videos. Pulled
 * down, the list shows the newest videos as a strip and the most played below; a video opens on
 * the work page, one of the strip for a logged-in user only.
 */
public class ShortVideoJobTest extends JobBase {

    private View pulledList() {
        ShortVideoActivity videos = open(ShortVideoActivity.class);
        ((PtrFrameLayout) videos.findViewById(R.id.recom_pull_refresh_view)).autoRefresh();
        return videos.findViewById(R.id.list);
    }

    @Test
    public void theNewestAndTheMostPlayedVideosShowAndOneOpensOnTheWorkPage() {
        Backend.User singer = singer();
        String hit = unique("Hit clip"), fresh = unique("Fresh clip");
        long hitId = ListenCmds.INSTANCE.addShortVideo(singer, hit, 90000000);
        for (int i = 0; i < 4; i++) ListenCmds.INSTANCE.addShortVideo(singer, unique("Clip"), i);
        ListenCmds.INSTANCE.addShortVideo(singer, fresh, 0);
        logIn(alice());

        View list = pulledList();
        waitForText(list, hit);
        waitForText(list, fresh);
        clickRow(findText(list, hit));
        Intent work = started(WorkActivity.class);
        SongSummary song = work.getParcelableExtra("info");
        assertEquals(hitId, song.songID);
    }

    /** The cell of the strip of newest videos that holds this view. */
    private static View rowOfStrip(View inCell) {
        View cell = inCell;
        while (((View) cell.getParent().getParent()).getId() != R.id.fil_new_video_clips) cell = (View) cell.getParent();
        return cell;
    }

    @Test
    public void aGuestTappingANewVideoIsSentToLogInInsteadOfTheWork() {
        String clip = unique("Guest clip");
        ListenCmds.INSTANCE.addShortVideo(singer(), clip, 80000000);
        View list = pulledList();
        waitForText(list, clip);
        View newest = list.findViewById(R.id.fil_new_video_clips);
        waitForText(newest, clip);
        click(rowOfStrip(findText(newest, clip)));
        assertNotNull(started(LoginActivity.class));
        assertNotStarted(WorkActivity.class);
    }
}
