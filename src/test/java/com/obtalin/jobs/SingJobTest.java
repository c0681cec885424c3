package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.SingSongActivity;
import com.obtalin.activity.SongEditActivity;
import com.obtalin.model.SingRecordData;
import com.obtalin.songlyric.ChorusLyricView;

import backend.SongCmds;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J13: singing a downloaded song. The audio engine is native and stood in (it decodes no
 * accompaniment here), so the take runs on the player's timeline for a take without one.
 */
public class SingJobTest extends SongJobBase {

    @Test
    public void theSingScreenCountsInAndItsTakeGoesToTheEditScreen() {
        SongCmds.Melody song = melody("Lullaby", 1, 7);
        logIn(alice());
        SingSongActivity sing = singScreen(song);
        assertEquals(song.name, ((TextView) sing.findViewById(R.id.action_title)).getText().toString());
        assertEquals(2, ((ChorusLyricView) sing.findViewById(R.id.mLyricView)).getLyricSentences().size());
        assertEquals(View.VISIBLE, sing.findViewById(R.id.ll_ready).getVisibility());
        assertFalse(sing.findViewById(R.id.btn_over).isEnabled());

        SingRecordData take = started(SongEditActivity.class).getParcelableExtra("SingRecordData");
        assertTrue(sing.isFinishing());
        assertEquals(song.id, take.musicID);
        assertEquals(song.name, take.musicName);
        assertEquals(300, take.recordDuration);
        assertTrue(new File(take.recordSavePath).exists());
    }

    @Test
    public void withoutRoomToRecordTheScreenSaysSoAndCloses() {
        SongCmds.Melody song = melody("Long song", 1, 7);
        logIn(alice());
        // 100 MB free: room to download the song, not the 200 MB a take may need
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 25600, 25600);
        SingSongActivity sing = singScreen(song);
        assertEquals(sing.getString(R.string.sdcard_no_space), text(dialog(sing, "update")));
        click(dialog(sing, "update").getView().findViewById(R.id.btn_confirm));
        assertTrue(sing.isFinishing());
        assertNotStarted(SongEditActivity.class);
    }

    @Test
    public void leavingDuringTheCountInRecordsNothing() {
        SongCmds.Melody song = melody("Short song", 1, 7);
        logIn(alice());
        SingSongActivity sing = singScreen(song);
        pressBack(sing);
        assertTrue(sing.isFinishing());
        assertFalse(sing.isRecording());
        assertNotStarted(SongEditActivity.class);
    }
}
