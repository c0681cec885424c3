/*
 * Runs the work page end to end against the test server. A work is made on the server, the user
 * logs in, and the page is reached from the new-songs list, the home tab, or an intent carrying
 * its songId. Each action taken on the page is checked both on the screen and in the server's
 * record of the work. These actions include typing into InputActivity, tapping entries of the more
 * menu and returning the editor's result. Playback is followed through the app's MediaStore player
 * and through the notification PlayerService posts, whose buttons are pressed on a freshly
 * inflated copy each time.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.BaseGridActivity;
import com.obtalin.activity.EditSongInfoActivity;
import com.obtalin.activity.FavoriteActivity;
import com.obtalin.activity.InputActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.adapter.CommentAdapter;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.model.MediaStore;
import com.obtalin.model.SongInfo;
import com.obtalin.service.PlayerService;

import backend.Backend;
import backend.CommunityCmds;
import backend.SongCmds;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Open a work from the home tab or a song list: it plays, in the background too (its
 * notification pauses it and skips to the next); comment on it and like it; favour a work; edit the
 * own work.
 */
public class WorkJobTest extends JobBase {

    /**
     * Opens the grid listing song._newSong, waits for the work's name and taps the cell two levels
     * above the name's text view. The page is then opened from the intent that tap started.
     */
    private WorkActivity openFromNewSongs(Backend.Work work) {
        Intent newSongs = new Intent(app, BaseGridActivity.class).putExtra("cmd", "song._newSong");
        BaseGridActivity list = open(BaseGridActivity.class, newSongs);
        View grid = list.findViewById(R.id.gv_song);
        waitForText(grid, work.name);
        click((View) findText(grid, work.name).getParent().getParent());
        return open(WorkActivity.class, started(WorkActivity.class));
    }

