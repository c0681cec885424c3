/*
 * Robolectric tests for the KTV part of the discover tab: the room home page, a room screen, the
 * password lock, the search and the new-room form. Each test logs in and enters the home page
 * through openFromDiscover. It reaches the pager pages by the tags that FragmentPagerAdapter gives
 * them, and reads list rows by asking adapters for fresh views. Launched screens are taken from
 * the started-activity queue, and activity results are fed back through Robolectric shadows, so no
 * real picker or crop screen runs.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.MainActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.ktv.KtvHomePageActivity;
import com.obtalin.ktv.KtvRoomActivity;
import com.obtalin.ktv.KtvRoomController;
import com.obtalin.ktv.KtvRoomInfoActivity;
import com.obtalin.ktv.KtvSearchRoomActivity;
import com.obtalin.ktv.fragments.KtvPasswordDialog;
import com.obtalin.ktv.views.PasswordInputView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The KTV rooms of the discover tab. The room lists and the search of this program are
 * made by the app itself (KtvApiManager builds the pages, it asks no server); the room's live side
 * is the native engine and its room server, stood in by ShadowKaraoke, where the device's user is
 * the room's one member. So these test browse, search with the word marked, enter a room (its
 * user list, public screen and mic queue; its password lock, and the guest's gate), and set up a
 * new room's cover.
 */
public class KtvRoomJobTest extends JobBase {

