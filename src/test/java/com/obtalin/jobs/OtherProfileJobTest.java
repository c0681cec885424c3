/*
 * Walks from a work page to its singer's profile against the test server and checks what the
 * profile shows and does. The setup gives the singer a signature, two audio works, two wall photos
 * and a medal, then logs alice in. The profile is reached by tapping the player avatar on the work
 * page. The card, works list, photo tab and medal tab are checked in turn. Then follow is pressed
 * and confirmed on alice's server record, and the chat button's intent is read without opening the
 * chat.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtalin.R;
import com.obtalin.activity.UserInfoActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.im.ChatActivity;

import backend.Backend;
import backend.CommunityCmds;

import java.util.concurrent.Callable;

import org.junit.Test;

/** From a work, the singer's profile: their card, works, wall photos and medals; follow them, then open a chat. */
public class OtherProfileJobTest extends JobBase {

    @Test
    public void theSingersProfileShowsTheirWorksAndPhotosAndLetsOneFollowAndChat() {
        Backend.User alice = alice();
        final Backend.User singer = singer();
        singer.sign = "Tenor from the hills";
        Backend.Work older = server.addWork(singer.uid, unique("Aria"), "audio", 4);
        Backend.Work newer = server.addWork(singer.uid, unique("Duet"), "audio", 1);
        CommunityCmds.INSTANCE.addPhoto(server, singer.uid, JPEG);
        CommunityCmds.INSTANCE.addPhoto(server, singer.uid, JPEG);
        Backend.Medal medal = server.addMedal(singer, unique("Best tenor"), JPEG, 30);
        logIn(alice);

        WorkActivity work = open(WorkActivity.class, new Intent(app, WorkActivity.class).putExtra("songId", older.id));
        // Waiting for the singer's nick makes sure the work has loaded before its avatar is
        // tapped.
        waitForText(work.findViewById(R.id.work_play_info_name), singer.nick);
        click(work.findViewById(R.id.player_avatarview));
        final UserInfoActivity profile = open(UserInfoActivity.class, started(UserInfoActivity.class));
        View root = profile.getWindow().getDecorView();

        // The signature line is the sign label with the text appended directly after it.
        waitForText(root, profile.getString(R.string.sign) + singer.sign);
        waitForText(root, profile.getString(R.string.rc_id, singer.uid));
        View works = profile.findViewById(R.id.recyclerview);
        waitForText(works, newer.name);
        waitForText(works, older.name);

        click(profile.findViewById(R.id.rb_photo));
        // many_photo is formatted with the count as the text "2", matching the two addPhoto calls
        // above.
        waitForText(root, profile.getString(R.string.many_photo, "2"));
        RecyclerView photos = (RecyclerView) profile.findViewById(R.id.rcv_photo);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(2, photos.getAdapter().getItemCount());
        click(profile.findViewById(R.id.rb_honor));
        waitForText(profile.findViewById(R.id.rcv_honor), medal.name);

        final View follow = profile.findViewById(R.id.btn_attention);
        click(follow);
        // Following is asynchronous, so the button going GONE is the sign that it finished.
        waitUntil("the follow", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return follow.getVisibility() == View.GONE;
            }
        });
        assertTrue(alice.focus.contains(singer.uid));

        click(profile.findViewById(R.id.btn_chat));
        Intent chat = started(ChatActivity.class);
        // getIntExtra defaults to 0, so a missing uid extra fails here.
        assertEquals(singer.uid, chat.getIntExtra("uid", 0));
        assertEquals(singer.nick, chat.getStringExtra("name"));
    }
}
