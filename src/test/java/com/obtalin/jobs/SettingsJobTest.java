/*
 * Tests the settings screens reached from the person tab. openSettings turns every notice switch
 * on at the server, logs the user in and waits until the app has read those switches before it
 * walks to the settings screen; from then opens any item's screen from there. The notice test
 * flips the comment switch, checks the server's copy and the screen on reopening, and checks that
 * each privacy choice survives closing its screen. The refused case expires the session first, so
 * the save fails and the switch goes back. The cache test plants a 3 MB file, watches the size
 * shown, clears it through the confirm dialog, then checks the about screen's version and
 * agreement item.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtalin.AppCacheDir;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.AboutActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.MessageSetting;
import com.obtalin.activity.SecretActivity;
import com.obtalin.activity.SettingActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.dialog.AlertDialog;

import backend.Backend;
import backend.CommunityCmds;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings from the person tab: a push-notice switch is saved on the server and a privacy
 * choice on the device, both shown again next time; the cache is cleared; "about" shows the version.
 */
public class SettingsJobTest extends JobBase {

    private SettingActivity openSettings(Backend.User user) {
        // Every entry of the user's notice array on the server is set to 1, so each switch starts
        // on; the tests read entry 3 as the comment switch and entry 4 as the like switch.
        Arrays.fill(CommunityCmds.INSTANCE.notices(user.uid), 1);
        logIn(user);
        MainActivity main = open(MainActivity.class);
        // Without this wait the settings could open before the app holds the server's switches,
        // and the checkbox states read below would not be known.
        waitUntil("the notice switches from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Configure.ins().isCommentRemind();
            }
        });
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_settings_layout));
        return open(SettingActivity.class, started(SettingActivity.class));
    }

    /**
     * Taps the item on the settings screen and opens the activity that the tap started; the
     * settings screen stays open for the next call.
     */
    private <T extends Activity> T from(SettingActivity settings, int item, Class<T> screen) {
        click(settings.findViewById(item));
        return open(screen, started(screen));
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    /**
     * The tests take the comment checkbox becoming visible again as the end of the save, so they
     * poll for its visibility before reading its checked state.
     */
    private void waitForSwitch(final MessageSetting notices) {
        waitUntil("the switch saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notices.findViewById(R.id.setting_comment_cb).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void aNoticeSwitchAndThePrivacyChoiceAreKept() {
        Backend.User alice = alice();
        SettingActivity settings = openSettings(alice);

        MessageSetting notices = from(settings, R.id.setting_notification, MessageSetting.class);
        assertTrue(checked(notices, R.id.setting_comment_cb));
        click(notices.findViewById(R.id.setting_comment_setting));
        waitForSwitch(notices);
        assertFalse(checked(notices, R.id.setting_comment_cb));
        // Only entry 3 changed on the server: the comment switch is off and the like switch is
        // still on.
        assertEquals(0, CommunityCmds.INSTANCE.notices(alice.uid)[3]);
        assertEquals(1, CommunityCmds.INSTANCE.notices(alice.uid)[4]);

        SecretActivity privacy = from(settings, R.id.setting_secret, SecretActivity.class);
        // Each choice is made, its screen closed, and a fresh screen opened to read what was kept.
        click(privacy.findViewById(R.id.focused_person_layout));
        privacy.finish();
        privacy = from(settings, R.id.setting_secret, SecretActivity.class);
        assertTrue(checked(privacy, R.id.focused_person_cb));
        assertFalse(checked(privacy, R.id.all_person_cb));
        click(privacy.findViewById(R.id.all_person_layout));
        privacy.finish();
        privacy = from(settings, R.id.setting_secret, SecretActivity.class);
        assertTrue(checked(privacy, R.id.all_person_cb));
        assertFalse(checked(privacy, R.id.focused_person_cb));

        // Reopened after the privacy steps, the notice screen still shows the comment switch off
        // and the like switch on.
        notices = from(settings, R.id.setting_notification, MessageSetting.class);
        assertFalse(checked(notices, R.id.setting_comment_cb));
        assertTrue(checked(notices, R.id.setting_like_cb));
    }

    @Test
    public void aSwitchTheServerRefusesGoesBack() {
        Backend.User bob = bob();
        SettingActivity settings = openSettings(bob);
        MessageSetting notices = from(settings, R.id.setting_notification, MessageSetting.class);
        // With the session expired, the server refuses the save that the next tap sends.
        server.expireSessions(bob.uid);
        click(notices.findViewById(R.id.setting_comment_setting));
        waitForSwitch(notices);
        // The switch goes back to on, the failure toast shows, and neither the app's setting nor
        // the server's entry 3 has changed.
        assertTrue(checked(notices, R.id.setting_comment_cb));
        assertEquals(notices.getString(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(Configure.ins().isCommentRemind());
        assertEquals(1, CommunityCmds.INSTANCE.notices(bob.uid)[3]);
    }

    @Test
    public void theCacheIsClearedAndAboutShowsTheVersion() throws Exception {
        final File cached = new File(AppCacheDir.getAvatarCacheDir(), "cached.png");
        RandomAccessFile file = new RandomAccessFile(cached, "rw");
        // setLength gives the file 3 × 1024 × 1024 = 3145728 bytes without writing them.
        file.setLength(3 * 1024 * 1024);
        file.close();
        SettingActivity settings = openSettings(alice());
        final TextView size = (TextView) settings.findViewById(R.id.tv_cache_size);
        waitUntil("the cache size", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Accepts 3MB to 9MB or any size of two or more digits, so the size shown must be
                // at least the planted 3MB; other cached files may raise it.
                return size.getText().toString().matches("[3-9]MB|\\d\\d+MB");
            }
        });

        click(settings.findViewById(R.id.setting_clear_cache));
        // The confirm dialog must ask the sure_clear_cache question before anything is deleted.
        AlertDialog ask = dialog(settings, "update");
        assertEquals(settings.getString(R.string.sure_clear_cache), text(ask));
        click(ask.getView().findViewById(R.id.btn_confirm));
        waitUntil("the cache cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The size label is hidden once clearing is done, which is the signal to check the
                // toast and the file.
                return size.getVisibility() == View.GONE;
            }
        });
        assertEquals(settings.getString(R.string.cache_clean_over), ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());

        AboutActivity about = from(settings, R.id.setting_about_us, AboutActivity.class);
        // The version text is the version string resource filled with 1.0.
        assertEquals(about.getString(R.string.version, "1.0"), ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        click(about.findViewById(R.id.about_agreement));
        // The agreement item opens the web view with its page passed as ACTION_WEBVIEW_URL.
        assertEquals("http://songapp.example/privacy.html", started(WebViewActivity.class).getStringExtra("ACTION_WEBVIEW_URL"));
    }
}
