package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.activity.PhoneLoginActivity;

import backend.PhoneRegionCmds;

import org.junit.Test;

/**
 * O1 (another version's screen, which nothing in this program opens): phone login. The region
 * comes from the server's list. The SMS code request goes to an https address: the https scheme of
 * the Apache client here (httpclient 4.5 over Android's own org.apache.http) fails in the request
 * thread, and the backend stand-in serves plain HTTP only, so the code step and the login after it
 * can't run here.
 */
public class PhoneLoginJobTest extends JobBase {

    @Test
    public void theRegionIsPickedFromTheServersListAndTheNumberNeedsFourDigits() {
        String code = String.valueOf(10000 + System.nanoTime() % 90000);
        String name = unique("Islands");
        PhoneRegionCmds.INSTANCE.add(code, name);
        PhoneLoginActivity login = open(PhoneLoginActivity.class);
        TextView region = (TextView) login.findViewById(R.id.login_region);
        assertTrue(region.getText().toString(), region.getText().toString().matches(".+ \\+\\d+"));

        click(login.findViewById(R.id.region_layout));
        View list = login.getSupportFragmentManager().getFragments().get(0).getView();
        waitForText(list, name);
        clickRow(findText(list, name));
        assertEquals(name + " +" + code, region.getText().toString());
        assertEquals(code, SettingsManager.getInstance().getSelectedRegion().code);
        assertFalse(list.isShown());

        View next = login.findViewById(R.id.next_step_1);
        type(login, R.id.phone_num, "91");
        assertFalse(next.isEnabled());
        type(login, R.id.phone_num, "9123");
        assertTrue(next.isEnabled());
    }
}
