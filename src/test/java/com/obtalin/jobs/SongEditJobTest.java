/*
 * Tests the edit screen reached after a full take: it shows the song's name, the take's length and
 * the singer's nickname, and its Save builds a mix in the local cache folder and records it among
 * the local recordings. `take` sings a song through and yields the edit screen's intent, whose
 * `SingRecordData` is the expected state. `keptAt` turns that record into the saved path, which
 * `saved` looks up in the database and `audio` opens as a track. A second test checks that two
 * reverb rows give mixes whose mean sample differs, and a third that backing out asks first and
 * stores nothing.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.database.model.LocalSongInfo;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.activity.LocalSongActivity;
import com.obtalin.activity.SongEditActivity;
import com.obtalin.audio.MP3Builder;
import com.obtalin.component.stickylistheaders.StickyListHeadersListView;
import com.obtalin.model.SingRecordData;

import backend.Backend;
import backend.SongCmds;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * The edit screen after a take shows it and saves the mix, as long as the take, among the
 * local recordings.
 */
public class SongEditJobTest extends SongJobBase {

    /** Where a take is kept once saved: in the local recordings' folder, under its file's name. */
    private static String keptAt(SingRecordData take) {
        // Only the file name of `finalMp3Path` is kept; for example "/a/b/take1.mp3" gives
        // `getLocalCacheDir("take1.mp3")`, so the saved copy sits in the cache folder whatever
        // directory the record names.
        return AppCacheDir.getLocalCacheDir(new File(take.finalMp3Path).getName());
    }

