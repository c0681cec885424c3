/*
 * Tests a take on the sing screen, through to the record data handed to the edit screen. The tests
 * add songs with the three-line lyric, set what the microphone will hear and open the sing screen.
 * Once a take ends, they read the SingRecordData from the edit screen's intent and check the files
 * it names byte by byte: the accompaniment copied from the WAV, the 16-bit voice at 44100 samples
 * a second and, for MV takes, a chunked video file of camera frames. Other tests cover the score
 * by pitch, a take stopped early, chorus line marks, a lyric with a byte order mark, a full disk
 * and leaving during the count-in.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.LyricMarketActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.SingSongActivity;
import com.obtalin.activity.SongEditActivity;
import com.obtalin.model.SingRecordData;
import com.obtalin.songlyric.ChorusLyricView;
import com.obtalin.songlyric.LyricSentence;

import backend.SongCmds;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Singing a downloaded song. The take plays the accompaniment in real time and records the
 * microphone for as long as it lasts, so the songs here are three seconds long.
 */
public class SingJobTest extends SongJobBase {
    /**
     * Three lines of 1000 ms each, starting at 0, 1000 and 2000 ms, so a song with this lyric
     * lasts three seconds, which the sing screen shows as 00:03.
     */
    private static final String THREE_LINES = "[0,1000]<0,1000,0>Twinkle star\n[1000,1000]<0,1000,0>How I wonder\n"
            + "[2000,1000]<0,1000,0>What you are\n";
    /**
     * A fixed sample value that the microphone repeats, so every sample of the voice file is
     * either this value or silence.
     */
    private static final short VOICE = 0x1234;

