package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.database.model.LocalSongInfo;
import com.obtalin.R;
import com.obtalin.activity.LocalSongActivity;
import com.obtalin.activity.SongCommitActivity;
import com.obtalin.activity.UserInfoEditActivity;
import com.obtalin.component.stickylistheaders.StickyListHeadersListView;

import backend.Backend;
import backend.SongCmds;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** J16: publishing a local recording uploads it with its title and words; the recording is then marked published. */
public class PublishJobTest extends SongJobBase {

    @After
    public void noAvatar() {
        alice().head = "";
    }

    /** The local recordings screen, and the publish screen its row's Publish button opens. */
    private SongCommitActivity publishScreen(LocalSongActivity local, LocalSongInfo take) {
        ListView list = ((StickyListHeadersListView) local.findViewById(R.id.list)).getWrappedList();
        click(row(list, take.name).findViewById(R.id.tv_publish));
        return open(SongCommitActivity.class, started(SongCommitActivity.class));
    }

    private Backend.User singerWithAvatar() {
        Backend.User alice = alice();
        alice.head = "http://karaoke.example/files/alice.png";
        logIn(alice);
        return alice;
    }

    @Test
    public void aRecordingIsUploadedAndMarkedPublished() {
        SongCmds.Melody song = melody("Harbour", 1, 3);
        final LocalSongInfo take = recording(song, 125, System.currentTimeMillis());
        Backend.User alice = singerWithAvatar();
        LocalSongActivity local = open(LocalSongActivity.class);
        SongCommitActivity commit = publishScreen(local, take);
        String words = unique("Sung at dawn & with joy");
        type(commit, R.id.et_desc, words);
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.commit_success), text(dialog(commit, "update")));

        Map<String, String> upload = server.last("song.uploadSong");
        assertEquals(String.valueOf(song.id), upload.get("melodyId"));
        assertEquals("125", upload.get("length"));
        SongCmds.Sung work = songs.worksOf(server, alice.uid).get(0);
        assertEquals(song.name, work.work.name);
        assertEquals(words, work.work.desc);
        assertSame(song, work.melody);
        click(dialog(commit, "update").getView().findViewById(R.id.btn_confirm));
        assertTrue(commit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(commit).getResultCode());
        assertTrue(saved(take.path).isPublish);
        shadowOf(local).receiveResult(commit.getIntent(), Activity.RESULT_OK, null);
        final ListView list = ((StickyListHeadersListView) local.findViewById(R.id.list)).getWrappedList();
        final String published = local.getString(R.string.published);
        waitUntil("the row to say published", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return published.equals(text(row(list, take.name), R.id.tv_publish));
            }
        });
    }

    @Test
    public void aTakeUnderThirtySecondsIsNotUploaded() {
        LocalSongInfo take = recording(melody("Short", 1, 3), 29, System.currentTimeMillis());
        singerWithAvatar();
        Map<String, String> before = server.last("song.uploadSong");
        SongCommitActivity commit = publishScreen(open(LocalSongActivity.class), take);
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.record_time_too_little), text(dialog(commit, "update")));
        assertEquals(View.GONE, commit.findViewById(R.id.ll_uploading).getVisibility());
        assertSame(before, server.last("song.uploadSong"));
        assertFalse(saved(take.path).isPublish);
    }

    @Test
    public void aSingerWithoutAvatarIsSentToAddOne() {
        LocalSongInfo take = recording(melody("Faceless", 1, 3), 60, System.currentTimeMillis());
        logIn(alice());
        Map<String, String> before = server.last("song.uploadSong");
        SongCommitActivity commit = publishScreen(open(LocalSongActivity.class), take);
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.must_have_avatar_to_commit_song), text(dialog(commit, "update")));
        click(dialog(commit, "update").getView().findViewById(R.id.btn_confirm));
        assertNotNull(started(UserInfoEditActivity.class).getParcelableExtra("info"));
        assertTrue(commit.isFinishing());
        assertSame(before, server.last("song.uploadSong"));
    }

    @Test
    public void anUploadTheServerRefusesIsReportedAndCanBeRetried() {
        SongCmds.Melody song = melody("Withdrawn", 1, 3);
        LocalSongInfo take = recording(song, 60, System.currentTimeMillis());
        Backend.User alice = singerWithAvatar();
        SongCommitActivity commit = publishScreen(open(LocalSongActivity.class), take);
        songs.removeMelody(song.id);
        click(commit.findViewById(R.id.action_right));
        String failed = commit.getString(R.string.upload_faild) + "(" + commit.getString(R.string.server_error) + ")";
        assertEquals(failed, text(dialog(commit, "update")));
        assertEquals(String.valueOf(song.id), server.last("song.uploadSong").get("melodyId"));
        for (SongCmds.Sung work : songs.worksOf(server, alice.uid)) assertTrue(work.melody != song);
        assertFalse(saved(take.path).isPublish);
        assertFalse(commit.isFinishing());

        final Map<String, String> first = server.last("song.uploadSong");
        click(dialog(commit, "update").getView().findViewById(R.id.btn_confirm));
        waitUntil("the upload again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first != server.last("song.uploadSong");
            }
        });
        assertEquals(failed, text(dialog(commit, "update")));
    }
}
