/*
 * Tests publishing local recordings. Each test seeds a recording with SongJobBase helpers and
 * opens SongCommitActivity from that recording's row in LocalSongActivity. It then presses
 * action_right and reads the outcome from the "update" dialog and from the server's last request
 * of each kind. The successful cases check the work on the server, the uploaded bytes and the
 * local record marked published. They cover a chorus with words and an invited friend that then
 * plays from My works, a take with no melody, a video sent in pieces, and a chosen place. The
 * refusals are a take that is too short, a singer without an avatar, and a server error that can
 * be retried.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.database.model.LocalSongInfo;
import com.database.table.LocalSongTable;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.ChooseFriends;
import com.obtalin.activity.ChooseLocationActivity;
import com.obtalin.activity.FeedActivity;
import com.obtalin.activity.LocalSongActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.MyWorksActivity;
import com.obtalin.activity.SongCommitActivity;
import com.obtalin.activity.UserInfoEditActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.stickylistheaders.StickyListHeadersListView;

import backend.Backend;
import backend.SongCmds;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import shadows.ShadowDeviceGeocoder;

/**
 * Publishing a local recording uploads it, its file with its title, words and invited friends;
 * the recording is then marked published, and the work plays the file uploaded.
 */
public class PublishJobTest extends SongJobBase {

    @After
    public void noAvatar() {
        // singerWithAvatar sets alice's head on her server record; clearing it here makes the next
        // test start without one.
        alice().head = "";
    }

    /** The local recordings screen, and the publish screen its row's Publish button opens. */
    private SongCommitActivity publishScreen(LocalSongActivity local, LocalSongInfo take) {
        // Rows are looked up by recording name in the ListView wrapped inside the sticky-header
        // list.
        ListView list = ((StickyListHeadersListView) local.findViewById(R.id.list)).getWrappedList();
        click(row(list, take.name).findViewById(R.id.tv_publish));
        return open(SongCommitActivity.class, started(SongCommitActivity.class));
    }

    private Backend.User singerWithAvatar() {
        Backend.User alice = alice();
        // Publishing refuses a singer without an avatar, so most tests call this before opening
        // the publish screen.
        alice.head = "http://karaoke.example/files/alice.png";
        logIn(alice);
        return alice;
    }

