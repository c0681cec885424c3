/*
 * Drives the main screen's release check against the test server. Each test publishes a release
 * through the shared CommunityCmds singleton, logs in, builds MainActivity and waits for the
 * version request the screen sends. check and offer poll until a new request or a resumed update
 * dialog appears. leaveAndReturn, paired with checkedMinutesAgo, replays a return to the app after
 * the stored last-check time has been moved back. Logged requests are compared by object identity,
 * so a repeated check shows up as a different map, not as different contents.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.UpdateDownloader;
import com.obtalin.activity.MainActivity;
import com.obtalin.dialog.AlertUpdateDialog;

import backend.CommunityCmds;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The main screen asks the server for the latest release when it opens and, when one comes
 * back to it, at most once an hour; a newer build is offered with its change log and downloaded.
 */
public class UpdateCheckJobTest extends JobBase {
    private static final String APK = "http://karaoke.example/apk/app-2.apk";
    private ActivityController<MainActivity> main;

    /**
     * Runs after each test, even a failed one. The release lives on a singleton that every test
     * shares, so it is cleared first. The activity is destroyed only if a test built it.
     */
    @After
    public void noRelease() {
        CommunityCmds.INSTANCE.release(null, null, null);
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * Blocks until the server has logged a version request other than before, then returns that
     * newest request. The != is an identity test, so passing in the result of an earlier call
     * waits for a fresh request even if its parameters are equal.
     */
    private Map<String, String> check(final Map<String, String> before) {
        waitUntil("the version check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.last("plugin._versionInfo") != before;
            }
        });
        return server.last("plugin._versionInfo");
    }

    /**
     * Waits until the fragment tagged update is an AlertUpdateDialog and is resumed, so that its
     * view exists. It then looks the fragment up again to return it.
     */
    private AlertUpdateDialog offer() {
        waitUntil("the update offer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = main.get().getSupportFragmentManager().findFragmentByTag("update");
                return f instanceof AlertUpdateDialog && f.isResumed();
            }
        });
        return (AlertUpdateDialog) main.get().getSupportFragmentManager().findFragmentByTag("update");
    }

    /** Time passes since the last check (the app reads the wall clock, which the test can't move). */
    private static void checkedMinutesAgo(int minutes) {
        // Multiplying by 60000L makes the product a long before it is subtracted from the clock.
        // For example, 61 minutes puts the stored time 3,660,000 ms before now.
        Configure.ins().setLastCheckNewVersionTime(System.currentTimeMillis() - minutes * 60000L);
    }

    /** The person leaves the app (home) and comes back to it. */
    private void leaveAndReturn() {
        // A full stop and restart, not just pause and resume, so the screen runs through onRestart
        // and onStart. idle then runs the work those callbacks post.
        main.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void aNewerBuildIsOfferedAtMostHourlyAndDownloaded() {
        // The release is set before the activity is built. before is taken just ahead of building
        // the activity, so check waits for the request the opening screen sends.
        CommunityCmds.INSTANCE.release("1.0.2", "Duets are back", APK);
        logIn(alice());
        Map<String, String> before = server.last("plugin._versionInfo");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, String> first = check(before);
        AlertUpdateDialog offer = offer();
        String text = ((TextView) offer.getView().findViewById(R.id.tv_version)).getText().toString();
        // The dialog's text is the formatted change-log title for 1.0.2, then a newline, then the
        // release notes.
        assertEquals(main.get().getString(R.string.app_update_changelog, "1.0.2") + "\nDuets are back", text);

        click(offer.getView().findViewById(R.id.btn_confirm));
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Confirming enqueues exactly one download request, and its URI is the release's APK
        // address.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(0));
        assertEquals(APK, request.getUri().toString());
        // Any of the three states counts as the dialog having gone away, since which one holds
        // depends on how far the dismissal has run.
        assertTrue(offer.isRemoving() || offer.getDialog() == null || !offer.getDialog().isShowing());

        // The first return comes right after the check made on open; the second comes with the
        // last check set 59 minutes back. Neither may send a request, so the newest logged request
        // must still be the very same object.
        leaveAndReturn();
        checkedMinutesAgo(59);
        leaveAndReturn();
        assertSame(first, server.last("plugin._versionInfo"));

        // At 61 minutes the hourly limit has passed, so a new request is logged and the offer
        // appears again. Cancelling that offer ends the test.
        checkedMinutesAgo(61);
        leaveAndReturn();
        assertNotSame(first, check(first));
        click(offer().getView().findViewById(R.id.btn_cancel));
    }

    @Test
    public void aBuildNumberThatIsNotHigherIsNotOffered() {
        CommunityCmds.INSTANCE.release("2.0.1", "Same build", APK);
        logIn(alice());
        Map<String, String> before = server.last("plugin._versionInfo");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        check(before);
        // Waiting for UpdateDownloader to hold the online version shows the response was read, so
        // a missing dialog is not merely late.
        waitUntil("the release read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UpdateDownloader.inst().getOnlineApkVersion().equals("2.0.1");
            }
        });
        // Keeps calling idle for 300 ms of wall-clock time. This gives any dialog the app would
        // post a chance to be added before its absence is checked.
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) {
            idle();
        }
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("update"));
    }
}
