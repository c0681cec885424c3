/*
 * Opens screens directly, each with the extras it reads, against the test server: the daily
 * recommendation pager, feedback about a song, a Me tab fragment, sharing a work to the feed and
 * limiting who may hear it, and the sticker dialog. Server data is set up first through the
 * command objects, then the screen is opened and the test waits for the text or state the server's
 * answer should bring, since loading does not finish at once. Calls the app made are read back
 * with server.last, which gives the arguments of the latest call of a method.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.DailyRecomActivity;
import com.obtalin.activity.FeedActivity;
import com.obtalin.activity.MessageFeedbackActivity;
import com.obtalin.activity.ShareActivity;
import com.obtalin.activity.SongLimitActivity;
import com.obtalin.fragments.PersonNewFragment;
import com.obtalin.fragments.StickerSetDialog;
import com.obtalin.manager.NotificationCenter;
import com.obtalin.model.SongSummary;
import com.obtalin.util.ExceptionLogUtil;

import backend.Backend;
import backend.ListenCmds;
import backend.SongCmds;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Another version's screens (which nothing in this program opens): the daily recommendation
 * of each day, the feedback about a message or song, who may listen to a work, sharing a work to
 * the friends feed, and the stickers for recording; also that version's Me tab.
 */
public class MiscScreensJobTest extends JobBase {

