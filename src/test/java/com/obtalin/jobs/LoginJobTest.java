package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.FocusActivity;
import com.obtalin.activity.LoginActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.manager.LoginManger;
import com.obtalin.util.Util;

import backend.Backend;

import org.junit.Test;

/**
 * Log in with account and password; a wrong password is refused; the device tells its third
 * and fifth account how many accounts it holds. A saved login outlives the app's process.
 */
public class LoginJobTest extends JobBase {

    @Test
    public void accountAndPasswordOpenTheMainScreenWithTheServersSession() {
        Backend.User alice = alice();
        LoginActivity login = open(LoginActivity.class);
        View button = login.findViewById(R.id.login);
        type(login, R.id.account, alice.account);
        type(login, R.id.password, "");
        assertFalse(button.isEnabled());
        type(login, R.id.password, alice.password);
        click(button);

        mainScreenAfterLogin(login);
        assertTrue(login.isFinishing());
        assertTrue(LoginController.getInstance().isLogined());
        assertEquals(alice.uid, Configure.ins().getLastUid());
        assertTrue(server.hasSession(Configure.ins().getLastToken(), alice.uid));
        // the password is not kept in the settings
        assertEquals("", Configure.ins().getLastPassword());
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndStaysLoggedOut() {
        Backend.User alice = alice();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.account, alice.account);
        type(login, R.id.password, alice.password + "x");
        click(login.findViewById(R.id.login));

        AlertDialog error = dialog(login, "update");
        assertEquals(login.getString(R.string.login_failed, login.getString(R.string.server_error_201001)), text(error));
        assertFalse(login.isFinishing());
        assertFalse(LoginController.getInstance().isLogined());
        assertEquals(0, AppData.getInstance().tokenInfo.uid);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Logs the user in on the login screen of a device that holds other accounts: the warning shown before the main screen. */
    private String accountWarning(Backend.User user) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.account, user.account);
        type(login, R.id.password, user.password);
        click(login.findViewById(R.id.login));
        AlertDialog warning = dialog(login, "update");
        String shown = text(warning);
        click(warning.getView().findViewById(R.id.btn_confirm));
        started(MainActivity.class);
        AppApplication.getContext().logout();
        return shown;
    }

    @Test
    public void theThirdAndTheFifthAccountOfTheDeviceAreToldHowManyItHoldsAndMayHold() {
        logIn(alice());
        AppApplication.getContext().logout();
        logIn(bob());
        AppApplication.getContext().logout();
        String third = accountWarning(server.addUser(unique("carl"), "secret4", "Carl"));
        assertTrue(third, third.contains(LoginManger.WARNING_ACCOUNTS + " accounts")
                && third.contains(LoginManger.MAX_ACCOUNTS + " accounts"));

        logIn(server.addUser(unique("dina"), "secret5", "Dina"));
        AppApplication.getContext().logout();
        String fifth = accountWarning(server.addUser(unique("emil"), "secret6", "Emil"));
        assertTrue(fifth, fifth.contains(LoginManger.MAX_ACCOUNTS + " accounts"));
    }

    /**
     * A new process has the app's singletons made afresh and the settings kept. A test JVM
     * can't end its process and keep the settings, so restart makes the singletons that hold the
     * session afresh the way a new process has them (the sandbox gives each test preferences of its
     * own, so Configure stays).
     */
    @Test
    public void aSavedLoginOutlivesTheProcessWithTheOwnProfileAndAWorkingSession() {
        Backend.User alice = alice();
        Backend.User bob = bob();
        alice.focus.add(bob.uid);
        logIn(alice);
        assertTrue(restart().isFinishing());
        MainActivity main = open(MainActivity.class, started(MainActivity.class));
        click(main.findViewById(R.id.radio_person));
        waitForText(main.findViewById(R.id.me_name_tv), alice.nick);
        click(main.findViewById(R.id.me_focus_layout));
        FocusActivity focus = open(FocusActivity.class, started(FocusActivity.class));
        waitForText(focus.findViewById(R.id.list), bob.nick);
    }
}