    /**
     * Wraps the checked exception in an AssertionError, so the tests can read files inline without
     * a throws clause.
     */
    private static byte[] bytes(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSoloTakeHoldsTheAccompanimentAndTheVoiceForTheSongsLength() {
        SongCmds.Melody song = songs.addMelody(server, unique("Lullaby"), unique("Artist"), 1, 7, THREE_LINES);
        logIn(alice());
        microphone(VOICE);
        SingSongActivity sing = singScreen(song);
        assertEquals(song.name, ((TextView) sing.findViewById(R.id.action_title)).getText().toString());
        assertEquals(3, ((ChorusLyricView) sing.findViewById(R.id.mLyricView)).getLyricSentences().size());
        assertEquals("00:03", ((TextView) sing.findViewById(R.id.tv_total)).getText().toString());
        // During the count-in the ready view shows and the stop button is disabled.
        assertEquals(View.VISIBLE, sing.findViewById(R.id.ll_ready).getVisibility());
        assertFalse(sing.findViewById(R.id.btn_over).isEnabled());

        // The edit screen's intent carries the take, and by then the sing screen must be
        // finishing.
        SingRecordData take = started(SongEditActivity.class).getParcelableExtra("SingRecordData");
        assertTrue(sing.isFinishing());
        assertEquals(song.id, take.musicID);
        assertEquals(song.name, take.musicName);
        // The recorded duration may differ from the song's length by up to one second.
        assertEquals(song.seconds, take.recordDuration, 1);
        // the music file holds the accompaniment's samples, the downloaded WAV's data
        byte[] wav = bytes(take.musicFilePath), music = bytes(take.musicSavePath);
        // 176400 bytes for each second of the song, twice the voice file's 88200; for three
        // seconds that is 529200 bytes.
        assertEquals(song.seconds * 176400, music.length);
        // The music file must equal the last music.length bytes of the downloaded WAV, that is,
        // its data after the header.
        assertArrayEquals(Arrays.copyOfRange(wav, wav.length - music.length, wav.length), music);
        // the voice file (16-bit mono) holds what the microphone said, for the song's length
        ShortBuffer voice = ByteBuffer.wrap(bytes(take.recordSavePath)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // The sample count over 44100 gives seconds; for a three-second song it must fall between
        // two and four.
        assertEquals(song.seconds, voice.remaining() / 44100.0, 1);
        int said = 0;
        while (voice.hasRemaining()) {
            short s = voice.get();
            // Nothing but silence and the microphone's value may appear.
            assertTrue(s == 0 || s == VOICE);
            if (s == VOICE) said++;
        }
        // More than all but one second must be voice: for three seconds, over 88200 samples.
        assertTrue(said + " samples said", said > (song.seconds - 1) * 44100);
    }

    /** A second of a note held at this pitch, as the microphone hears it. */
    private static short[] sung(double hz) {
        // 44100 samples make one second at the rate the voice file uses, and an amplitude of 8000
        // stays well inside the 16-bit range.
        short[] wave = new short[44100];
        for (int i = 0; i < wave.length; i++) wave[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100));
        return wave;
    }

    @Test
    public void aTakeOnTheMelodysPitchScoresMoreThanOneOffIt() {
        SongCmds.Melody song = songs.addMelody(server, unique("Tune"), unique("Artist"), 1, 7, THREE_LINES);
        // A second song with the same lyric, so the two takes differ only in what is sung.
        SongCmds.Melody again = songs.addMelody(server, unique("Tune"), unique("Artist"), 1, 7, THREE_LINES);
        logIn(alice());
        microphone(sung(song.hz));
        SingRecordData onPitch = shownWhileSung(singScreen(song)).getParcelableExtra("SingRecordData");
        // One and a half times the second song's pitch is far off its melody, so this take must
        // score lower.
        microphone(sung(again.hz * 1.5));
        SingRecordData offPitch = shownWhileSung(singScreen(again)).getParcelableExtra("SingRecordData");
        assertTrue(onPitch.recordScore + " > " + offPitch.recordScore, onPitch.recordScore > offPitch.recordScore);
    }

    /** Waits for the take to end with the screen drawn meanwhile, as a display draws it, and returns the edit screen's intent. */
    private Intent shownWhileSung(final SingSongActivity sing) {
        // Drawing the decor view into the canvas on every poll runs the views' drawing code during
        // the take, so the take goes on with the screen drawn as on a device.
        final View screen = sing.getWindow().getDecorView();
        final Canvas display = new Canvas();
        waitUntil("the take to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                screen.draw(display);
                return sing.isFinishing();
            }
        });
        return started(SongEditActivity.class);
    }

    @Test
    public void anMvTakeRecordsTheCameraToo() {
        SongCmds.Melody song = songs.addMelody(server, unique("Clip"), unique("Artist"), 1, 7, THREE_LINES);
        logIn(alice());
        // Choosing the MV item means the take records the camera as well.
        SingSongActivity sing = singScreen(song, R.id.mv_sing_layout);
        click(sing.findViewById(R.id.btn_start_record));

        Intent edit = started(SongEditActivity.class);
        assertTrue(edit.getBooleanExtra("IsMvMode", false));
        SingRecordData take = edit.getParcelableExtra("SingRecordData");
        assertEquals(song.seconds, take.recordDuration, 1);
        // the camera's frames reached the video recorder while it recorded: the first is the cover
        Bitmap cover = BitmapFactory.decodeFile(take.videoSavePath + ".jpg");
        assertEquals(480, cover.getWidth());
        assertEquals(480, cover.getHeight());
        // and the video file holds them in time order, 480x480 I420
        ByteBuffer file = ByteBuffer.wrap(bytes(take.videoSavePath)).order(ByteOrder.LITTLE_ENDIAN);
        int frames = 0, last = -1;
        // The first 12 bytes are the file header. After that, each chunk is a 4-byte ASCII id, a
        // 4-byte little-endian size and its data, padded to an even length.
        for (file.position(12); file.remaining() >= 8; ) {
            String id = new String(new byte[] {file.get(), file.get(), file.get(), file.get()}, StandardCharsets.US_ASCII);
            // next skips the data and its pad byte: a size of 345609 would step 345610 bytes.
            int size = file.getInt(), next = file.position() + size + (size & 1);
            if (id.equals("vfrm")) {
                // A frame chunk starts with its time in milliseconds and a second int, followed by
                // the frame.
                int time = file.getInt();
                // Frame times must never go back.
                assertTrue(time >= last);
                last = time;
                file.getInt();
                // A 480 by 480 I420 frame is 230400 luma bytes plus two chroma planes of 57600
                // bytes, 345600 in all; with the two ints the chunk size is 345608.
                assertEquals(480 * 480 * 3 / 2, size - 8);
                frames++;
            }
            file.position(next);
        }
        assertTrue(frames + " frames", frames > 1);
        // stamped as the take ran: the last near the take's end (its stop takes a moment to reach the camera)
        assertEquals(take.recordDuration * 1000, last, 2000);
    }

    @Test
    public void aTakeWithNoAccompanimentHoldsTheVoiceForAsLongAsItWasSung() {
        logIn(alice());
        microphone(VOICE);
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_song));
        // Starts singing the song in the hot song row through its play button.
        click(rowOf(main.findViewById(R.id.btn_hot_song)).findViewById(R.id.btn_play));
        final SingSongActivity sing = open(SingSongActivity.class, started(SingSongActivity.class));
        // after the count-in, sings until the screen's time says two seconds, and finishes
        waitUntil("the take to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The stop button becomes enabled when the count-in ends, which is where the
                // timing starts.
                return sing.findViewById(R.id.btn_over).isEnabled();
            }
        });
        // from is taken just after the stop button is seen enabled; sung, measured after the
        // confirm, counts the singing and the stopping.
        long from = System.nanoTime();
        waitUntil("two seconds sung", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "00:02".equals(((TextView) sing.findViewById(R.id.tv_time)).getText().toString());
            }
        });
        click(sing.findViewById(R.id.btn_over));
        // Stopping asks for confirmation in the update dialog.
        click(dialog(sing, "update").getView().findViewById(R.id.btn_confirm));
        double sung = (System.nanoTime() - from) / 1e9;
        SingRecordData take = started(SongEditActivity.class).getParcelableExtra("SingRecordData");
        // the voice file holds the whole seconds the take says it lasted and part of the next, and the clock bounds them loosely
        assertEquals(take.recordDuration + 0.5, bytes(take.recordSavePath).length / 88200.0, 1);
        // The take lasts at least the two seconds the screen showed, and less than the measured
        // time plus two.
        assertTrue(take.recordDuration + " s of " + sung, take.recordDuration >= 2 && take.recordDuration < sung + 2);
    }

    /** Taps a line of the lyric market on one side (left: mine, right: the partner's). */
    private void mark(View side, View line) {
        // Touches the side view at x = 1, at the vertical middle of the line, so the mark lands on
        // that line's row.
        float y = line.getTop() + line.getHeight() / 2f;
        side.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        side.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        // idle lets the marks reach the lines before the next step.
        idle();
    }

    @Test
    public void aChorusStartShowsTheLinesAsMarked() {
        SongCmds.Melody song = melody("Duet", 1, 7);
        logIn(alice());
        chooseToSing(song, R.id.chorus_sing_layout);
        LyricMarketActivity market = open(LyricMarketActivity.class, started(LyricMarketActivity.class));
        RecyclerView lines = (RecyclerView) market.findViewById(R.id.recyclerview);
        // the first line hers, the last her partner's
        mark(market.findViewById(R.id.left_flow_view), lines.getChildAt(0));
        mark(market.findViewById(R.id.right_flow_view), lines.getChildAt(1));
        // Starting the chorus opens the sing screen, with each line typed by its mark.
        click(market.findViewById(R.id.start_record));

        SingSongActivity sing = open(SingSongActivity.class, started(SingSongActivity.class));
        List<LyricSentence> shown = ((ChorusLyricView) sing.findViewById(R.id.mLyricView)).getLyricSentences();
        // The line marked on the left is shown as ME and the one marked on the right as OTHER.
        assertEquals(LyricSentence.ME, shown.get(0).type);
        assertEquals(LyricSentence.OTHER, shown.get(1).type);
        pressBack(sing);
    }

    @Test
    public void aLyricFileThatBeginsWithAByteOrderMarkShowsItsFirstLineAtItsTime() {
        // The byte order mark is prefixed to the lyric, so the first line's tag follows it
        // directly.
        SongCmds.Melody song = songs.addMelody(server, unique("Marked"), unique("Artist"), 1, 7, "\uFEFF" + LYRIC);
        logIn(alice());
        SingSongActivity sing = singScreen(song);
        List<LyricSentence> shown = ((ChorusLyricView) sing.findViewById(R.id.mLyricView)).getLyricSentences();
        // The first line keeps its 1000 to 3000 ms window, so the mark did not spoil its tag.
        assertEquals(1000, shown.get(0).start);
        assertEquals(3000, shown.get(0).stop);
        pressBack(sing);
    }

    @Test
    public void withoutRoomToRecordTheScreenSaysSoAndCloses() {
        SongCmds.Melody song = melody("Long song", 1, 7);
        logIn(alice());
        // 100 MB free: room to download the song, not the 200 MB a take may need
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 25600, 25600);
        SingSongActivity sing = singScreen(song);
        // The update dialog carries the sdcard_no_space text, and confirming it closes the screen
        // without a take.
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
        // Back is pressed during the count-in, before any take starts.
        pressBack(sing);
        assertTrue(sing.isFinishing());
        assertFalse(sing.isRecording());
        assertNotStarted(SongEditActivity.class);
    }
}
