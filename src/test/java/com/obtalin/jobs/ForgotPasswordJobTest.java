package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.LoginActivity;
import com.obtalin.activity.WebViewActivity;

import org.junit.Test;

/** J6: the login screen's "forgot password" opens the password-reset web page in the app's browser. */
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
}
