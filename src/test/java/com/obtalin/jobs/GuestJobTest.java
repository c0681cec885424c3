/*
 * Opens a work's page as a guest and taps comment, like and follow in turn. Each tap must show the
 * log-in prompt, and none may reach the server or start a screen. Confirming the last prompt opens
 * UserHandlerActivity without logging in.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtalin.R;
import com.obtalin.activity.UserHandlerActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;

import backend.Backend;

import org.junit.Test;

/** For a guest: commenting, liking and following a work's singer ask to log in first. */
public class GuestJobTest extends JobBase {

    @Test
    public void aGuestIsAskedToLogInBeforeCommentingLikingOrFollowing() {
        Backend.User singer = singer();
        Backend.Work work = server.addWork(singer.uid, unique("Guest song"), "audio", 1);
        LoginController.getInstance().startLoginByGuest();
        WorkActivity page = open(WorkActivity.class, new Intent(app, WorkActivity.class).putExtra("songId", work.id));
        // The singer's nick appears once the work's details have loaded, so the buttons are tapped
        // on a loaded page.
        waitForText(page.findViewById(R.id.work_play_info_name), singer.nick);

        AlertDialog ask = null;
        // Before the second and third tap the previous prompt is cancelled, so at the end ask
        // holds the follow button's prompt.
        for (int id : new int[] {R.id.work_play_comment, R.id.work_play_praise, R.id.work_play_info_focus}) {
            if (ask != null) {
                click(ask.getView().findViewById(R.id.btn_cancel));
            }
            click(page.findViewById(id));
            ask = dialog(page, "update");
            assertEquals(page.getString(R.string.need_login_to_next), text(ask));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(work.comments.isEmpty());
        assertTrue(work.praise.isEmpty());

        click(ask.getView().findViewById(R.id.btn_confirm));
        started(UserHandlerActivity.class);
        assertFalse(LoginController.getInstance().isLogined());
    }
}
