/*
 * Drives the IM screen's friends page and its group manager against the backend. A user with two
 * mutual friends, one of them placed in a new group with an avatar, sees each group with its
 * member count. The user then renames that group through the input dialog, is refused a group
 * without a name, and adds one. Group state is read back from the list on screen, from
 * FriendGroupCmds, and from the last friend.createGroup request the app sent.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.dialog.InputDialog;
import com.obtalin.im.IMActivity;
import com.obtalin.im.fragments.IMGroupManageFragment;

import backend.Backend;
import backend.FriendGroupCmds;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Another version's screens (which nothing in this program opens): the IM screen's friends
 * page shows the friends by group with their avatars, and the group manager renames a group and adds one. Chat itself goes over the
 * IM library, which is native and stood in.
 */
public class FriendGroupJobTest extends JobBase {

    @Test
    public void friendsShowByGroupAndAGroupIsRenamedAndANewOneAddedButNotWithoutAName() {
        Backend.User alice = alice(), bob = bob(), carol = singer();
        // Follows are added both ways, so bob and carol are mutual friends of alice; bob is left
        // in the default group.
        for (Backend.User friend : new Backend.User[] {bob, carol}) {
            alice.focus.add(friend.uid);
            friend.focus.add(alice.uid);
        }
        String choir = unique("Choir");
        // The value addGroup returns is passed to place as the group, so carol lands in the new
        // group and the default group keeps only bob, which gives the two "(1)" counts below.
        FriendGroupCmds.INSTANCE.place(alice.uid, carol.uid, FriendGroupCmds.INSTANCE.addGroup(alice.uid, choir));
        carol.head = server.putFile(unique("carol") + ".jpg", JPEG);
        logIn(alice);

        IMActivity im = open(IMActivity.class, IMActivity.newIntent(app, 1));
        ExpandableListView friends = (ExpandableListView) im.findViewById(R.id.list);
        waitForText(friends, choir + "(1)");
        assertNotNull(findText(friends, FriendGroupCmds.DEFAULT_GROUP + "(1)"));
        // Only position 1 is expanded, so carol's nick shows and bob's, in the group not expanded,
        // does not.
        friends.expandGroup(1);
        idle();
        assertNotNull(findText(friends, carol.nick));
        assertNull(findText(friends, bob.nick));
        waitForFetch(carol.head);

        click(im.findViewById(R.id.action_right));
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        click(menu.getContentView().findViewById(R.id.im_menu_manage_group));
        // The manager is found among the activity's fragments by its type, keeping the last match.
        Fragment manage = null;
        for (Fragment f : im.getSupportFragmentManager().getFragments()) {
            if (f instanceof IMGroupManageFragment) manage = f;
        }
        View groups = manage.getView();
        waitForText(groups, choir);
        String renamed = unique("Chamber choir");
        clickRow(findText(groups, choir));
        InputDialog rename = (InputDialog) manage.getChildFragmentManager().findFragmentByTag("new_friend_group_dialog");
        // Running the looper lets the dialog build its view, which the next line reads.
        idle();
        ((TextView) rename.getView().findViewById(R.id.input)).setText(renamed);
        click(rename.getView().findViewById(R.id.btn_confirm));
        waitForText(groups, renamed);
        assertTrue(FriendGroupCmds.INSTANCE.groupsOf(alice.uid).containsValue(renamed));
        assertNull(findText(groups, choir));

        clickRow(findText(groups, im.getString(R.string.friend_group_add)));
        InputDialog ask = (InputDialog) manage.getChildFragmentManager().findFragmentByTag("new_friend_group_dialog");
        idle();
        // Confirming with the input still empty shows a tip and leaves the dialog added.
        click(ask.getView().findViewById(R.id.btn_confirm));
        assertEquals(im.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isAdded());

        String band = unique("Band");
        ((TextView) ask.getView().findViewById(R.id.input)).setText(band);
        click(ask.getView().findViewById(R.id.btn_confirm));
        waitForText(groups, band);
        assertTrue(FriendGroupCmds.INSTANCE.groupsOf(alice.uid).containsValue(band));
        Map<String, String> sent = server.last("friend.createGroup");
        assertEquals(band, sent.get("name"));

        // Going back to the friends page should show the new group with no one and the renamed
        // group still holding carol.
        manage.getFragmentManager().popBackStack();
        idle();
        waitForText(friends, band + "(0)");
        assertNotNull(findText(friends, renamed + "(1)"));
    }
}
