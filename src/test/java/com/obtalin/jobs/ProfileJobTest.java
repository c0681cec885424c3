package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.UserInfoEditActivity;
import com.obtalin.manager.UserInfoManager;

import backend.Backend;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J18: edit the own profile from the person tab; nick and signature are saved to the server. */
public class ProfileJobTest extends JobBase {

    private void edit(UserInfoEditActivity edit, int field, String text) {
        click(edit.findViewById(field));
        final View save = edit.findViewById(R.id.action_menu);
        waitUntil("the save button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return save.getVisibility() == View.VISIBLE;
            }
        });
        type(edit, R.id.et_sign_input, text);
        click(save);
    }

    @Test
    public void nickAndSignatureAreSavedAndShown() {
        final Backend.User bob = bob();
        logIn(bob);
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_mine_layout));
        UserInfoEditActivity edit = open(UserInfoEditActivity.class, started(UserInfoEditActivity.class));

        final String nick = unique("Bobby");
        edit(edit, R.id.me_edit_nick_layout, nick);
        final String sign = "Sing & smile, 100% ♪";
        edit(edit, R.id.me_edit_sign_layout, sign);
        waitUntil("the profile on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nick.equals(bob.nick) && sign.equals(bob.sign);
            }
        });
        assertEquals(nick, ((TextView) edit.findViewById(R.id.me_edit_nick_content)).getText().toString());
        assertEquals(sign, ((TextView) edit.findViewById(R.id.me_edit_sign_content)).getText().toString());
        waitForText(main.findViewById(R.id.me_name_tv), nick);
    }

    @Test
    public void anEmptyNickIsRefusedAndNothingIsSent() {
        Backend.User alice = alice();
        logIn(alice);
        String nick = alice.nick;
        Map<String, String> lastEdit = server.last("user.editInfo");
        Intent intent = new Intent(app, UserInfoEditActivity.class).putExtra("info", UserInfoManager.getInstance().getMyInfo());
        UserInfoEditActivity edit = open(UserInfoEditActivity.class, intent);
        edit(edit, R.id.me_edit_nick_layout, "");
        assertEquals(edit.getString(R.string.nick_cannot_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.et_sign_input).getVisibility());
        assertEquals(nick, ((TextView) edit.findViewById(R.id.me_edit_nick_content)).getText().toString());
        assertSame(lastEdit, server.last("user.editInfo"));
        assertEquals(nick, alice.nick);
    }
}
