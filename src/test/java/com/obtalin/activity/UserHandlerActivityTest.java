/*
 * Walks a first install through Robolectric, one screen at a time: each step reads the activity
 * the last one started, checks its class, builds it and acts on its views. The path runs from the
 * launcher through the guide's last page and the chooser's guest button to the five-page main
 * screen. A second launch then shows the login was kept. next() and open() are used in pairs, so
 * every screen must come from a start the previous one made.
 */
package com.obtalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obtalin.Configure;
import com.obtalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher, the guide of a first install, the ways in, and a saved login. */
@RunWith(RobolectricTestRunner.class)
public class UserHandlerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The looper is drained first, so starts posted to the main thread are recorded too; with
     * nothing started this returns null and the open() that follows fails on getComponent().
     */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The class name is checked before building, so a wrong screen fails with both names in the
     * message; setup() runs the activity through create, start and resume.
     */
    private <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void firstInstallShowsGuideThenTheWaysInAndGuestLoginIsKept() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // On a first install the launcher finishes at once, and the screen it starts is expected
        // to be the guide.
        assertTrue(open(launch, UserHandlerActivity.class).isFinishing());

        GuideActivity guide = open(next(), GuideActivity.class);
        ViewPager pages = (ViewPager) guide.findViewById(R.id.vp_container);
        // The pager jumps to its last page without animation, so one idle lays it out; the open
        // button is then looked up in the pager's last child.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View openButton = pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.img_open);
        openButton.performClick();
        assertTrue(guide.isFinishing());
        // The same click both ends the guide and clears the first-install flag, which is why the
        // next launch does not return to the guide.
        assertFalse(Configure.ins().isFirstInstall());

        // This time the launcher stays and offers the account login besides the guest one.
        UserHandlerActivity chooser = open(next(), UserHandlerActivity.class);
        assertFalse(chooser.isFinishing());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.btn_login_account).getVisibility());
        chooser.findViewById(R.id.btn_login_guest).performClick();

        // A guest login leads to the main screen, whose pager has five pages.
        MainActivity main = open(next(), MainActivity.class);
        ViewPager tabs = (ViewPager) main.findViewById(R.id.id_viewpager);
        assertEquals(5, tabs.getAdapter().getCount());
        assertTrue(main.findViewById(R.id.radio_song).isShown());

        // opened again, the saved login goes straight to the main screen
        assertTrue(open(launch, UserHandlerActivity.class).isFinishing());
        open(next(), MainActivity.class);
    }
}
