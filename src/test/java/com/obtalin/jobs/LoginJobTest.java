package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.LoginActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;

import backend.Backend;

import org.junit.Test;

/** J2: log in with account and password; a wrong password is refused. */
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
}
