/*
 * Drives registration end to end from the login screen, and the test names say the two cases. fill
 * opens the login activity, taps its register button, opens the register activity that tap
 * started, types the three fields and submits. The first test registers a fresh account name and
 * then checks the screens that follow and the user the server holds under the logged-in uid. The
 * second reuses alice's name and checks that the form stays open with an error toast, that nobody
 * is logged in and that alice's stored password is untouched.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.activity.LoginActivity;
import com.obtalin.activity.RegisterActivity;
import com.obtalin.controller.LoginController;

import backend.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Register an account from the login screen; an account name that is taken is refused. */
public class RegisterJobTest extends JobBase {

    /**
     * Set by each call to fill and read afterwards, so a test can follow the login screen once
     * registration has logged the user in.
     */
    private LoginActivity login;

    private RegisterActivity fill(String email, String account, String password) {
        login = open(LoginActivity.class);
        click(login.findViewById(R.id.btn_register));
        RegisterActivity register = open(RegisterActivity.class, started(RegisterActivity.class));
        type(register, R.id.et_email, email);
        type(register, R.id.et_account, account);
        type(register, R.id.et_password, password);
        click(register.findViewById(R.id.btn_register));
        return register;
    }

    @Test
    public void aNewAccountIsCreatedAndLoggedIn() {
        String account = unique("carol");
        final RegisterActivity register = fill("carol@mail.example", account, "pass123");
        mainScreenAfterLogin(login);
        assertTrue(register.isFinishing());

        // The uid comes from the token the app now holds, so this also checks that the login used
        // the new account.
        Backend.User carol = server.user(AppData.getInstance().tokenInfo.uid);
        assertNotNull(carol);
        assertEquals(account, carol.account);
        assertEquals("pass123", carol.password);
        assertEquals("carol@mail.example", carol.email);
        assertTrue(LoginController.getInstance().isLogined());
    }

    @Test
    public void aTakenAccountNameShowsTheErrorAndLogsNobodyIn() {
        // alice's account name is already taken, so the server must refuse it.
        final RegisterActivity register = fill("x@mail.example", alice().account, "other1");
        waitForText(register.getWindow().getDecorView(), register.getString(R.string.register_account));
        waitUntil("the error tip", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.getString(R.string.server_error_201002).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(register.isFinishing());
        assertFalse(LoginController.getInstance().isLogined());
        // The refused registration must not have overwritten the existing account's password.
        assertEquals("secret1", alice().password);
    }
}
