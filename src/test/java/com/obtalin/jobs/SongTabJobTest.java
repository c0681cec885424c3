/*
 * Tests the main screen's song tab and where its shortcuts lead: the tab lists only the songs
 * recommended today, and the hot list orders songs by sing count with the highest on top. The
 * singer categories lead through an artist list to that artist's songs; the chorus screen shows
 * who started each chorus, with a friends tab limited to users the singer follows; and the
 * chosen-songs list opens a song's page and can delete a downloaded song together with its file
 * and database row. Every shortcut is tapped on the same `MainActivity` from `songTab`. The last
 * test drives `SongActivity`'s `SongChooseFragment`: its child lists are found by `tab` through
 * each list fragment's "cmd" argument, and it also shows a banner that opens a web page and a
 * hot-singers screen.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.database.DbHelper;
import com.obtalin.R;
import com.obtalin.activity.ArtistListActivity;
import com.obtalin.activity.ChooseChorusActivity;
import com.obtalin.activity.ChosenSongActivity;
import com.obtalin.activity.HotSingerActivity;
import com.obtalin.activity.HotSongActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.SingerCategory;
import com.obtalin.activity.SongActivity;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.fragments.ListDialogFragment;
import com.obtalin.fragments.SongChooseFragment;
import com.obtalin.fragments.SongChooseListFragment;
import com.obtalin.im.SearchFriendsActivity;
import com.obtalin.manager.DownloadMgr;
import com.obtalin.model.SongInfo;
import com.tmall.ultraviewpager.UltraViewPager;

import backend.Backend;
import backend.SongChooserCmds;
import backend.SongCmds;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The song tab lists today's songs; its shortcuts lead to hot songs, singers' songs, choruses
 * to join and the chosen songs. Another version's song chooser (which the KTV live room opens)
 * shows its banner, the day's songs, the most sung, the choruses most joined and the hot singers.
 */
public class SongTabJobTest extends SongJobBase {

