/*
 * Runs a two-user chat through the app's screens against the test server. Alice opens Bob's
 * profile, starts a chat, sends two texts and logs out through settings. Bob then logs in on the
 * same app, and his messages tab is checked for a single conversation with Alice that shows her
 * last text and an unread count of two. Opening it must show both texts in the order sent.
 * messages() and waitForMessages() read the chat list, so each check waits for what the list
 * shows, not for what the server holds.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.SettingActivity;
import com.obtalin.activity.UserHandlerActivity;
import com.obtalin.activity.UserInfoActivity;
import com.obtalin.im.ChatActivity;

import backend.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Alice writes to Bob from his profile while he is away; when Bob logs in on the device, her
 * conversation waits unread in his messages tab and holds what she wrote, in order.
 */
public class ChatJobTest extends JobBase {

    /** The texts of the chat's messages, top to bottom. */
    private static List<String> messages(RecyclerView chat) {
        // Only the rows the RecyclerView has attached are read, in child order, so a chat longer
        // than the screen would list just its visible part.
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < chat.getChildCount(); i++) {
            texts.add(((TextView) chat.getChildAt(i).findViewById(R.id.im_chat_item_msg)).getText().toString());
        }
        return texts;
    }

    /**
     * It keeps polling until the list equals the given texts exactly: a missing, extra or
     * reordered message keeps the wait going.
     */
    private void waitForMessages(final ChatActivity chat, final String... texts) {
        waitUntil("the messages " + Arrays.toString(texts), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages((RecyclerView) chat.findViewById(R.id.im_chat_listview)).equals(Arrays.asList(texts));
            }
        });
    }

    @Test
    public void messagesSentWhileTheRecipientIsAwayWaitUnreadForHisNextLogin() {
        Backend.User alice = alice();
        Backend.User bob = bob();
        String first = unique("Hello Bob");
        String second = unique("Shall we sing a duet?");
        logIn(alice);
        MainActivity main = open(MainActivity.class);

        UserInfoActivity profile = open(UserInfoActivity.class,
                new Intent(app, UserInfoActivity.class).putExtra("uid", bob.uid).putExtra("name", bob.nick));
        waitForText(profile.getWindow().getDecorView(), profile.getString(R.string.rc_id, bob.uid));
        click(profile.findViewById(R.id.btn_chat));
        ChatActivity chat = open(ChatActivity.class, started(ChatActivity.class));
        EditText input = (EditText) chat.findViewById(R.id.inputField);
        View send = chat.findViewById(R.id.live_chat_send_msg);
        // With the input empty the send button is off, yet the keyboard's send action still runs
        // and answers with the empty-input toast, which shows once the looper is idled.
        assertFalse(send.isEnabled());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertEquals(chat.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
        input.setText(first);
        click(send);
        input.setText(second);
        click(send);
        waitForMessages(chat, first, second);
        // Each send empties the input, so after the second one it holds nothing.
        assertEquals("", input.getText().toString());

        // Alice logs out through settings and confirms in the quit dialog; the launcher must be
        // started, so Bob's login begins from a logged-out app.
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_settings_layout));
        SettingActivity settings = open(SettingActivity.class, started(SettingActivity.class));
        click(settings.findViewById(R.id.setting_logout_btn));
        click(dialog(settings, "confirmQuit").getView().findViewById(R.id.btn_confirm));
        started(UserHandlerActivity.class);

        logIn(bob);
        main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_contact));
        RecyclerView conversations = (RecyclerView) main.findViewById(R.id.container1).findViewById(R.id.list);
        waitForText(conversations, alice.nick);
        View row = rowOf(findText(conversations, alice.nick));
        // Exactly one conversation: both texts share Alice's row, which shows the later one and
        // counts the two as unread.
        assertEquals(1, conversations.getChildCount());
        assertEquals(second, ((TextView) row.findViewById(R.id.im_chat_item_content)).getText().toString());
        TextView unread = (TextView) row.findViewById(R.id.im_chat_item_unread);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("2", unread.getText().toString());

        clickRow(row);
        Intent opened = started(ChatActivity.class);
        // The row opens the chat with Alice's uid in the "uid" extra; 0 would mean the extra is
        // missing.
        assertEquals(alice.uid, opened.getIntExtra("uid", 0));
        waitForMessages(open(ChatActivity.class, opened), first, second);
    }
}
