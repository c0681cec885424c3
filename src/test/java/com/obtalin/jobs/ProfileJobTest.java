/*
 * Tests the own profile in UserInfoEditActivity, reached from the main screen's person tab or
 * opened with the profile as its info extra. The edit helper taps a field's row, waits for the
 * save action and types into one shared input, so nick and signature go the same way. The checks
 * cover the level icon, and nick and signature reaching bob's server record and the main screen.
 * An area chosen from a dialog and an avatar picked, cropped and uploaded must survive a logout
 * and a fresh login. An empty nick must be refused with no editInfo request sent.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.UserInfoEditActivity;
import com.obtalin.manager.UserInfoManager;

import backend.Backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The person tab shows the own level; edit the own profile from there; nick, signature and area
 * are saved to the server, and a new avatar is uploaded and shown.
 */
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
        // Whichever field was tapped, its text goes into the same et_sign_input box, and only once
        // save shows.
        type(edit, R.id.et_sign_input, text);
        click(save);
    }

    @Test
    public void nickAndSignatureAreSavedAndShown() {
        final Backend.User bob = bob();
        bob.level = 7;
        logIn(bob);
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_person));
        ImageView level = (ImageView) main.findViewById(R.id.me_level_tv);
        // getCreatedFromResId gives the resource the drawable was built from, so level 7 must map
        // to singer_level7.
        assertEquals(R.drawable.singer_level7, shadowOf(level.getDrawable()).getCreatedFromResId());
        click(main.findViewById(R.id.me_mine_layout));
        UserInfoEditActivity edit = open(UserInfoEditActivity.class, started(UserInfoEditActivity.class));

        final String nick = unique("Bobby");
        edit(edit, R.id.me_edit_nick_layout, nick);
        // The &, % and non-ASCII note must reach the server unchanged.
        final String sign = "Sing & smile, 100% ♪";
        edit(edit, R.id.me_edit_sign_layout, sign);
        // Saves are asynchronous, so bob's server record is polled until both values arrive.
        waitUntil("the profile on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nick.equals(bob.nick) && sign.equals(bob.sign);
            }
        });
        assertEquals(nick, ((TextView) edit.findViewById(R.id.me_edit_nick_content)).getText().toString());
        assertEquals(sign, ((TextView) edit.findViewById(R.id.me_edit_sign_content)).getText().toString());
        // The main screen underneath must update its name label too.
        waitForText(main.findViewById(R.id.me_name_tv), nick);
    }

    /** A picture of this size, as the crop app writes it. */
    private static byte[] jpeg(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank RGB image with javax.imageio. The sizes differ, so the picked file (800)
        // and the crop (720) have different bytes.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Waits for the editor's avatar to show a picture (the uploaded one) rather than the placeholder. */
    private void avatarShown(UserInfoEditActivity edit) {
        final ImageView avatar = (ImageView) edit.findViewById(R.id.me_edit_avatar_icon);
        // The default avatar's bitmap width is the reference; a shown bitmap of any other width
        // counts as the upload.
        final int placeholder = ((BitmapDrawable) app.getResources().getDrawable(R.drawable.default_avatar)).getBitmap().getWidth();
        waitUntil("the avatar shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return avatar.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() != placeholder;
            }
        });
    }

    private UserInfoEditActivity openEditor() {
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_mine_layout));
        return open(UserInfoEditActivity.class, started(UserInfoEditActivity.class));
    }

    @Test
    public void aNewAvatarIsUploadedAndShownAndTheAreaIsKept() throws Exception {
        final Backend.User bob = bob();
        // Starting with an empty area lets the later wait tell when the server has received one.
        bob.area = "";
        logIn(bob);
        final UserInfoEditActivity edit = openEditor();

        click(edit.findViewById(R.id.me_edit_addr_layout));
        DialogFragment areas = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("AreaDialogFragment");
        // ok accepts the dialog's preselected area; the text then shown is kept to compare after
        // the re-login.
        click(areas.getView().findViewById(R.id.ok));
        final String area = ((TextView) edit.findViewById(R.id.me_edit_addr_content)).getText().toString();
        waitUntil("the area on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !bob.area.isEmpty();
            }
        });

        click(edit.findViewById(R.id.me_edit_avatar_layout));
        DialogFragment choice = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("AttenDialogFragment");
        // The album row starts a picker for a result.
        clickRow(findText(choice.getView(), edit.getString(R.string.choose_album)));
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        File picked = new File(app.getCacheDir(), "portrait.jpg");
        Files.write(picked.toPath(), jpeg(800));
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // The crop request must target the picked file.
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        byte[] cropped = jpeg(720);
        // The crop output goes to the EXTRA_OUTPUT URI. The 720px bytes are written there before
        // an empty OK result is returned.
        Files.write(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), cropped);
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitUntil("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The server file at bob.head must equal the cropped bytes, not the picked ones.
        assertArrayEquals(cropped, server.file(bob.head));
        assertEquals(bob.head, UserInfoManager.getInstance().getMyInfo().getAvatarUrl());
        avatarShown(edit);

        // logged in anew, the profile comes from the server
        AppApplication.getContext().logout();
        logIn(bob);
        // After a fresh login the profile is fetched from the server; the wait ends when its
        // avatar URL arrives.
        waitUntil("the server's avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bob.head.equals(UserInfoManager.getInstance().getMyInfo().getAvatarUrl());
            }
        });
        UserInfoEditActivity again = openEditor();
        assertEquals(area, ((TextView) again.findViewById(R.id.me_edit_addr_content)).getText().toString());
        avatarShown(again);
    }

    @Test
    public void anEmptyNickIsRefusedAndNothingIsSent() {
        Backend.User alice = alice();
        logIn(alice);
        String nick = alice.nick;
        // The last editInfo request is held now, so assertSame later proves that no new one was
        // recorded.
        Map<String, String> lastEdit = server.last("user.editInfo");
        // The editor is opened directly, with the current profile as the info extra.
        Intent intent = new Intent(app, UserInfoEditActivity.class).putExtra("info", UserInfoManager.getInstance().getMyInfo());
        UserInfoEditActivity edit = open(UserInfoEditActivity.class, intent);
        edit(edit, R.id.me_edit_nick_layout, "");
        assertEquals(edit.getString(R.string.nick_cannot_empty), ShadowToast.getTextOfLatestToast());
        // The refused edit leaves the input open, and the nick label and the server nick
        // unchanged.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.et_sign_input).getVisibility());
        assertEquals(nick, ((TextView) edit.findViewById(R.id.me_edit_nick_content)).getText().toString());
        assertSame(lastEdit, server.last("user.editInfo"));
        assertEquals(nick, alice.nick);
    }
}