    @Test
    public void aCommentAndALikeReachTheServerAndShowOnTheWork() throws Exception {
        Backend.User alice = alice(), singer = singer();
        final Backend.Work work = server.addWork(singer.uid, unique("Ballad"), "audio", 7);
        // One comment by the singer, an event that holds the work and two votes for alice make the
        // page start with 1 comment and 2 votes.
        work.comments.add(new JSONObject().put("id", 0).put("uid", singer.uid).put("nickname", singer.nick).put("content", "Thanks"));
        CommunityCmds.INSTANCE.event(2016, work.id);
        CommunityCmds.INSTANCE.votesLeft(alice.uid, 2);
        logIn(alice);
        WorkActivity page = openFromNewSongs(work);
        View root = page.getWindow().getDecorView();
        waitForText(root, page.getString(R.string.total_comments, 1));

        // she answers the singer's comment, then comments on the work: that comment answers no one
        clickRow(findText(root, "Thanks"));
        // Tapping the singer's comment starts InputActivity for a reply, and once it is sent the
        // total becomes 2.
        InputActivity reply = open(InputActivity.class, started(InputActivity.class));
        type(reply, R.id.inputField, "You sing well");
        click(reply.findViewById(R.id.live_chat_send_msg));
        waitForText(root, page.getString(R.string.total_comments, 2));
        click(page.findViewById(R.id.work_play_comment));
        InputActivity input = open(InputActivity.class, started(InputActivity.class));
        String comment = unique("Lovely voice");
        type(input, R.id.inputField, comment);
        click(input.findViewById(R.id.live_chat_send_msg));
        // Sending finishes the input screen at once, before the new comment shows on the page.
        assertTrue(input.isFinishing());
        waitForText(root, comment);
        // The newest comment is item 0 and has no toNick, so the target of the earlier reply was
        // not carried over. On the server it is the third comment, after the singer's and the
        // reply.
        assertNull(((CommentAdapter) ((RecyclerView) page.findViewById(R.id.list)).getAdapter()).getItem(0).toNick);
        JSONObject stored = work.comments.get(2);
        assertEquals(comment, stored.getString("content"));
        assertEquals(alice.uid, stored.getInt("uid"));

        // A like raises the count to 1, disables the like button and adds alice's uid to the
        // server's praise list.
        click(page.findViewById(R.id.work_play_praise));
        final TextView likes = (TextView) page.findViewById(R.id.work_play_info_praise);
        waitUntil("the like count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return likes.getText().toString().equals("1");
            }
        });
        assertFalse(page.findViewById(R.id.work_play_praise_tv).isEnabled());
        assertTrue(work.praise.contains(alice.uid));

        // the work is in an event: the page shows the votes she has, and her vote goes to the work
        View votes = page.findViewById(R.id.box_vote);
        // Two votes are shown and one is spent, leaving one, and the server counts one vote for
        // the work.
        waitForText(votes, page.getString(R.string.new_year_can_vote, 2));
        click(page.findViewById(R.id.btn_vote));
        waitForText(votes, page.getString(R.string.new_year_can_vote, 1));
        assertEquals(1, CommunityCmds.INSTANCE.votes(work.id));

        // opened again (as from a notification), the work shows what the server kept
        WorkActivity again = open(WorkActivity.class, new Intent(app, WorkActivity.class).putExtra("songId", work.id));
        View root2 = again.findViewById(R.id.list);
        waitForText(root2, comment);
        // A page opened anew reads the comment and the like back from the server. It shows +1 with
        // the like button still disabled.
        waitForText(again.findViewById(R.id.work_play_praise_tv), "+1");
        assertFalse(again.findViewById(R.id.work_play_praise_tv).isEnabled());
    }

    /** The player's notification, as the status bar shows it, or null. */
    private View notification() {
        // Looks the notification up by PlayerService.PLAYING_NOTIFY_ID and inflates its content
        // RemoteViews into a throwaway FrameLayout, so its views can be read and clicked. Each
        // call inflates anew, so text read after a click comes from the notification posted at
        // that point.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(PlayerService.PLAYING_NOTIFY_ID);
        return shown == null ? null : shown.contentView.apply(app, new FrameLayout(app));
    }

    private void waitForPlaying(final Backend.Work work) {
        final MediaStore media = AppApplication.getContext().getMediaStore();
        waitUntil(work.name + " to play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks are needed: playing alone would also pass while the previous work
                // still plays, so the current entry's song name must match too.
                return media.getPlayerEngineInterface().isPlaying()
                        && work.name.equals(media.getPlayerEngineInterface().getCurPlaylistEntry().getSongSummary().songName);
            }
        });
    }

    @Test
    public void aWorkFromTheHomeTabPlaysAndItsNotificationPausesAndSkips() {
        Backend.User singer = singer();
        // The first work is sung to this melody, so its page can open the melody's song page. The
        // second is a plain work on the server.
        SongCmds.Melody song = SongCmds.INSTANCE.addMelody(server, unique("Night train"), unique("Porter"), 1, 0, "[0,20000]All aboard");
        Backend.Work first = SongCmds.INSTANCE.addWork(server, singer.uid, song, "audio", 0, false, 0).work;
        Backend.Work second = server.addWork(singer.uid, unique("Morning bus"), "audio", 8000000);
        first.listen = 9000000;
        second.seconds = 20;
        logIn(alice());
        MainActivity main = open(MainActivity.class);
        View home = main.findViewById(R.id.gv_song);
        waitForText(home, first.name);
        waitForText(home, second.name);
        click((View) findText(home, first.name).getParent().getParent());
        WorkActivity page = open(WorkActivity.class, started(WorkActivity.class));

        // it plays its file, and the page shows its comment, like and share bar
        waitForPlaying(first);
        // A fetch count above zero shows the player requested the work's media file from the
        // server.
        assertTrue(server.fetches(server.media(first)) > 0);
        assertEquals(20000, AppApplication.getContext().getMediaStore().getCurrentPlayer().getDuration());
        assertEquals(View.VISIBLE, page.findViewById(R.id.work_bottom_layout).getVisibility());
        // its share dialog names it with its length, the one its seek bar shows
        waitForText(page.findViewById(R.id.time), "00:20");
        // The share dialog's title is the work's name, a space, and the length 00:20 that the
        // page's time view shows.
        click(page.findViewById(R.id.work_play_share));
        View share = ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("shareFragment")).getView();
        assertEquals(first.name + " 00:20", ((TextView) share.findViewById(R.id.tv_title)).getText().toString());
        click(share.findViewById(R.id.btn_cancel));
        // The playing notification names the work and its singer.
        assertEquals(first.name, ((TextView) notification().findViewById(R.id.title)).getText().toString());
        assertEquals(singer.nick, ((TextView) notification().findViewById(R.id.content)).getText().toString());
        // it was sung to a song: "I want to sing" opens that song's page
        click(page.findViewById(R.id.want_to_sing_layout));
        // want_to_sing_layout starts SongInfoActivity with the melody's SongInfo as the songInfo
        // extra.
        assertEquals(song.id, ((SongInfo) started(SongInfoActivity.class).getParcelableExtra("songInfo")).id);

        // the notification's buttons: pause, then the next work of the list
        notification().findViewById(R.id.play_cb).performClick();
        idle();
        // Pause leaves the player not ready to play. Next then starts the second work, and the
        // notification's title follows it.
        assertFalse(AppApplication.getContext().getMediaStore().getCurrentPlayer().getPlayWhenReady());
        notification().findViewById(R.id.next_cb).performClick();
        idle();
        waitForPlaying(second);
        assertEquals(second.name, ((TextView) notification().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aCommentTheServerRefusesIsReportedAndNotListed() {
        Backend.Work work = server.addWork(singer().uid, unique("Deleted soon"), "audio", 2);
        logIn(alice());
        WorkActivity page = openFromNewSongs(work);
        View root = page.getWindow().getDecorView();
        // The work is deleted only after its page has loaded, so the page stays open while the
        // comment sent from it is refused.
        server.deleteWork(work.id);

        click(page.findViewById(R.id.work_play_comment));
        InputActivity input = open(InputActivity.class, started(InputActivity.class));
        final String comment = unique("Too late");
        type(input, R.id.inputField, comment);
        click(input.findViewById(R.id.live_chat_send_msg));
        waitUntil("the failure tip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest toast is compared on every poll, so only the comment_failed text ends
                // the wait.
                return app.getString(R.string.comment_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(findText(root, comment));
        // The refused comment is not added, and the total stays at 0.
        assertTrue(findText(root, page.getString(R.string.total_comments, 0)) != null);
    }

    /** Taps this entry of the work page's "more" menu. */
    private void more(WorkActivity page, String entry) {
        // Opens the more menu, a DialogFragment tagged moreFragment, and taps the row whose text
        // is entry.
        click(page.findViewById(R.id.more_action_iv));
        DialogFragment menu = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("moreFragment");
        clickRow(findText(menu.getView(), entry));
    }

    @Test
    public void aFavouriteShowsInFavouritesAndIsRemovedAgain() {
        Backend.User singer = singer();
        Backend.Work work = server.addWork(singer.uid, unique("Anthem"), "audio", 5);
        logIn(alice());
        WorkActivity page = open(WorkActivity.class, new Intent(app, WorkActivity.class).putExtra("songId", work.id));
        waitForText(page.findViewById(R.id.work_play_info_name), singer.nick);

        // The test takes entry 0 of song_action_items to add the favourite and, later, entry 0 of
        // song_action_items2 to remove it.
        more(page, page.getResources().getStringArray(R.array.song_action_items)[0]);
        waitForToast(page.getString(R.string.add_favorite_success));
        FavoriteActivity favourites = open(FavoriteActivity.class);
        waitForText(favourites.findViewById(R.id.list), work.name);

        more(page, page.getResources().getStringArray(R.array.song_action_items2)[0]);
        waitForToast(page.getString(R.string.del_favorite_success));
        // A newly opened favourites screen shows the no-favourites tip, which is searched from the
        // root view, and no longer lists the work.
        View again = open(FavoriteActivity.class).findViewById(R.id.list);
        waitForText(again.getRootView(), app.getString(R.string.tips_no_favorites));
        assertNull(findText(again, work.name));
    }

    @Test
    public void theOwnWorksNewDescriptionShowsOnTheWork() {
        Backend.User alice = alice();
        final Backend.Work work = server.addWork(alice.uid, unique("Lullaby"), "audio", 1);
        work.desc = "first take";
        logIn(alice);
        WorkActivity page = open(WorkActivity.class, new Intent(app, WorkActivity.class).putExtra("songId", work.id));
        TextView desc = (TextView) page.findViewById(R.id.work_play_info_des);
        waitForText(desc, "first take");

        more(page, page.getString(R.string.song_edit));
        // The edit entry starts the editor for a result. That intent is taken from the page's
        // shadow and used to open EditSongInfoActivity.
        ShadowActivity.IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        EditSongInfoActivity editor = open(EditSongInfoActivity.class, edit.intent);
        // The text holds & and %, and the later assertion on work.desc checks the server stored it
        // exactly.
        final String text = "Sung for my niece & her 100% smile";
        type(editor, R.id.et_desc, text);
        click(editor.findViewById(R.id.action_right));
        // Saving shows an AlertDialog tagged update with the success text, and confirming it
        // finishes the editor.
        AlertDialog done = dialog(editor, "update");
        assertEquals(editor.getString(R.string.song_edit_success), text(done));
        click(done.getView().findViewById(R.id.btn_confirm));
        assertTrue(editor.isFinishing());
        // The editor's result code and intent are handed to the page by hand, and only after that
        // does the page show the new description.
        shadowOf(page).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitForText(desc, text);
        assertEquals(text, work.desc);

        // opened again, the work shows what the server kept
        WorkActivity reopened = open(WorkActivity.class, new Intent(app, WorkActivity.class).putExtra("songId", work.id));
        // A newly opened page reads the description back from the server.
        waitForText(reopened.findViewById(R.id.work_play_info_des), text);
    }
}
