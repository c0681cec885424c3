package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.model.Playlist;
import com.obtalin.musicbox.MusicBoxActivity;

import backend.Backend;
import backend.ListenCmds;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * O9 (another version's screen, which nothing in this program opens): the music box. "Random
 * listen" plays the works put up for judging in the app's player and closes the box; a list the
 * server can't give leaves the box open.
 */
public class MusicBoxJobTest extends JobBase {

    @Test
    public void randomListenPlaysTheWorksUpForJudgingAndClosesTheBox() {
        Backend.User singer = singer();
        Set<Long> judged = new HashSet<Long>();
        for (int i = 0; i < 3; i++) {
            Backend.Work work = server.addWork(singer.uid, unique("Entry"), "audio", 1);
            ListenCmds.INSTANCE.putUpForJudging(work);
            judged.add(work.id);
        }
        final MusicBoxActivity box = open(MusicBoxActivity.class);
        View list = box.findViewById(R.id.content_layout);
        waitForText(list, box.getString(R.string.music_box_random_listen));
        clickRow(findText(list, box.getString(R.string.music_box_random_listen)));
        waitUntil("the box to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.isFinishing();
            }
        });
        Playlist playing = AppApplication.getContext().getMediaStore().getPlayerEngineInterface().getPlaylist();
        Set<Long> queued = new HashSet<Long>();
        for (int i = 0; i < playing.size(); i++) queued.add(playing.getTrack(i).getSongSummary().songID);
        assertTrue(queued.containsAll(judged));
        assertEquals(Playlist.PlaylistPlaybackMode.REPEAT,
                AppApplication.getContext().getMediaStore().getPlayerEngineInterface().getPlaybackMode());
    }

    @Test
    public void aChartTheServerCantGiveLeavesTheBoxOpen() {
        MusicBoxActivity box = open(MusicBoxActivity.class);
        View list = box.findViewById(R.id.content_layout);
        String today = box.getString(R.string.music_box_good_voice_today);
        waitForText(list, today);
        clickRow(findText(list, today));
        final View loading = box.findViewById(R.id.loading);
        waitUntil("the loading to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loading.getVisibility() == View.GONE && server.last("songeval._theVoiceList") != null;
            }
        });
        assertEquals("day", server.last("songeval._theVoiceList").get("type"));
        assertFalse(box.isFinishing());
    }
}