    @Test
    public void aTakeIsShownAndSavedAmongTheLocalRecordings() throws Exception {
        SongCmds.Melody song = melody("Evening", 1, 7);
        Backend.User alice = alice();
        logIn(alice);
        Intent take = take(song);
        SingRecordData record = take.getParcelableExtra("SingRecordData");
        SongEditActivity edit = open(SongEditActivity.class, take);
        View root = edit.getWindow().getDecorView();
        assertEquals(song.name, ((TextView) edit.findViewById(R.id.action_title)).getText().toString());
        // The expected text assumes a take under a minute: a duration of 7 gives "00:07".
        assertEquals(String.format("00:%02d", record.recordDuration), ((TextView) edit.findViewById(R.id.tv_total)).getText().toString());
        assertEquals(alice.nick, ((TextView) edit.findViewById(R.id.tv_songSinger)).getText().toString());

        // the build may end, and its thread be collected, before the main looper takes its "done"
        findText(root, "Save").performClick();
        // This polls for the build thread itself instead of idling the main looper, so the
        // completion is handled only after the thread is gone and a collection was requested.
        buildEndsAndGarbageIsCollected();
        started(LocalSongActivity.class);
        assertTrue(edit.isFinishing());
        LocalSongInfo info = saved(keptAt(record));
        MediaFormat mix = audio(keptAt(record));
        // `KEY_DURATION` is in microseconds; for example 7,300,000 becomes 7.3 s, which is within
        // the 1-second delta of 7.
        assertEquals(record.recordDuration, mix.getLong(MediaFormat.KEY_DURATION) / 1e6, 1);
        assertEquals(44100, mix.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(song.id, info.id);
        assertEquals(record.recordDuration, info.duration);
        assertEquals(song.artist, info.artist);
        assertFalse(info.isPublish);
        // After a save, the raw recording at `recordSavePath` must be gone; only the mix is kept.
        assertFalse(new File(record.recordSavePath).exists());

        LocalSongActivity local = open(LocalSongActivity.class);
        ListView list = ((StickyListHeadersListView) local.findViewById(R.id.list)).getWrappedList();
        assertEquals(String.format("00:%02d", record.recordDuration), text(row(list, song.name), R.id.tv_time));
    }

    @Test
    public void twoReverbsGiveTwoMixes() throws IOException {
        logIn(alice());
        // A steady non-zero microphone level gives each reverb the same input to work on.
        microphone((short) 3000);
        double ktv = savedWithReverb(melody("Echo", 1, 7), R.id.ll_record_ktv);
        double concert = savedWithReverb(melody("Echo", 1, 7), R.id.ll_record_concert);
        // The two means must differ by more than a tenth of the smaller one; for example 1000
        // against 1150 passes, since 150 > 100. The message shows both values when it fails.
        assertTrue(ktv + " vs " + concert, Math.abs(ktv - concert) > 0.1 * Math.min(ktv, concert));
    }

    /** Sings the song, saves the take with this reverb (its row on the edit screen), and returns the saved mix's mean sample. */
    private double savedWithReverb(SongCmds.Melody song, int reverb) throws IOException {
        Intent take = take(song);
        SongEditActivity edit = open(SongEditActivity.class, take);
        click(edit.findViewById(reverb));
        click(findText(edit.getWindow().getDecorView(), "Save"));
        started(LocalSongActivity.class);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(keptAt((SingRecordData) take.getParcelableExtra("SingRecordData")));
        extractor.selectTrack(0);
        // The 64 KiB buffer is little-endian, so `getShort` reads each pair of bytes the extractor
        // hands over as one 16-bit value.
        ByteBuffer samples = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        long count = 0;
        // `readSampleData` returns a non-positive size once the track is exhausted, which ends the
        // loop; `advance` moves to the next chunk after each pass.
        for (int size; (size = extractor.readSampleData(samples, 0)) > 0; extractor.advance()) {
            // Limiting to `size` sums only the bytes filled by this read; the `clear` below resets
            // the buffer for the next one.
            samples.limit(size);
            // `remaining() > 1` drops a trailing odd byte rather than reading past the limit.
            for (samples.rewind(); samples.remaining() > 1; count++) sum += samples.getShort();
            samples.clear();
        }
        // If no chunk was read, this is 0.0/0, which is NaN, and the caller's comparison then
        // fails.
        return sum / count;
    }

    /** The saved file's audio track, which holds the accompaniment's tone from its start. */
    private static MediaFormat audio(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        extractor.selectTrack(0);
        // Only the first chunk, up to 4096 bytes, is checked for sound.
        ByteBuffer samples = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        extractor.readSampleData(samples, 0);
        boolean sound = false;
        while (samples.remaining() > 1) sound |= samples.getShort() != 0;
        // At least one non-zero 16-bit value must appear, so the mix does not start with silence.
        assertTrue(sound);
        return extractor.getTrackFormat(0);
    }

    /** Waits, with the main looper held, until the build's thread is over, and collects garbage. */
    private static void buildEndsAndGarbageIsCollected() throws InterruptedException {
        // The build gets 10 seconds, checked every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (building()) {
            assertTrue("the build is over", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // `System.gc` is only a request to the runtime; it is made twice here.
        System.gc();
        System.gc();
    }

    private static boolean building() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The build thread is recognised by its class name as a string,
            // "com.obtalin.audio.MP3Builder$BuildThread", among all live threads.
            if (t.getClass().getName().equals(MP3Builder.class.getName() + "$BuildThread")) return true;
        }
        return false;
    }

    @Test
    public void leavingWithoutSavingAsksAndKeepsNothing() {
        SongCmds.Melody song = melody("Dawn", 1, 7);
        logIn(alice());
        Intent take = take(song);
        SongEditActivity edit = open(SongEditActivity.class, take);
        pressBack(edit);
        // Back does not close the screen at once; it shows the "update" dialog with the
        // exit-without-saving text.
        assertEquals(edit.getString(R.string.is_exit_whitout_saved), text(dialog(edit, "update")));
        assertFalse(edit.isFinishing());
        // Only the dialog's confirm button finishes the screen.
        click(dialog(edit, "update").getView().findViewById(R.id.btn_confirm));
        assertTrue(edit.isFinishing());
        assertNotStarted(LocalSongActivity.class);
        // Leaving without saving adds no row for the take's path to the local recordings.
        assertNull(saved(keptAt((SingRecordData) take.getParcelableExtra("SingRecordData"))));
    }
}
