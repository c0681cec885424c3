/*
 * Tests song search on two screens. searchScreen reaches the melody search screen from the song
 * tab of the main screen. The first two tests type there and check the suggestions, the results,
 * the word the server received and the kept history, then that an empty word is refused with a
 * toast while an unknown one shows the no-result text. The third test uses the separate search
 * screen, whose pager tabs list songs, singers and choruses, and checks that a reopened screen
 * offers the searched word among its hot words, which leads back to the melody search.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.obtalin.R;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.MelodySearch;
import com.obtalin.activity.SearchActivity;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.model.SongInfo;

import backend.Backend;
import backend.SongCmds;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Searching songs by a word from the song tab: suggestions while typing, results, and the
 * word kept in the history. Another version's search finds singers by name and choruses by
 * their song, and offers the words searched most.
 */
public class SearchJobTest extends SongJobBase {

    /**
     * Each step taps the view that opens the next screen, and the returned activity is built from
     * the intent that the last tap started.
     */
    private MelodySearch searchScreen() {
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_song));
        click(main.findViewById(R.id.melody_hot_search_layout));
        return open(MelodySearch.class, started(MelodySearch.class));
    }

    @Test
    public void aWordFindsItsSongsAndIsRemembered() {
        // unique keeps the word from matching songs left by other tests, so the checks that a song
        // is absent hold.
        String word = unique("Starlight");
        // One match by song name, one by artist name, and one song that holds no part of the word.
        SongCmds.Melody byName = songs.addMelody(server, word + " waltz", unique("Artist"), 1, 3, LYRIC);
        SongCmds.Melody byArtist = songs.addMelody(server, unique("Night"), word + " band", 1, 3, LYRIC);
        SongCmds.Melody other = melody("Daylight", 1, 3);
        logIn(alice());
        MelodySearch search = searchScreen();
        type(search, R.id.search_content_et, word);
        ListView suggestions = (ListView) search.findViewById(R.id.melody_search_lv);
        // Suggestions while typing need only show the match by name; the match by artist is
        // checked in the results.
        row(suggestions, byName.name);
        assertNull(findText(suggestions, other.name));

        click(search.findViewById(R.id.search_go_btn));
        View results = search.findViewById(R.id.refresh_view);
        row(results, byName.name);
        row(results, byArtist.name);
        assertNull(findText(results, other.name));
        // The last melody._search request the server received must carry the typed word as its
        // string parameter.
        assertEquals(word, server.last("melody._search").get("string"));
        click(row(results, byArtist.name));
        // Tapping a result opens the song info screen with the tapped song, passed as the songInfo
        // parcel.
        assertEquals(byArtist.id, ((SongInfo) started(SongInfoActivity.class).getParcelableExtra("songInfo")).id);

        click(search.findViewById(R.id.search_del_all));
        // After the tap on search_del_all, the suggestions list must hold the searched word itself
        // as a row, so the word was kept.
        row(suggestions, word);
    }

    @Test
    public void anEmptyWordIsRefusedAndAnUnknownOneFindsNothing() {
        logIn(alice());
        MelodySearch search = searchScreen();
        // No word has been typed yet, so the go button must be refused with the input_empty toast.
        click(search.findViewById(R.id.search_go_btn));
        assertEquals(search.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());

        type(search, R.id.search_content_et, unique("Nosuchsong"));
        click(search.findViewById(R.id.search_go_btn));
        waitForText(search.findViewById(R.id.refresh_view), search.getString(R.string.search_no_result));
    }

    @Test
    public void theOtherSearchFindsSingersByNameAndOffersTheWordsSearchedMost() {
        String word = unique("Moonlight");
        // The word is only in the artist's name, so the singer tab must find it by name.
        SongCmds.Melody song = songs.addMelody(server, unique("Tide"), word + " band", 1, 3, LYRIC);
        SongCmds.Melody other = melody("Daylight", 1, 3);
        Backend.User starter = singer();
        // Starts a chorus by starter on this song for the chorus tab to list.
        songs.addWork(server, starter.uid, song, "audio", 0, true, 31);
        logIn(alice());
        SearchActivity search = open(SearchActivity.class);
        type(search, R.id.input, word);
        click(search.findViewById(R.id.btn_search));
        ViewPager tabs = (ViewPager) search.findViewById(R.id.viewPager);
        row(tabs, song.name);
        assertEquals(word, server.last("melody._search").get("string"));
        ((TabLayout) search.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // idle lets the pager show the selected tab before its rows are searched.
        idle();
        row(tabs, song.artist);
        assertNull(findText(tabs, other.artist));
        // the chorus tab: the chorus started on the song found, by its starter
        ((TabLayout) search.findViewById(R.id.tabLayout)).getTabAt(2).select();
        idle();
        // The chorus row reads the who_launch_chorus text filled with the starter's nick.
        row(tabs, search.getString(R.string.who_launch_chorus, starter.nick));

        // A fresh screen loads its hot words anew; the word searched above must be among them, and
        // tapping it must open the melody search.
        SearchActivity again = open(SearchActivity.class);
        View hot = again.findViewById(R.id.hot_search_flow_layout);
        waitForText(hot, word);
        click(findText(hot, word));
        started(MelodySearch.class);
    }
}