    @Test
    public void aChorusIsPublishedWithWordsAndAFriendInvitedAndPlaysFromMyWorks() throws Exception {
        SongCmds.Melody song = melody("Harbour", 1, 3);
        // The length 40 is sent as "40" and later plays as 40000 ms.
        final LocalSongInfo take = recording(song, 40, System.currentTimeMillis(), 2);
        take.headsetOn = 1;
        take.reverbType = 2;
        // These flags are saved to the local table so that the work page can show
        // sing_with_earphone and reverber_limpid.
        LocalSongTable.update(take.toContentValues(), take.id, take.path);
        Backend.User alice = alice(), bob = bob();
        alice.focus.add(bob.uid);
        // Each follows the other, so bob is among alice's friends.
        bob.focus.add(alice.uid);
        singerWithAvatar();
        // her friends, as the contact tab shows them
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_contact));
        click(main.findViewById(R.id.im_tab_attention));
        waitForText(main.findViewById(R.id.container2), bob.nick);

        LocalSongActivity local = open(LocalSongActivity.class);
        SongCommitActivity commit = publishScreen(local, take);
        click(commit.findViewById(R.id.invite_people_to_join));
        // The invite screen is opened by hand from the started intent. After bob is picked and
        // confirmed, its result code and intent are passed back to the publish screen.
        ShadowActivity.IntentForResult invite = shadowOf(commit).getNextStartedActivityForResult();
        ChooseFriends friends = open(ChooseFriends.class, invite.intent);
        click(rowOf(findText(friends.findViewById(R.id.list), bob.nick)).findViewById(R.id.im_contact_item_layout));
        click(friends.findViewById(R.id.action_right));
        shadowOf(commit).receiveResult(invite.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
        // invite_many_people formatted with 1 must appear as the invite count label.
        assertEquals(commit.getString(R.string.invite_many_people, 1), text(commit.findViewById(R.id.chorus_invite_people), R.id.invite_people_num));
        String words = unique("Sung at dawn & with joy");
        type(commit, R.id.et_desc, words);
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.commit_success), text(dialog(commit, "update")));

        // A chorus goes through song.createChorus, with the melody id and the length.
        Map<String, String> upload = server.last("song.createChorus");
        assertEquals(String.valueOf(song.id), upload.get("melodyId"));
        assertEquals("40", upload.get("length"));
        // alice's first work must carry the song name, the typed words, the same melody object and
        // startsChorus, and it must hold the recording's exact bytes.
        final SongCmds.Sung work = songs.worksOf(server, alice.uid).get(0);
        assertEquals(song.name, work.work.name);
        assertEquals(words, work.work.desc);
        assertSame(song, work.melody);
        assertTrue(work.startsChorus);
        assertArrayEquals(Files.readAllBytes(Paths.get(take.path)), server.file(work.work.media));
        // Confirming the success dialog finishes the screen with RESULT_OK and marks the local
        // record published.
        click(dialog(commit, "update").getView().findViewById(R.id.btn_confirm));
        assertTrue(commit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(commit).getResultCode());
        assertTrue(saved(take.path).isPublish);
        // The result is fed back to the local list by hand, after which its row's publish label
        // must read published.
        shadowOf(local).receiveResult(commit.getIntent(), Activity.RESULT_OK, null);
        final ListView list = ((StickyListHeadersListView) local.findViewById(R.id.list)).getWrappedList();
        final String published = local.getString(R.string.published);
        waitUntil("the row to say published", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return published.equals(text(row(list, take.name), R.id.tv_publish));
            }
        });

        // My works lists it, and it plays from there: the player fetches the file that was uploaded
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_myworks_layout));
        MyWorksActivity works = open(MyWorksActivity.class, started(MyWorksActivity.class));
        click(row(works.findViewById(R.id.list), song.name));
        WorkActivity page = open(WorkActivity.class, started(WorkActivity.class));
        waitUntil("the work to play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Playback is polled through the app's media store. The server must then have
                // served the uploaded file at least once.
                return AppApplication.getContext().getMediaStore().getPlayerEngineInterface().isPlaying();
            }
        });
        assertTrue(server.fetches(work.work.media) > 0);
        assertEquals(40000, AppApplication.getContext().getMediaStore().getCurrentPlayer().getDuration());
        assertEquals(View.VISIBLE, page.findViewById(R.id.work_bottom_layout).getVisibility());
        // how it was sung: with headphones in, on this device, with the reverb chosen
        assertEquals(page.getString(R.string.sing_with_earphone), text(page.getWindow().getDecorView(), R.id.work_play_info_mic));
        // The device shown must be the device field that the upload sent.
        assertEquals(upload.get("device"), text(page.getWindow().getDecorView(), R.id.work_play_info_device));
        assertEquals(page.getString(R.string.reverber_limpid), text(page.getWindow().getDecorView(), R.id.work_play_info_eq));
    }

    @Test
    public void aTakeToNoSongIsPublishedUnderTheNameTyped() {
        LocalSongInfo take = recording(null, 45, System.currentTimeMillis(), 0);
        Backend.User alice = singerWithAvatar();
        Map<String, String> before = server.last("song.uploadSong");
        SongCommitActivity commit = publishScreen(open(LocalSongActivity.class), take);
        // With no melody, the name field shows. An empty name is refused by a toast, and no
        // uploadSong request is sent.
        assertEquals(View.VISIBLE, commit.findViewById(R.id.ll_song_name).getVisibility());
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.pls_input_song_name), ShadowToast.getTextOfLatestToast());
        assertSame(before, server.last("song.uploadSong"));

        String name = unique("Rooftop improvisation & friends");
        type(commit, R.id.et_song_name, name);
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.commit_success), text(dialog(commit, "update")));
        // melodyId goes as "0", and the work has no melody and the typed name as its title.
        assertEquals("0", server.last("song.uploadSong").get("melodyId"));
        SongCmds.Sung work = songs.worksOf(server, alice.uid).get(0);
        assertEquals(name, work.work.name);
        assertNull(work.melody);
        assertTrue(saved(take.path).isPublish);
    }

    @Test
    public void anMvGoesUpInPiecesThatTheServerJoins() throws Exception {
        SongCmds.Melody song = melody("Clip", 1, 3);
        // over 2 MB: two pieces of 1 MB (FileUploadManager), the second with the rest
        LocalSongInfo take = recording(song, 140, System.currentTimeMillis(), 1);
        Backend.User alice = singerWithAvatar();
        SongCommitActivity commit = publishScreen(open(LocalSongActivity.class), take);
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.commit_success), text(dialog(commit, "update")));

        // getUploadMvAuth announces two pieces, and uploadMv carries the melody id. The joined
        // file must equal the recording byte for byte, in video mode.
        assertEquals("2", server.last("song.getUploadMvAuth").get("total"));
        assertEquals(String.valueOf(song.id), server.last("song.uploadMv").get("melodyId"));
        SongCmds.Sung work = songs.worksOf(server, alice.uid).get(0);
        assertEquals("video", work.work.mode);
        assertArrayEquals(Files.readAllBytes(Paths.get(take.path)), server.file(work.work.media));
        assertTrue(saved(take.path).isPublish);
    }

    @Test
    public void thePlaceIsTheDevicesAddressAndTheChooserOffersItsParts() {
        // Location permissions, an enabled GPS provider and a last-known fix are set on the
        // LocationManager shadow. The geocoder shadow gets one address near that fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6595);
        fix.setLongitude(139.7005);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.JAPAN);
        address.setLatitude(35.6597);
        address.setLongitude(139.7003);
        address.setCountryName("Japan");
        address.setAdminArea("Tokyo");
        address.setLocality("Shibuya");
        address.setSubLocality("Jinnan");
        address.setThoroughfare("Koen-dori");
        ShadowDeviceGeocoder.addAddress(address);
        LocalSongInfo take = recording(melody("Crossing", 1, 3), 60, System.currentTimeMillis());
        singerWithAvatar();
        SongCommitActivity commit = publishScreen(open(LocalSongActivity.class), take);
        // The label joins the country, admin area and locality with spaces.
        waitForText(commit.findViewById(R.id.tv_location), "Japan Tokyo Shibuya");

        click(commit.findViewById(R.id.location_layout));
        ShadowActivity.IntentForResult choose = shadowOf(commit).getNextStartedActivityForResult();
        ChooseLocationActivity places = open(ChooseLocationActivity.class, choose.intent);
        RecyclerView rows = (RecyclerView) places.findViewById(R.id.list);
        // The chooser lists a "not show" row plus each prefix of the address parts, from country
        // to thoroughfare. That makes six rows, and the place from the label is checked.
        String[] offered = {commit.getString(R.string.not_show_location), "Japan", "Japan Tokyo", "Japan Tokyo Shibuya",
                "Japan Tokyo Shibuya Jinnan", "Japan Tokyo Shibuya Jinnan Koen-dori"};
        assertEquals(offered.length, rows.getAdapter().getItemCount());
        for (String place : offered) assertNotNull(place, findText(rows, place));
        assertTrue(((CheckBox) rowOf(findText(rows, "Japan Tokyo Shibuya")).findViewById(R.id.cb)).isChecked());
        click(rowOf(findText(rows, "Japan Tokyo")));
        click(places.findViewById(R.id.action_right));
        // The chooser's result is passed back by hand before publishing.
        shadowOf(commit).receiveResult(choose.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.commit_success), text(dialog(commit, "update")));
        // place is the chosen "Japan Tokyo", while location is the fix as "lat,lng", not the
        // address's coordinates.
        assertEquals("Japan Tokyo", server.last("song.uploadSong").get("place"));
        assertEquals("35.6595,139.7005", server.last("song.uploadSong").get("location"));

        // her friend's feed shows the work with its place
        bob().focus.add(alice().uid);
        // bob follows alice, so after his login the feed under Discover lists her work with its
        // place.
        logIn(bob());
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_discover));
        click(main.findViewById(R.id.discover_feed_layout));
        waitForText(open(FeedActivity.class, started(FeedActivity.class)).findViewById(R.id.list), "Japan Tokyo");
    }

    @Test
    public void aTakeUnderThirtySecondsIsNotUploaded() {
        // A 29-second take is refused, while 40, 45, 60 and 140 seconds pass in the other tests.
        LocalSongInfo take = recording(melody("Short", 1, 3), 29, System.currentTimeMillis());
        singerWithAvatar();
        Map<String, String> before = server.last("song.uploadSong");
        SongCommitActivity commit = publishScreen(open(LocalSongActivity.class), take);
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.record_time_too_little), text(dialog(commit, "update")));
        // The uploading bar stays hidden, and no uploadSong request is recorded.
        assertEquals(View.GONE, commit.findViewById(R.id.ll_uploading).getVisibility());
        assertSame(before, server.last("song.uploadSong"));
        assertFalse(saved(take.path).isPublish);
    }

    @Test
    public void aSingerWithoutAvatarIsSentToAddOne() {
        LocalSongInfo take = recording(melody("Faceless", 1, 3), 60, System.currentTimeMillis());
        // alice logs in without singerWithAvatar being called.
        logIn(alice());
        Map<String, String> before = server.last("song.uploadSong");
        SongCommitActivity commit = publishScreen(open(LocalSongActivity.class), take);
        click(commit.findViewById(R.id.action_right));
        assertEquals(commit.getString(R.string.must_have_avatar_to_commit_song), text(dialog(commit, "update")));
        click(dialog(commit, "update").getView().findViewById(R.id.btn_confirm));
        // Confirming opens the profile editor with the info extra and finishes the publish screen;
        // nothing is uploaded.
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
        // The melody is removed after the screen has opened, so the upload naming its id is
        // refused.
        songs.removeMelody(song.id);
        click(commit.findViewById(R.id.action_right));
        // The failure text is upload_faild followed by server_error in parentheses.
        String failed = commit.getString(R.string.upload_faild) + "(" + commit.getString(R.string.server_error) + ")";
        assertEquals(failed, text(dialog(commit, "update")));
        assertEquals(String.valueOf(song.id), server.last("song.uploadSong").get("melodyId"));
        // No work of alice's may refer to the removed melody.
        for (SongCmds.Sung work : songs.worksOf(server, alice.uid)) assertTrue(work.melody != song);
        assertFalse(saved(take.path).isPublish);
        assertFalse(commit.isFinishing());

        // The failed request's map is held. A different map appearing as the last uploadSong marks
        // the retry, which fails the same way.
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
