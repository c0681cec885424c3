package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.obtalin.R;
import com.obtalin.activity.HotSongActivity;
import com.obtalin.activity.MainActivity;

import backend.SongCmds;

import org.junit.Test;

/** J11: the song tab lists today's songs; its shortcuts lead to hot songs, singers' songs, choruses and history. */
public class SongTabJobTest extends JobBase {
    private final SongCmds songs = SongCmds.INSTANCE;

    @Test
    public void songTabListsTodaysSongsAndTheHotList() {
        SongCmds.Melody today = songs.addMelody(server, unique("Today"), unique("Artist"), 1, 10, "[1000,2000]<0,1000,0>La");
        today.recommended = true;
        SongCmds.Melody hot = songs.addMelody(server, unique("Hot"), unique("Artist"), 1, 999999, "[1000,2000]<0,1000,0>La");
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_song));
        View tab = main.findViewById(R.id.btn_hot_song).getRootView();
        waitForText(tab, today.name);
        assertNull(findText(tab, hot.name));
        click(main.findViewById(R.id.btn_hot_song));
        HotSongActivity hotList = open(HotSongActivity.class, started(HotSongActivity.class));
        waitForText(hotList.findViewById(R.id.list), hot.name);
    }
}
