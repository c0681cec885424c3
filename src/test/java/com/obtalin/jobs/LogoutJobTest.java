/*
 * Two paths end a session: the settings' logout button with its confirm dialog, and the main
 * screen's notice after the server has expired the user's sessions. Each test logs in, drives one
 * path to its confirm button, then one shared check follows: the launcher was started, the
 * controller reports no login, the saved token is empty, and reopening the launcher does not go on
 * to the main screen.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.SettingActivity;
import com.obtalin.activity.UserHandlerActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;

import org.junit.Test;

/** Log out from the settings, and a login the server has let expire: both lead back to the launcher. */
public class LogoutJobTest extends JobBase {

    /**
     * Reopening the launcher shows it no longer treats the old login as valid: any activity it
     * starts next must not be the main screen, and starting none passes as well.
     */
    private void backAtTheLauncherLoggedOut() {
        Intent launcher = started(UserHandlerActivity.class);
        assertFalse(LoginController.getInstance().isLogined());
        assertEquals("", Configure.ins().getLastToken());
        open(UserHandlerActivity.class, launcher);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            assertNotEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void logoutInTheSettingsAsksAndReturnsToTheLauncher() {
        logIn(alice());
        SettingActivity settings = open(SettingActivity.class);
        click(settings.findViewById(R.id.setting_logout_btn));
        AlertDialog confirm = dialog(settings, "confirmQuit");
        assertEquals(settings.getString(R.string.confirm_quit), text(confirm));
        click(confirm.getView().findViewById(R.id.btn_confirm));
        backAtTheLauncherLoggedOut();
    }

    @Test
    public void anExpiredLoginAsksToLogInAgainAndReturnsToTheLauncher() {
        logIn(bob());
        // The session bob got at login is expired on the server only, so the app learns of it from
        // the answer to the main screen's first request.
        server.expireSessions(bob().uid);
        MainActivity main = open(MainActivity.class);
        AlertDialog expired = dialog(main, "update");
        assertEquals(main.getString(R.string.identity_info_timeout), text(expired));
        click(expired.getView().findViewById(R.id.btn_confirm));
        backAtTheLauncherLoggedOut();
    }
}
