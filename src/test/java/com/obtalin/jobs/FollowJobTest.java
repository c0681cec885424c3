package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.FansActivity;
import com.obtalin.activity.FocusActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.WorkActivity;

import backend.Backend;

import org.junit.Test;

/** J21: follow the singer of a work; the follow shows in the own focus list and in the singer's fans list. */
public class FollowJobTest extends JobBase {

    @Test
    public void followingTheSingerFillsBothLists() {
        Backend.User alice = alice();
        Backend.User bob = bob();
        alice.focus.remove(bob.uid);
        Backend.Work work = server.addWork(bob.uid, unique("Duet"), "audio", 3);

        logIn(alice);
        WorkActivity page = open(WorkActivity.class, new Intent(app, WorkActivity.class).putExtra("songId", work.id));
        waitForText(page.findViewById(R.id.work_play_info_name), bob.nick);
        TextView follow = (TextView) page.findViewById(R.id.work_play_info_focus);
        assertEquals(page.getString(R.string.attention), follow.getText().toString());
        click(follow);
        waitForText(follow, page.getString(R.string.private_chat));
        assertTrue(alice.focus.contains(bob.uid));

        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_focus_layout));
        FocusActivity focus = open(FocusActivity.class, started(FocusActivity.class));
        waitForText(focus.findViewById(R.id.list), bob.nick);

        AppApplication.getContext().logout();
        logIn(bob);
        FansActivity fans = open(FansActivity.class);
        waitForText(fans.findViewById(R.id.list), alice.nick);
    }
}
