package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.DailyRecomActivity;
import com.obtalin.activity.MessageFeedbackActivity;
import com.obtalin.fragments.PersonNewFragment;
import com.obtalin.manager.NotificationCenter;
import com.obtalin.util.ExceptionLogUtil;

import backend.SongCmds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * O10 (another version's screens, which nothing in this program opens): the daily recommendation
 * and the feedback about a message or song. O8: that version's Me tab.
 */
public class MiscScreensJobTest extends JobBase {

    @Test
    public void theDailyRecommendationShowsTodaysSongs() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String song = unique("Morning song"), artist = unique("Lark");
        SongCmds.INSTANCE.addMelody(server, song, artist, 1, 0, "").recommended = true;
        DailyRecomActivity daily = open(DailyRecomActivity.class);
        ViewPager days = (ViewPager) daily.findViewById(R.id.daily_content_pager);
        assertEquals(0, days.getCurrentItem());
        waitForText(days, song);
        waitForText(days, artist);
        assertEquals(today, server.last("melody._hotRecommend").get("date"));
    }

    @Test
    public void feedbackAboutASongIsSentWithItsArgumentsAndEmptyFeedbackIsNot() {
        logIn(alice());
        HashMap<String, Object> about = new HashMap<String, Object>();
        about.put("songId", 77);
        final MessageFeedbackActivity feedback = open(MessageFeedbackActivity.class,
                new Intent(app, MessageFeedbackActivity.class).putExtra("type", 1).putExtra("args", about));

        Map<String, String> before = server.last("exception._uploadException");
        type(feedback, R.id.feedback, "   ");
        click(feedback.findViewById(R.id.action_right));
        assertEquals(feedback.getString(R.string.fill_feedback_first), ShadowToast.getTextOfLatestToast());
        assertSame(before, server.last("exception._uploadException"));
        assertFalse(feedback.isFinishing());

        String text = unique("The lyrics are wrong");
        type(feedback, R.id.feedback, text);
        click(feedback.findViewById(R.id.action_right));
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedback.isFinishing();
            }
        });
        Map<String, String> sent = server.last("exception._uploadException");
        assertEquals(ExceptionLogUtil.REPORT, sent.get("logType"));
        assertEquals(text + "\nsongId=77", sent.get("logContent"));
        assertEquals(feedback.getString(R.string.send_feedback_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNewMeTabShowsTheOwnProfileAndANoticeOnItsEntrysBadge() throws Exception {
        logIn(alice());
        FragmentActivity host = open(FragmentActivity.class);
        PersonNewFragment me = PersonNewFragment.newInstance(0, false);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
        waitForText(me.getView(), alice().nick);
        TextView badge = (TextView) ((ViewGroup) me.getView().findViewById(R.id.ll_notification)).getChildAt(1);
        assertEquals(View.GONE, badge.getVisibility());

        JSONObject follow = new JSONObject().put("fromUid", bob().uid).put("fromNick", bob().nick);
        NotificationCenter.inst().onRemindNotifyMessage(NotificationCenter.REMIND_SUBTYPE_FOLLOW, follow.toString(), follow);
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }
}
