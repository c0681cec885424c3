package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.database.model.LocalSongInfo;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.activity.LocalSongActivity;
import com.obtalin.activity.SongEditActivity;
import com.obtalin.model.SingRecordData;

import backend.Backend;
import backend.SongCmds;

import java.io.File;

import org.junit.Test;

/**
 * J14: the edit screen after a take shows it and saves it among the local recordings. The encoder
 * and muxer are native and stood in, so the saved take has no audio file here.
 */
public class SongEditJobTest extends SongJobBase {

    /** Where a take is kept once saved: in the local recordings' folder, under its file's name. */
    private static String keptAt(SingRecordData take) {
        return AppCacheDir.getLocalCacheDir(new File(take.finalMp3Path).getName());
    }

    @Test
    public void aTakeIsShownAndSavedAmongTheLocalRecordings() {
        SongCmds.Melody song = melody("Evening", 1, 7);
        Backend.User alice = alice();
        logIn(alice);
        Intent take = take(song);
        SingRecordData record = take.getParcelableExtra("SingRecordData");
        SongEditActivity edit = open(SongEditActivity.class, take);
        View root = edit.getWindow().getDecorView();
        assertEquals(song.name, ((TextView) edit.findViewById(R.id.action_title)).getText().toString());
        assertEquals(String.format("00:%02d", record.recordDuration), ((TextView) edit.findViewById(R.id.tv_total)).getText().toString());
        assertEquals(alice.nick, ((TextView) edit.findViewById(R.id.tv_songSinger)).getText().toString());

        click(findText(root, "Save"));
        started(LocalSongActivity.class);
        assertTrue(edit.isFinishing());
        LocalSongInfo info = saved(keptAt(record));
        assertEquals(song.id, info.id);
        assertEquals(record.recordDuration, info.duration);
        assertEquals(song.artist, info.artist);
        assertFalse(info.isPublish);
        assertFalse(new File(record.recordSavePath).exists());
    }

    @Test
    public void leavingWithoutSavingAsksAndKeepsNothing() {
        SongCmds.Melody song = melody("Dawn", 1, 7);
        logIn(alice());
        Intent take = take(song);
        SongEditActivity edit = open(SongEditActivity.class, take);
        pressBack(edit);
        assertEquals(edit.getString(R.string.is_exit_whitout_saved), text(dialog(edit, "update")));
        assertFalse(edit.isFinishing());
        click(dialog(edit, "update").getView().findViewById(R.id.btn_confirm));
        assertTrue(edit.isFinishing());
        assertNotStarted(LocalSongActivity.class);
        assertNull(saved(keptAt((SingRecordData) take.getParcelableExtra("SingRecordData"))));
    }
}
