/*
 * Tests the feedback screen reached from the settings. The first test types feedback, sends it and
 * checks the recorded upload request, its sender, the success toast and the cleared draft. The
 * second test checks that empty text is refused without a request, and that text left by going
 * back is kept and shown again the next time the screen opens.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.FeedBackActivity;
import com.obtalin.activity.SettingActivity;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.util.ExceptionLogUtil;

import backend.Backend;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Send feedback from the settings; empty feedback is not sent, and unsent text is kept as a draft. */
public class FeedbackJobTest extends JobBase {

    /**
     * Opens feedback the way a user does, from the settings entry, and then opens the activity
     * that the click started.
     */
    private FeedBackActivity openFromSettings() {
        SettingActivity settings = open(SettingActivity.class);
        click(settings.findViewById(R.id.setting_feedback));
        return open(FeedBackActivity.class, started(FeedBackActivity.class));
    }

    @Test
    public void feedbackReachesTheServerWithTheSender() {
        final Backend.User alice = alice();
        logIn(alice);
        final FeedBackActivity feedback = openFromSettings();
        // The ampersand and equals sign check that the text survives the request's encoding
        // unchanged.
        final String text = unique("The lyrics of song 12 are out of sync") + " & its chorus: volume=too loud";
        type(feedback, R.id.feedback, text);
        click(feedback.findViewById(R.id.action_right));
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedback.isFinishing();
            }
        });
        // The upload request carries the text, the FEEDBACK log type and the sender's uid.
        Map<String, String> sent = server.last("exception._uploadException");
        assertEquals(text, sent.get("logContent"));
        assertEquals(ExceptionLogUtil.FEEDBACK, sent.get("logType"));
        assertEquals(String.valueOf(alice.uid), sent.get("uid"));
        assertEquals(feedback.getString(R.string.send_feedback_succ), ShadowToast.getTextOfLatestToast());
        // After a successful send the saved draft is the empty string.
        assertEquals("", Configure.ins().getTempFeedbackSaved());
    }

    @Test
    public void emptyFeedbackIsNotSentAndUnsentTextStaysAsADraft() {
        logIn(alice());
        FeedBackActivity feedback = openFromSettings();
        type(feedback, R.id.feedback, "");
        // Snapshot of the last upload request; the identity check at the end shows no new one was
        // sent.
        Map<String, String> before = server.last("exception._uploadException");
        click(feedback.findViewById(R.id.action_right));
        assertEquals(feedback.getString(R.string.fill_feedback_first), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        String draft = unique("Half-written idea");
        type(feedback, R.id.feedback, draft);
        // Going back with unsent text asks, in a dialog tagged "update", whether to stop.
        // Confirming closes the screen without sending.
        feedback.onBackPressed();
        AlertDialog keep = dialog(feedback, "update");
        assertEquals(feedback.getString(R.string.is_stop_commit_feed), text(keep));
        click(keep.getView().findViewById(R.id.btn_confirm));
        assertTrue(feedback.isFinishing());
        assertTrue(before == server.last("exception._uploadException"));

        FeedBackActivity again = openFromSettings();
        // The next opening starts with the kept draft in the input.
        assertEquals(draft, ((TextView) again.findViewById(R.id.feedback)).getText().toString());
    }
}