    /** The page of the pager that shows the text. */
    private static View pageWith(ViewPager pages, String text) {
        // Only the child views the pager holds at that moment are searched, so a page must already
        // be created to be found.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (findText(pages.getChildAt(i), text) != null) return pages.getChildAt(i);
        }
        throw new AssertionError("no page shows " + text);
    }

    @Test
    public void theDailyRecommendationShowsEachDaysSongs() {
        String song = unique("Morning song"), artist = unique("Lark"), older = unique("Evening song");
        // The song recommended on day(0) is expected on item 0, where the pager starts, and the
        // one on day(1) on item 1.
        SongCmds.INSTANCE.addMelody(server, song, artist, 1, 0, "").recommendedOn = day(0);
        SongCmds.INSTANCE.addMelody(server, older, unique("Owl"), 1, 0, "").recommendedOn = day(1);
        DailyRecomActivity daily = open(DailyRecomActivity.class);
        ViewPager days = (ViewPager) daily.findViewById(R.id.daily_content_pager);
        assertEquals(0, days.getCurrentItem());
        waitForText(days, song);
        waitForText(days, artist);
        days.setCurrentItem(1);
        waitForText(days, older);
        // Each page must show its own day's song and not the other's.
        assertNull(findText(pageWith(days, song), older));
        assertNull(findText(pageWith(days, older), song));
    }

    @Test
    public void feedbackAboutASongIsSentWithItsArgumentsAndEmptyFeedbackIsNot() {
        logIn(alice());
        HashMap<String, Object> about = new HashMap<String, Object>();
        // The args map travels with the feedback and comes back below as songId=77 on a new line
        // after the typed text.
        about.put("songId", 77);
        final MessageFeedbackActivity feedback = open(MessageFeedbackActivity.class,
                new Intent(app, MessageFeedbackActivity.class).putExtra("type", 1).putExtra("args", about));

        // Kept so the blank attempt can be checked: assertSame holds only if no newer upload
        // replaced this recorded one.
        Map<String, String> before = server.last("exception._uploadException");
        // Three spaces count as empty feedback, so sending is refused with a toast and the screen
        // stays open.
        type(feedback, R.id.feedback, "   ");
        click(feedback.findViewById(R.id.action_right));
        assertEquals(feedback.getString(R.string.fill_feedback_first), ShadowToast.getTextOfLatestToast());
        assertSame(before, server.last("exception._uploadException"));
        assertFalse(feedback.isFinishing());

        String text = unique("The lyrics are wrong");
        type(feedback, R.id.feedback, text);
        click(feedback.findViewById(R.id.action_right));
        // The screen finishing marks that the upload's answer has come back; only then are the
        // sent arguments read.
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedback.isFinishing();
            }
        });
        Map<String, String> sent = server.last("exception._uploadException");
        // Feedback is sent as an exception-log upload whose type is REPORT.
        assertEquals(ExceptionLogUtil.REPORT, sent.get("logType"));
        assertEquals(text + "\nsongId=77", sent.get("logContent"));
        assertEquals(feedback.getString(R.string.send_feedback_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNewMeTabShowsTheOwnProfileAndANoticeOnItsEntrysBadge() throws Exception {
        logIn(alice());
        FragmentActivity host = open(FragmentActivity.class);
        PersonNewFragment me = PersonNewFragment.newInstance(0, false);
        // commitNow adds the fragment at once, so its view exists for the lines that follow.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
        waitForText(me.getView(), alice().nick);
        // The badge is the second child of the notification entry and stays hidden while no notice
        // has arrived.
        TextView badge = (TextView) ((ViewGroup) me.getView().findViewById(R.id.ll_notification)).getChildAt(1);
        assertEquals(View.GONE, badge.getVisibility());

        JSONObject follow = new JSONObject().put("fromUid", bob().uid).put("fromNick", bob().nick);
        // A follow reminder from bob is fed to the notification center as it would arrive; idle
        // lets the posted update reach the badge, which then counts 1.
        NotificationCenter.inst().onRemindNotifyMessage(NotificationCenter.REMIND_SUBTYPE_FOLLOW, follow.toString(), follow);
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aWorkSharedWithWordsShowsInTheFollowersFeedUntilItsSingerMakesItPrivate() {
        Backend.User alice = alice(), bob = bob(), singer = singer();
        // bob follows alice, so her share reaches his feed.
        bob.focus.add(alice.uid);
        Backend.Work work = server.addWork(singer.uid, unique("Lullaby"), "audio", 0);
        logIn(alice);
        SongSummary song = new SongSummary();
        song.songID = work.id;
        song.songName = work.name;
        song.singerNick = singer.nick;
        ShareActivity share = open(ShareActivity.class, new Intent(app, ShareActivity.class).putExtra("info", song));
        // The ampersand and percent sign check that the words come back unchanged in the feed.
        String words = unique("Rock & roll, 100% worth it");
        type(share, R.id.share_et_desc, words);
        click(share.findViewById(R.id.action_right));
        waitForToast(share.getString(R.string.share_success));

        // Each user's view needs its own login, so the test logs out between them.
        AppApplication.getContext().logout();
        logIn(bob);
        View feed = open(FeedActivity.class).findViewById(R.id.list);
        waitForText(feed, words);
        assertNotNull(findText(feed, alice.nick));
        assertNotNull(findText(feed, work.name));

        // once its singer makes the work private, the share no longer shows it
        AppApplication.getContext().logout();
        logIn(singer);
        // The limit screen takes the work id as an int extra.
        SongLimitActivity limit = open(SongLimitActivity.class, new Intent(app, SongLimitActivity.class).putExtra("songId", (int) work.id));
        click(limit.findViewById(R.id.private_layout));
        waitForToast(limit.getString(R.string.change_authority_success));
        // The server now records the setting 1 for this work.
        assertEquals(1, ListenCmds.INSTANCE.shown(work.id));
        AppApplication.getContext().logout();
        logIn(bob);
        feed = open(FeedActivity.class).findViewById(R.id.list);
        // The share's words still show, so waiting on them proves the feed has loaded before the
        // work's name is checked to be gone.
        waitForText(feed, words);
        assertNull(findText(feed, work.name));
    }

    @Test
    public void theStickersForRecordingComeFromTheServer() {
        ListenCmds.INSTANCE.addSticker(server, unique("Hearts"), new byte[] {1, 2}, new byte[] {3, 4});
        ListenCmds.INSTANCE.addSticker(server, unique("Stars"), new byte[] {5, 6}, new byte[] {7, 8});
        FragmentActivity host = open(FragmentActivity.class);
        StickerSetDialog stickers = new StickerSetDialog();
        // The dialog is given an empty arguments bundle rather than none before it is shown.
        stickers.setArguments(new Bundle());
        stickers.show(host.getSupportFragmentManager(), null);
        idle();
        final ViewPager pages = (ViewPager) stickers.getView().findViewById(R.id.viewPager);
        // The wait ends once the pager holds a single page whose list has three items.
        waitUntil("the server's stickers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages.getChildCount() == 1 && ((RecyclerView) pages.getChildAt(0)).getAdapter().getItemCount() == 3;
            }
        });
    }
}
