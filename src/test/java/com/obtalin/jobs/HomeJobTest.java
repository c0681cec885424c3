/*
 * Fills the backend with a banner and three works, then checks the main screen. The home grid
 * shows the two audio works with the largest play counts, the banner's title and picture, and the
 * singer's nick. The MV shortcut opens the grid screen with the song._mv command, which lists the
 * video but not the top audio work.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.obtalin.R;
import com.obtalin.activity.BaseGridActivity;
import com.obtalin.activity.MainActivity;

import backend.Backend;

import org.junit.Test;

/** The home tab shows the server's banner with its picture and its most played works; a shortcut opens the MV list. */
public class HomeJobTest extends JobBase {

    @Test
    public void bannerAndSongListsShowWhatTheServerHas() {
        String banner = unique("Summer contest");
        String picture = server.addBanner(banner, "http://karaoke.example/app/events/summer", JPEG);
        Backend.User singer = singer();
        Backend.Work top = server.addWork(singer.uid, unique("Most played"), "audio", 3000000);
        Backend.Work second = server.addWork(singer.uid, unique("Often played"), "audio", 2000000);
        Backend.Work video = server.addWork(singer.uid, unique("New video"), "video", 1);

        MainActivity main = open(MainActivity.class);
        View home = main.findViewById(R.id.gv_song);
        waitForText(home, top.name);
        waitForText(home, second.name);
        waitForText(home, banner);
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_banner).getVisibility());
        // The banner's picture counts as loaded only once the backend records a fetch of its URL.
        waitForFetch(picture);
        assertNotNull(findText(home, singer.nick));

        click(main.findViewById(R.id.tv_mv));
        Intent mvList = started(BaseGridActivity.class);
        assertEquals("song._mv", mvList.getStringExtra("cmd"));
        BaseGridActivity mv = open(BaseGridActivity.class, mvList);
        waitForText(mv.findViewById(R.id.gv_song), video.name);
        assertNull(findText(mv.findViewById(R.id.gv_song), top.name));
    }
}