    /**
     * The path is the discover radio button and then the KTV entry. The home page is opened from
     * the intent that click started.
     */
    private KtvHomePageActivity openFromDiscover() {
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_discover));
        click(main.findViewById(R.id.discover_kroom_layout));
        return open(KtvHomePageActivity.class, started(KtvHomePageActivity.class));
    }

    private static View tab(KtvHomePageActivity home, int index) {
        // FragmentPagerAdapter tags each page as "android:switcher:" plus the pager's view id plus
        // the position. A page the pager hasn't created yet gives a null fragment, and the call
        // fails.
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.id_stickynavlayout_bottom_view + ":" + index);
        return f.getView();
    }

    private static View roomTab(KtvRoomActivity room, int index) {
        return room.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + index).getView();
    }

    /**
     * The row is built fresh from the adapter rather than read from the laid-out children, so
     * positions that are off screen or not yet laid out can be read as well.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The row view is built from the adapter and the position doubles as the item id. idle then
     * runs whatever the click handler posted.
     */
    private void clickItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void browseEnterARoomChatAndQueueThenSearch() {
        logIn(alice());
        KtvHomePageActivity home = openFromDiscover();
        View hot = tab(home, 0);
        AdapterView<?> grid = (AdapterView<?>) hot.findViewById(R.id.grid_view);
        // The hot tab holds six rooms with ids 0 to 5. The create button is hidden there, unlike
        // on tab 2 in the cover test.
        assertEquals(6, grid.getCount());
        for (int i = 0; i < 6; i++) {
            assertNotNull(findText(hot, "ID:" + i));
        }
        assertEquals(View.GONE, hot.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, hot.findViewById(R.id.btn_create_room).getVisibility());

        // Position 1 enters at once, while position 0 brings up the password lock that the next
        // test uses.
        clickItem(grid, 1);
        KtvRoomActivity room = open(KtvRoomActivity.class, started(KtvRoomActivity.class));
        View screen = room.getWindow().getDecorView();
        assertNotNull(findText(screen, room.getString(R.string.ktv_room_tab_public_screen)));
        // she is the room's one user, and its owner
        waitForText(screen, String.format(room.getString(R.string.ktv_room_tab_people_count), 1));
        View users = roomTab(room, 1);
        waitForText(users, alice().nick);
        assertNotNull(findText(users, room.getString(R.string.ktv_role_owner)));

        // the public screen: an empty text is refused, two texts come back in order
        click(room.findViewById(R.id.btn_ktv_msg));
        View chat = room.findViewById(R.id.ktv_room_chat_layout);
        EditText say = (EditText) chat.findViewById(R.id.inputField);
        // Sending from the keyboard with an empty field is refused with the input_empty toast.
        // Nothing is added, so the list below has exactly the two texts.
        say.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertEquals(room.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
        for (String text : new String[] {"Hello room", "Who sings first?"}) {
            say.setText(text);
            click(chat.findViewById(R.id.live_chat_send_msg));
        }
        ListView said = (ListView) chat.findViewById(R.id.ktv_room_chat_listview);
        assertEquals(2, said.getAdapter().getCount());
        assertEquals("Hello room", rowText(said, 0, R.id.text));
        assertEquals("Who sings first?", rowText(said, 1, R.id.text));

        // the mic: her song joins the queue; this screen has no cancel button, so its controller cancels
        click(room.findViewById(R.id.want_to_sing_layout));
        assertNotNull(findText(screen, String.format(room.getString(R.string.ktv_room_tab_people_mics), 1)));
        ListView queue = (ListView) roomTab(room, 2).findViewById(R.id.simple_listview);
        assertEquals(1, queue.getAdapter().getCount());
        assertEquals(alice().nick, rowText(queue, 0, R.id.name));
        // The room screen's controller is read by reflection from its mKtvRoomController field.
        // The queued entry's maixuId, taken from the first mic info, is what it cancels.
        KtvRoomController controller = ReflectionHelpers.getField(room, "mKtvRoomController");
        controller.cancelSongRequest(room.getMaixuInfos().get(0).maixuId);
        idle();
        assertNotNull(findText(screen, String.format(room.getString(R.string.ktv_room_tab_people_mics), 0)));
        assertEquals(0, queue.getAdapter().getCount());

        // the mic is hers again, and she leaves the room before her turn starts (3 s later)
        click(room.findViewById(R.id.want_to_sing_layout));
        click(room.findViewById(R.id.ktv_room_back));
        destroy(room);
        // Moving the main looper 4 seconds ahead runs anything posted for the 3 second mark while
        // the room is already destroyed, before the test goes back to the home page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        click(home.findViewById(R.id.id_stickynavlayout_topview));
        KtvSearchRoomActivity search = open(KtvSearchRoomActivity.class, started(KtvSearchRoomActivity.class));
        EditText input = (EditText) search.findViewById(R.id.search_et);
        // Searching for "1" from the keyboard fills the results list with 20 rooms, and the row at
        // position 1 is room 1.
        input.setText("1");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        ListView results = (ListView) search.findViewById(R.id.search_results_lv);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(20, results.getCount());
        View row = results.getAdapter().getView(1, null, results);
        TextView id = (TextView) row.findViewById(R.id.roomId);
        assertEquals(search.getString(R.string.room_id_pre) + "1", id.getText().toString());
        // the searched word is marked in red where it stands
        ForegroundColorSpan[] marks = ((Spanned) id.getText()).getSpans(0, id.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        // The id text is room_id_pre followed by "1". If the prefix is p characters long, the text
        // is p + 1 long, and the one red span starts at p, over the matched digit.
        assertEquals(id.length() - 1, ((Spanned) id.getText()).getSpanStart(marks[0]));

        click(row.findViewById(R.id.btn_enter));
        started(KtvRoomActivity.class);

        // Clearing the search empties the results adapter.
        click(search.findViewById(R.id.search_del_all));
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void aLockedRoomRefusesWrongPasswordsAndLocksAfterThreeAndAGuestIsAskedToLogIn() {
        logIn(alice());
        KtvHomePageActivity home = openFromDiscover();
        clickItem((AdapterView<?>) tab(home, 0).findViewById(R.id.grid_view), 0);
        // The lock opens as a dialog fragment on the home page itself, so no room activity is
        // started.
        KtvPasswordDialog lock = (KtvPasswordDialog) home.getSupportFragmentManager().findFragmentByTag("KtvPasswordDialog");
        idle();
        View box = lock.getView();
        PasswordInputView password = (PasswordInputView) box.findViewById(R.id.PasswordInputView);
        View confirm = box.findViewById(R.id.btn_confirm);
        assertFalse(confirm.isEnabled());
        // The wrong code is the first getPasswordLength digits of 1 to 9; a length of 4 gives
        // "1234". Each attempt keeps the dialog added.
        String wrong = "123456789".substring(0, password.getPasswordLength());
        for (int i = 1; i <= 3; i++) {
            password.setText(wrong);
            click(confirm);
            assertTrue(lock.isAdded());
        }
        // After the third wrong code the bottom text shows, confirm stays disabled, and no room
        // screen has been started.
        assertEquals(View.VISIBLE, box.findViewById(R.id.bottom_text).getVisibility());
        assertFalse(confirm.isEnabled());
        assertNotStarted(KtvRoomActivity.class);
        click(box.findViewById(R.id.btn_cancel));
        assertFalse(lock.isAdded());

        AppApplication.getContext().logout();
        // A guest login is started after the logout. Its KTV entry then brings up the dialog
        // tagged "update" with need_login_to_next, and the home page never opens.
        LoginController.getInstance().startLoginByGuest();
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_discover));
        click(main.findViewById(R.id.discover_kroom_layout));
        AlertDialog ask = dialog(main, "update");
        assertEquals(main.getString(R.string.need_login_to_next), text(ask));
        assertNotStarted(KtvHomePageActivity.class);
    }

    /**
     * The cut cover itself isn't shown here: ImageView.setImageURI decodes through a file
     * descriptor, which Robolectric's image decoder can't read.
     */
    @Test
    public void aNewRoomSendsTheAlbumPhotoToTheCropAtTheCoverSize() {
        logIn(alice());
        KtvHomePageActivity home = openFromDiscover();
        View mine = tab(home, 2);
        // Only tab 2 shows the create button; the hot tab hides it.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_create_room).getVisibility());
        click(mine.findViewById(R.id.btn_create_room));
        KtvRoomInfoActivity info = open(KtvRoomInfoActivity.class, started(KtvRoomInfoActivity.class));
        assertEquals(info.getString(R.string.ktv_title_create_new_room),
                ((TextView) info.findViewById(R.id.action_title)).getText().toString());

        // The application's started-activity queue is drained, so the next reads only see intents
        // the cover choice launches.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        click(info.findViewById(R.id.ktv_room_cover_layout));
        AttenDialogFragment choice = (AttenDialogFragment) info.getSupportFragmentManager().findFragmentByTag("AttenDialogFragment");
        // Item 1 of the choice list wraps an ACTION_PICK intent in a chooser. Results must be sent
        // back against the chooser intent itself.
        clickItem((AdapterView<?>) choice.getView().findViewById(R.id.list), 1);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // a cancelled pick asks for no crop; a picked photo goes to the crop screen
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A cancelled pick starts nothing. A picked content uri starts the crop action on that
        // same uri, at 120 by 120, with a file uri as its output.
        shadowOf(info).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(info).getNextStartedActivity());
        shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
        assertEquals(120, crop.getIntExtra("outputX", 0));
        assertEquals(120, crop.getIntExtra("outputY", 0));
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("file", out.getScheme());
    }
}
