package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.LoginActivity;
import com.obtalin.activity.ResetPasswordActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.dialog.AlertDialog;

import backend.Backend;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The login screen's "forgot password" opens the password-reset web page in the app's browser;
 * the e-mail reset screen asks the server for a reset mail for the account typed.
 */
public class ForgotPasswordJobTest extends JobBase {

    @Test
    public void forgotPasswordOpensTheResetPage() {
        LoginActivity login = open(LoginActivity.class);
        click(login.findViewById(R.id.btn_forgot_password));
        WebViewActivity web = open(WebViewActivity.class, started(WebViewActivity.class));

        assertEquals(login.getString(R.string.forgot_passwrod), ((TextView) web.findViewById(R.id.action_title)).getText().toString());
        WebView page = (WebView) web.findViewById(R.id.webView);
        // logged out, the token is empty (or "null" before the first login)
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.matches("http://songapp\\.example/app/findpwd/\\?token=(null)?&ver=1"));
    }

    /** Sends the address and account typed on the reset screen and waits for the answer's dialog. */
    private AlertDialog askForResetMail(final ResetPasswordActivity reset, String email, String account) {
        type(reset, R.id.et_email, email);
        type(reset, R.id.et_account, account);
        click(reset.findViewById(R.id.btn_commit));
        waitUntil("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = (AlertDialog) reset.getSupportFragmentManager().findFragmentByTag("update");
                return d != null && d.getView() != null && d.isResumed();
            }
        });
        return (AlertDialog) reset.getSupportFragmentManager().findFragmentByTag("update");
    }

    @Test
    public void theResetScreenAsksForAMailAndAnAddressOfNoAccountIsRefused() {
        Backend.User dora = server.addUser(unique("dora"), "secret7", "Dora");
        dora.email = "dora@mail.example";
        // nothing in the program opens this screen; the manifest names it
        ResetPasswordActivity reset = open(ResetPasswordActivity.class);

        AlertDialog refused = askForResetMail(reset, "nobody@mail.example", dora.account);
        assertEquals(reset.getString(R.string.reset_password_request_error), text(refused));
        assertEquals("nobody@mail.example", server.last("user._resetPassword").get("email"));
        click(refused.getView().findViewById(R.id.btn_confirm));
        assertFalse(reset.isFinishing());

        AlertDialog sent = askForResetMail(reset, "Dora@mail.example", dora.account);
        assertEquals(reset.getString(R.string.reset_password_request_ok), text(sent));
        assertEquals("Dora@mail.example", server.last("user._resetPassword").get("email"));
        assertEquals(dora.account, server.last("user._resetPassword").get("account"));
        click(sent.getView().findViewById(R.id.btn_confirm));
        assertTrue(reset.isFinishing());
    }
}
