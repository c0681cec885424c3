/*
 * Logs in by phone number against the test server's region and code commands. A region with a
 * random five-digit code and a unique name is registered and picked from the region list fragment,
 * then a number is typed and submitted. The code the server recorded for that number is first sent
 * with its first character changed, to reach the refusal. It is then sent as is, which must start
 * the main screen under the number's account. A restart() checks that the login still holds.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.activity.FocusActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.PhoneLoginActivity;
import com.obtalin.controller.LoginController;

import backend.PhoneRegionCmds;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Another version's screen (which nothing in this program opens): phone login. The region
 * comes from the server's list; the code for the number is asked for over https (the backend
 * stand-in keeps it, as the SMS would bring it), and the login with it goes to the main screen.
 */
public class PhoneLoginJobTest extends JobBase {

    @Test
    public void aNumberOfARegionFromTheServersListLogsInWithTheCodeSentToIt() {
        // For example, nanoTime 123456789 gives 123456789 % 90000 = 66789, so the code is 76789.
        String code = String.valueOf(10000 + System.nanoTime() % 90000);
        String name = unique("Islands");
        PhoneRegionCmds.INSTANCE.add(code, name);
        final PhoneLoginActivity login = open(PhoneLoginActivity.class);
        TextView region = (TextView) login.findViewById(R.id.login_region);
        // Before any pick, the label is a name, a space, + and digits; the message argument shows
        // the actual text if this fails.
        assertTrue(region.getText().toString(), region.getText().toString().matches(".+ \\+\\d+"));

        click(login.findViewById(R.id.region_layout));
        View list = login.getSupportFragmentManager().getFragments().get(0).getView();
        // Rows read "name (code)". Once one is picked, the label reads "name +code", the code is
        // stored in SettingsManager and the list hides.
        waitForText(list, name + " (" + code + ")");
        clickRow(findText(list, name + " (" + code + ")"));
        assertEquals(name + " +" + code, region.getText().toString());
        assertEquals(code, SettingsManager.getInstance().getSelectedRegion().code);
        assertFalse(list.isShown());

        View next = login.findViewById(R.id.next_step_1);
        // A two-digit number keeps the next button disabled.
        type(login, R.id.phone_num, "91");
        assertFalse(next.isEnabled());
        // For a non-negative nanoTime this is 9 followed by seven digits, an eight-digit number.
        String phone = "9" + (1000000 + System.nanoTime() % 9000000);
        type(login, R.id.phone_num, phone);
        click(next);
        waitUntil("the code step", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Step two must be shown, with the loading overlay gone, before the full number is
                // read.
                return login.findViewById(R.id.step_2).isShown() && !login.findViewById(R.id.loading_layout).isShown();
            }
        });
        assertEquals("+" + code + phone, ((TextView) login.findViewById(R.id.full_phone_num)).getText().toString());
        String sent = PhoneRegionCmds.INSTANCE.sentCode(code, phone);

        type(login, R.id.captcha, "0" + sent.substring(1));
        click(login.findViewById(R.id.btn_step_done));
        // The refusal is the server_error_201011 toast; the user stays logged out and the screen
        // stays open.
        final String wrongCode = login.getString(R.string.server_error_201011);
        waitUntil("the wrong code's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(wrongCode);
            }
        });
        assertFalse(LoginController.getInstance().isLogined());
        assertFalse(login.isFinishing());

        type(login, R.id.captcha, sent);
        click(login.findViewById(R.id.btn_step_done));
        started(MainActivity.class);
        assertTrue(login.isFinishing());
        // The token's uid must be the account the server tied to this number, and the server must
        // know that token as a session for it.
        int uid = PhoneRegionCmds.INSTANCE.account(code, phone);
        assertEquals(uid, AppData.getInstance().tokenInfo.uid);
        assertTrue(server.hasSession(AppData.getInstance().tokenInfo.token, uid));

        // logged in to the number's account, not as a guest: the Me tab's Following opens, after a restart too
        following(open(MainActivity.class));
        restart();
        following(open(MainActivity.class, started(MainActivity.class)));
    }

    private void following(MainActivity main) {
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_focus_layout));
        started(FocusActivity.class);
    }
}
