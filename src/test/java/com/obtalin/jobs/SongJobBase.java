package com.obtalin.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.database.DbHelper;
import com.database.model.LocalSongInfo;
import com.database.table.LocalSongTable;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.SingSongActivity;
import com.obtalin.activity.SongEditActivity;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.fragments.ChorusDialogFragment;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.LyricUtils;

import backend.SongCmds;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the song, singing and works tests share: the backend's catalogue, and a device whose shared
 * storage has room and whose owner has allowed the app to write there, and a microphone.
 */
public abstract class SongJobBase extends JobBase {
    /** A lyric of two lines, in the catalogue's format ([start,length] then <offset,length,0>word). */
    protected static final String LYRIC = "[1000,2000]<0,1000,0>Hello <1000,1000,0>world\n[3000,2000]<0,2000,0>Goodbye\n";
    protected final SongCmds songs = SongCmds.INSTANCE;

    @Before
    public void deviceWithRoomAndMicrophone() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        microphone((short) 0);
    }

    /**
     * The microphone hears these samples over and over (one sample: a steady level, 0 silence); like a
     * real one it delivers 16-bit mono 44.1 kHz in real time while recording (a read held up is
     * answered at once), and nothing once stopped.
     */
    protected static void microphone(final short... wave) {
        // the shadow asks for the source at every read: what each recorder has heard, from when
        final Map<AudioRecord, long[]> heard = Collections.synchronizedMap(new WeakHashMap<AudioRecord, long[]>());
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return 0;
                        if (!heard.containsKey(record)) heard.put(record, new long[] {System.nanoTime(), 0});
                        long[] since = heard.get(record);
                        long at = since[1] / 2;
                        since[1] += size;
                        try {
                            Thread.sleep(Math.max(0, (since[0] + since[1] * 1000000000L / 88200 - System.nanoTime()) / 1000000));
                        } catch (InterruptedException e) {
                            return 0;
                        }
                        for (int i = offset; i + 1 < offset + size; i += 2) {
                            short sample = wave[(int) (at++ % wave.length)];
                            data[i] = (byte) sample;
                            data[i + 1] = (byte) (sample >> 8);
                        }
                        return size;
                    }
                };
            }
        });
    }

    protected SongCmds.Melody melody(String name, int artistType, int singCount) {
        return songs.addMelody(server, unique(name), unique("Artist"), artistType, singCount, LYRIC);
    }

    /** The row (of the list in this view) that shows this text, once it is there. */
    protected View row(final View list, final String text) {
        waitForText(list, text);
        View v = findText(list, text);
        while (!(v.getParent() instanceof RecyclerView || v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        return v;
    }

    /** Taps a song row's button, and waits until the button says `then` (a download finished). */
    protected void tapRowButton(View row, final String then) {
        final TextView button = (TextView) row.findViewById(R.id.btn_play);
        click(button);
        waitUntil("the row's button to say " + then, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return then.equals(button.getText().toString());
            }
        });
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The song's page, opened as a link to it (a chat message, a web page) opens it: by its id. */
    protected SongInfoActivity songPage(SongCmds.Melody song) {
        open(MainActivity.class);
        IntentHelper.startSongInfoActivity(song.id, false);
        return open(SongInfoActivity.class, started(SongInfoActivity.class));
    }

    /** Downloads the song from its page and opens the sing screen the way the page's sing dialog does, solo. */
    protected SingSongActivity singScreen(SongCmds.Melody song) {
        return singScreen(song, R.id.alone_sing_layout);
    }

    /** The same, with the sing dialog's choice (solo, chorus or MV row) given by its id. */
    protected SingSongActivity singScreen(SongCmds.Melody song, int choiceId) {
        chooseToSing(song, choiceId);
        return open(SingSongActivity.class, started(SingSongActivity.class));
    }

    /** Downloads the song from its page and picks the sing dialog's choice (solo, chorus or MV row) given by its id. */
    protected void chooseToSing(SongCmds.Melody song, int choiceId) {
        SongInfoActivity page = songPage(song);
        View list = page.findViewById(R.id.list);
        tapRowButton(row(list, song.name), page.getString(R.string.extemportize));
        click(row(list, song.name).findViewById(R.id.btn_play));
        ChorusDialogFragment choice = (ChorusDialogFragment) page.getSupportFragmentManager().findFragmentByTag("chorusFragment");
        click(choice.getView().findViewById(choiceId));
    }

    /** Sings the song through (it plays in real time) and returns the edit screen's intent. */
    protected Intent take(SongCmds.Melody song) {
        singScreen(song);
        return started(SongEditActivity.class);
    }

    /** A take saved on this device earlier (its audio file, of its length, and its row among the local recordings). */
    protected LocalSongInfo recording(SongCmds.Melody song, int seconds, long when) {
        return recording(song, seconds, when, 0);
    }

    /**
     * The same, sung in this mode: 0 solo (to no song when song is null), 1 an MV, 2 a chorus started,
     * its singer taking the lyric's first line and leaving the second to the partner.
     */
    protected LocalSongInfo recording(SongCmds.Melody song, int seconds, long when, int recordModel) {
        LocalSongInfo info = new LocalSongInfo();
        info.id = song == null ? 0 : song.id;
        info.name = song == null ? app.getString(R.string.cantata_mode_record) : song.name;
        info.artist = song == null ? "" : song.artist;
        info.path = AppCacheDir.getLocalCacheDir(unique("take") + (recordModel == 1 ? ".mp4" : ".m4a"));
        info.recordDate = new Date(when);
        info.duration = seconds;
        info.recordScore = 8000;
        info.recordModel = recordModel;
        info.isCreateChorus = recordModel == 2;
        try {
            FileOutputStream out = new FileOutputStream(info.path);
            out.write(wav(seconds));
            out.close();
            if (info.isCreateChorus) {
                out = new FileOutputStream(LyricUtils.getLyricCutFilePath(song.id));
                out.write("{\"creator\":[\"{1000,2000}\"],\"chorus\":[\"{3000,2000}\"]}".getBytes(StandardCharsets.UTF_8));
                out.close();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        LocalSongTable.insert(info.toContentValues());
        return info;
    }

    /** Silence of this length as a WAV file, 16-bit mono at 8 kHz (small, as a take may be long). */
    protected static byte[] wav(int seconds) {
        int rate = 8000, size = seconds * rate * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return wav.array();
    }

    protected static LocalSongInfo saved(String path) {
        for (LocalSongInfo info : (List<LocalSongInfo>) DbHelper.getInstance().query(LocalSongTable.QUERY_ALL_SQL, null, LocalSongInfo.class)) {
            if (path.equals(info.path)) return info;
        }
        return null;
    }
}
