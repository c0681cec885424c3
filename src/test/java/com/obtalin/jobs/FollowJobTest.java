/*
 * Tests following. The first test follows a work's singer from the work page, then checks the
 * follower's focus list and, logged in as the singer, the fans list. The second test checks that
 * the recommended users screen, opened from the home screen when the recommendation flag is set,
 * lists the unfollowed users and follows them all with one button. The third test checks that the
 * contact tab lists only mutual follows, and that unfollowing from the fans list removes that
 * friend. Each test seeds follows directly in the users' focus sets before logging in.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.FansActivity;
import com.obtalin.activity.FocusActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.RecomFocusActivity;
import com.obtalin.activity.WorkActivity;

import backend.Backend;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Follow the singer of a work; the follow shows in the own focus list and in the singer's fans
 * list. The recommended users that the home tab opens are followed all at once; the contact tab lists
 * the friends (mutual follows).
 */
public class FollowJobTest extends JobBase {

    @Test
    public void followingTheSingerFillsBothLists() {
        Backend.User alice = alice();
        Backend.User bob = bob();
        // Bob is removed from Alice's follows so the button starts with the follow label.
        alice.focus.remove(bob.uid);
        Backend.Work work = server.addWork(bob.uid, unique("Duet"), "audio", 3);

        logIn(alice);
        WorkActivity page = open(WorkActivity.class, new Intent(app, WorkActivity.class).putExtra("songId", work.id));
        waitForText(page.findViewById(R.id.work_play_info_name), bob.nick);
        TextView follow = (TextView) page.findViewById(R.id.work_play_info_focus);
        assertEquals(page.getString(R.string.attention), follow.getText().toString());
        click(follow);
        // Once the follow succeeds, the button's label changes to private chat.
        waitForText(follow, page.getString(R.string.private_chat));
        assertTrue(alice.focus.contains(bob.uid));

        // The focus list is reached through the main screen's person tab.
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_focus_layout));
        FocusActivity focus = open(FocusActivity.class, started(FocusActivity.class));
        waitForText(focus.findViewById(R.id.list), bob.nick);

        // Logs Alice out before Bob logs in to see his fans.
        AppApplication.getContext().logout();
        logIn(bob);
        FansActivity fans = open(FansActivity.class);
        waitForText(fans.findViewById(R.id.list), alice.nick);
    }

    @Test
    public void theRecommendedUsersAreListedAndFollowedAllAtOnce() {
        final Backend.User alice = alice();
        final Backend.User star = singer(), newcomer = singer(), bob = bob();
        // she follows everybody else already, so these two are the ones to recommend
        for (Backend.User u : server.users()) {
            if (u != alice && u != star && u != newcomer) alice.focus.add(u.uid);
        }
        // Bob's follow gives the star one follower more than the newcomer, which puts the star
        // first.
        bob.focus.add(star.uid);
        // With this flag set, opening the main screen starts the recommended users screen.
        Configure.ins().setFriendRecomm(true);
        logIn(alice);

        open(MainActivity.class);
        RecomFocusActivity recommended = open(RecomFocusActivity.class, started(RecomFocusActivity.class));
        RecyclerView list = (RecyclerView) recommended.findViewById(R.id.recv_list);
        waitForText(list, newcomer.nick);
        assertEquals(2, list.getAdapter().getItemCount());
        // the most followed first
        assertEquals(star.nick, ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Showing the screen clears the flag, so the recommendation appears only once.
        assertFalse(Configure.ins().isFriendRecomm());

        click(recommended.findViewById(R.id.btn_focus_all));
        // The screen closes at once while the follows go on, so the test waits for both to reach
        // the backend.
        assertTrue(recommended.isFinishing());
        waitUntil("both followed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alice.focus.contains(star.uid) && alice.focus.contains(newcomer.uid);
            }
        });
    }

    @Test
    public void theContactTabListsTheFriends() {
        // Only the friend follows and is followed by Alice. The fan only follows her and the idol
        // is only followed by her, so neither counts as a friend.
        final Backend.User alice = alice(), friend = singer(), fan = singer(), idol = singer();
        alice.focus.add(friend.uid);
        friend.focus.add(alice.uid);
        fan.focus.add(alice.uid);
        alice.focus.add(idol.uid);
        logIn(alice);

        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_contact));
        click(main.findViewById(R.id.im_tab_attention));
        View friends = main.findViewById(R.id.container2);
        waitForText(friends, friend.nick);
        assertNull(findText(friends, fan.nick));
        assertNull(findText(friends, idol.nick));

        // unfollowed from the fans list's dialog: the follow ends, and the friends list drops him
        FansActivity fans = open(FansActivity.class);
        waitForText(fans.findViewById(R.id.list), friend.nick);
        click(rowOf(findText(fans.findViewById(R.id.list), friend.nick)).findViewById(R.id.im_contact_item_attention));
        // Tapping the follow icon shows a choice dialog tagged "AttenDialogFragment", whose
        // cancel-follow entry ends the follow.
        DialogFragment choice = (DialogFragment) fans.getSupportFragmentManager().findFragmentByTag("AttenDialogFragment");
        clickRow(findText(choice.getView(), fans.getString(R.string.cancel_attention)));
        waitUntil("the follow to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !alice.focus.contains(friend.uid);
            }
        });
        // The friends list on the main screen, opened earlier, no longer shows him once the follow
        // has ended.
        assertNull(findText(friends, friend.nick));
    }
}
