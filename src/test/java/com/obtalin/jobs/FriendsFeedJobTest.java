/*
 * Reaches the friends feed through the main screen's discover tab and checks it against the
 * backend. A followed singer's work shows with the singer's nick, while a stranger's work does
 * not. Tapping the work's row opens the work screen for that song. A user who follows nobody gets
 * a tip and a button that opens the friend search.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.obtalin.R;
import com.obtalin.activity.FeedActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.im.SearchFriendsActivity;
import com.obtalin.model.SongSummary;

import backend.Backend;

import org.junit.Test;

/** The friends feed from the discover tab shows what the people one follows published. */
public class FriendsFeedJobTest extends JobBase {

    /**
     * The feed is opened with the intent the main screen started, once that start has been seen.
     */
    private FeedActivity openFeed() {
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_discover));
        click(main.findViewById(R.id.discover_feed_layout));
        return open(FeedActivity.class, started(FeedActivity.class));
    }

    @Test
    public void theFeedShowsAFollowedSingersNewWorkAndOpensIt() {
        Backend.User alice = alice();
        Backend.User singer = singer();
        Backend.User stranger = singer();
        alice.focus.add(singer.uid);
        Backend.Work work = server.addWork(singer.uid, unique("Serenade"), "audio", 2);
        Backend.Work unseen = server.addWork(stranger.uid, unique("Unseen"), "audio", 2);
        logIn(alice);

        FeedActivity feed = openFeed();
        View list = feed.findViewById(R.id.list);
        waitForText(list, work.name);
        waitForText(list, singer.nick);
        assertEquals(null, findText(list, unseen.name));

        // Climbs from the title's TextView through its parents to the view with id
        // feed_item_song_layout, and that view is the one clicked.
        View row = (View) findText(list, work.name).getParent();
        while (row.getId() != R.id.feed_item_song_layout) {
            row = (View) row.getParent();
        }
        click(row);
        Intent play = started(WorkActivity.class);
        SongSummary shown = play.getParcelableExtra("info");
        assertEquals(work.id, shown.songID);
    }

    @Test
    public void someoneWhoFollowsNobodyIsOfferedToFindPeople() {
        Backend.User bob = bob();
        // bob's account is shared between tests, and other tests add to his follows, so they are
        // cleared here.
        bob.focus.clear();
        logIn(bob);
        FeedActivity feed = openFeed();
        View root = feed.getWindow().getDecorView();
        waitForText(root, feed.getString(R.string.tips_no_feed));
        click(findText(root, feed.getString(R.string.action_focus)));
        started(SearchFriendsActivity.class);
    }
}
