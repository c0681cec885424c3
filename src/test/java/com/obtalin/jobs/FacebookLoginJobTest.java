package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.FacebookActivity;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.UserHandlerActivity;
import com.obtalin.controller.LoginController;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The Facebook button of the launcher starts Facebook's own login. Facebook's
 * sign-in service isn't here, so the test goes as far as the app's code goes: the flow starts, and a
 * person who backs out of it is told so and stays on the launcher, logged out.
 */
public class FacebookLoginJobTest extends JobBase {

    private boolean firstInstall;

    /** Past the first-run guide, which other tests start from: the flag is put back afterwards. */
    @Before
    public void pastTheGuide() {
        firstInstall = Configure.ins().isFirstInstall();
        Configure.ins().savefirstInstallCompelete();
    }

    @After
    public void guideAsBefore() throws Exception {
        Field flag = Configure.class.getDeclaredField("_isFirstInstall");
        flag.setAccessible(true);
        flag.setBoolean(Configure.ins(), firstInstall);
    }

    @Test
    public void theButtonStartsFacebooksLoginAndBackingOutLeavesThePersonLoggedOut() {
        Map<String, String> lastLogin = server.last("user._login");
        UserHandlerActivity chooser = open(UserHandlerActivity.class);
        click(chooser.findViewById(R.id.btn_login_facebook));

        ShadowActivity.IntentForResult login = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());

        shadowOf(chooser).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Facebook 中斷", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        assertFalse(LoginController.getInstance().isLogined());
        assertSame(lastLogin, server.last("user._login"));
    }
}