    private MainActivity songTab() {
        // The song tab is one radio button of the main screen, so it is selected after the
        // activity opens.
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_song));
        return main;
    }

    /** Taps the row of a plain list (an ArrayAdapter's) that shows the text. */
    private void tapItem(ListView list, String text) {
        // `row` waits until the text is shown, so the position looked up is that of a laid-out
        // child.
        View row = row(list, text);
        int position = list.getPositionForView(row);
        // This goes through the list's item-click path with the row's real position and adapter
        // id, as a tap would, and then idles so the click's results run before the caller checks.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void songTabAndItsShortcutsListTheSongs() {
        // Sing counts of 999999 and 999998 differ by one, so only the ordering tells the two hot
        // rows apart; `today` is the only song recommended for day 0.
        SongCmds.Melody today = melody("Today", 1, 10), hot = melody("Hottest", 1, 999999), warm = melody("Warm", 1, 999998);
        today.recommendedOn = day(0);
        // Artist type 2 is reached below through the second singer category (index 1).
        SongCmds.Melody male = melody("Baritone", 2, 5);
        Backend.User starter = singer();
        songs.addWork(server, starter.uid, today, "audio", 0, true, 999);
        logIn(alice());
        MainActivity main = songTab();
        // The root view of a tab button covers the whole window, so the tab's list can be searched
        // without naming it.
        View tab = main.findViewById(R.id.btn_hot_song).getRootView();
        row(tab, today.name);
        // The most-sung song is not on the tab, because only today's songs are listed there.
        assertNull(findText(tab, hot.name));

        click(main.findViewById(R.id.btn_hot_song));
        HotSongActivity hotList = open(HotSongActivity.class, started(HotSongActivity.class));
        RecyclerView list = (RecyclerView) hotList.findViewById(R.id.list);
        View first = row(list, hot.name);
        // A smaller `getTop` means the row sits higher: the 999999 row must be above the 999998
        // one.
        assertTrue(first.getTop() < row(list, warm.name).getTop());
        // This downloads the hot song, which the chosen-songs check below expects to find.
        tapRowButton(first, hotList.getString(R.string.extemportize));

        click(main.findViewById(R.id.btn_singer_song));
        SingerCategory categories = open(SingerCategory.class, started(SingerCategory.class));
        // The category list is a plain `ListView`, so it is tapped through `tapItem` with the
        // second name from the category array resource.
        tapItem((ListView) categories.findViewById(R.id.singer_category_listview), categories.getResources().getStringArray(R.array.singer_category_names)[1]);
        ArtistListActivity artists = open(ArtistListActivity.class, started(ArtistListActivity.class));
        tapItem((ListView) artists.findViewById(R.id.list), male.artist);
        row(artists.findViewById(R.id.container), male.name);

        click(main.findViewById(R.id.btn_chorus_song));
        ChooseChorusActivity choruses = open(ChooseChorusActivity.class, started(ChooseChorusActivity.class));
        View recommended = ((ViewPager) choruses.findViewById(R.id.viewpager)).getChildAt(0);
        // The recommended page is child 0 of the pager, and each row names the chorus's starter in
        // the "who launch chorus" format.
        assertEquals(choruses.getString(R.string.who_launch_chorus, starter.nick), text(row(recommended, today.name), R.id.tv_singerName));

        click(main.findViewById(R.id.btn_history_song));
        ChosenSongActivity chosen = open(ChosenSongActivity.class, started(ChosenSongActivity.class));
        click(row(chosen.findViewById(R.id.list), hot.name));
        // The song page gets the song as a `songInfo` extra, and its id must be that of the tapped
        // song.
        assertEquals(hot.id, ((SongInfo) started(SongInfoActivity.class).getParcelableExtra("songInfo")).id);
    }

    @Test
    public void friendsChorusesShowWhatTheSingerFollows() {
        Backend.User alice = alice(), friend = singer(), stranger = singer();
        // Alice starts out following nobody, so the friends tab is empty even though a stranger's
        // chorus exists.
        alice.focus.clear();
        SongCmds.Melody song = melody("Canon", 1, 3);
        songs.addWork(server, stranger.uid, song, "audio", 0, true, 2);
        logIn(alice);
        MainActivity main = songTab();
        click(main.findViewById(R.id.btn_chorus_song));
        ChooseChorusActivity choruses = open(ChooseChorusActivity.class, started(ChooseChorusActivity.class));
        click(choruses.findViewById(R.id.radio_friend_chorus));
        View friends = ((ViewPager) choruses.findViewById(R.id.viewpager)).getChildAt(1);
        waitForText(friends, choruses.getString(R.string.tips_no_friends_in_chorus));
        // The empty tab's follow action opens the friend search.
        click(findText(friends, choruses.getString(R.string.action_focus)));
        started(SearchFriendsActivity.class);

        // Following is changed on the backend's user; the chorus screen is then opened again so it
        // loads afresh.
        alice.focus.add(friend.uid);
        songs.addWork(server, friend.uid, song, "audio", 0, true, 1);
        click(main.findViewById(R.id.btn_chorus_song));
        ChooseChorusActivity again = open(ChooseChorusActivity.class, started(ChooseChorusActivity.class));
        click(again.findViewById(R.id.radio_friend_chorus));
        View friendsNow = ((ViewPager) again.findViewById(R.id.viewpager)).getChildAt(1);
        assertEquals(again.getString(R.string.who_launch_chorus, friend.nick), text(row(friendsNow, song.name), R.id.tv_singerName));
        // The stranger's chorus must be missing from the friends page while it still shows on the
        // recommended page 0.
        assertNull(findText(friendsNow, again.getString(R.string.who_launch_chorus, stranger.nick)));
        assertNotNull(findText(((ViewPager) again.findViewById(R.id.viewpager)).getChildAt(0), again.getString(R.string.who_launch_chorus, stranger.nick)));
    }

    @Test
    public void aChosenSongCanBeDeletedWithItsFiles() {
        SongCmds.Melody song = melody("Forget me", 1, 3);
        logIn(alice());
        SongInfoActivity page = songPage(song);
        tapRowButton(row(page.findViewById(R.id.list), song.name), page.getString(R.string.extemportize));
        // The downloaded song's database row supplies the music name used to locate its file.
        SongInfo downloaded = DbHelper.getInstance().querySongInfo(song.id);
        File music = new File(DownloadMgr.getInstance().getChosenSongPathExist(downloaded.music));
        assertTrue(music.exists());

        ChosenSongActivity chosen = open(ChosenSongActivity.class);
        View list = chosen.findViewById(R.id.list);
        // A long press opens the list dialog tagged "ListDialogFragment"; its first item is the
        // one clicked, with position and id 0.
        row(list, song.name).performLongClick();
        idle();
        ListDialogFragment menu = (ListDialogFragment) chosen.getSupportFragmentManager().findFragmentByTag("ListDialogFragment");
        ListView items = (ListView) menu.getView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle();
        assertNull(findText(list, song.name));
        // Deleting removes the row from the list, the music file from storage and the song's
        // database row.
        assertFalse(music.exists());
        assertNull(DbHelper.getInstance().querySongInfo(song.id));
    }

    /** The chooser's list that loads this cmd. */
    private static View tab(SongChooseFragment chooser, String cmd) {
        // Each child `SongChooseListFragment` carries its request in the "cmd" argument; the first
        // match's view is returned, and no match fails the test.
        for (Fragment f : chooser.getChildFragmentManager().getFragments()) {
            if (f instanceof SongChooseListFragment && cmd.equals(f.getArguments().getString("cmd"))) return f.getView();
        }
        throw new AssertionError("no list of " + cmd);
    }

    @Test
    public void theOtherSongChooserShowsItsBannerTheDaysSongsTheMostSungTheChorusesAndTheSingers() {
        // `yesterday` is recommended for day 1, so it must be missing from the day's list while
        // its chorus still appears in the chorus ranking.
        SongCmds.Melody today = melody("Sunrise", 1, 4), yesterday = melody("Whisper", 1, 0);
        SongCmds.Melody hot = melody("Anthem", 1, 2000000), warm = melody("Ballad", 1, 1999999);
        today.recommendedOn = day(0);
        yesterday.recommendedOn = day(1);
        Backend.User starter = singer();
        songs.addWork(server, starter.uid, yesterday, "audio", 0, true, 998);
        String contest = "http://karaoke.example/" + unique("contest");
        // The returned picture is what the server is asked for, so `fetches(picture)` tells
        // whether the banner image was loaded.
        final String picture = SongChooserCmds.INSTANCE.addBanner(server, "1", unique("Summer contest"), contest, JPEG);
        logIn(alice());

        SongActivity screen = open(SongActivity.class);
        SongChooseFragment chooser = null;
        // If several `SongChooseFragment`s were attached, the last one found would be used.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SongChooseFragment) chooser = (SongChooseFragment) f;
        }
        View days = tab(chooser, "melody.recommend");
        row(days, today.name);
        assertNull(findText(days, yesterday.name));
        ViewPager tabs = (ViewPager) chooser.getView().findViewById(R.id.viewPager);
        // Moving the pager and idling lets it create the page's list fragment before `tab` looks
        // it up.
        tabs.setCurrentItem(1);
        idle();
        View mostSung = tab(chooser, "melody._singRank");
        assertTrue(row(mostSung, hot.name).getTop() < row(mostSung, warm.name).getTop());
        tabs.setCurrentItem(2);
        idle();
        // Yesterday's song is shown here with its starter's name, so the chorus list does not
        // filter by recommendation day.
        assertEquals(screen.getString(R.string.who_launch_chorus, starter.nick),
                text(row(tab(chooser, "song._chorusRank"), yesterday.name), R.id.tv_singerName));

        final UltraViewPager banner = (UltraViewPager) chooser.getView().findViewById(R.id.banner);
        waitUntil("the banner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The banner is ready once its adapter holds the one banner and its picture has
                // been fetched at least once.
                return banner.getViewPager().getAdapter().getCount() == 1 && server.fetches(picture) > 0;
            }
        });
        click(banner.getViewPager().getChildAt(0));
        // Tapping the banner opens the web view with the banner's link as `ACTION_WEBVIEW_URL`.
        assertEquals(contest, started(WebViewActivity.class).getStringExtra("ACTION_WEBVIEW_URL"));

        click(chooser.getView().findViewById(R.id.btn_songs_singer));
        HotSingerActivity singers = open(HotSingerActivity.class, started(HotSingerActivity.class));
        View male = singers.findViewById(R.id.viewPager);
        // The hot-singers pager lists the artist of the more-sung song above the other.
        assertTrue(row(male, hot.artist).getTop() < row(male, warm.artist).getTop());
    }
}
