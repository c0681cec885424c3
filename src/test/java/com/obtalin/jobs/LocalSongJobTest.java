/*
 * Robolectric tests for the local recordings screen reached from the person tab. Before each test
 * the LocalSongTable is emptied, so only the recordings a test adds are listed. SongJobBase
 * supplies the melody, recording, row and saved helpers. Rows are deleted by replaying a left
 * swipe as synthetic touch events and then tapping the menu button it reveals.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.database.DbHelper;
import com.database.model.LocalSongInfo;
import com.database.table.LocalSongTable;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.LocalSongActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.component.stickylistheaders.StickyListHeadersListView;
import com.obtalin.model.MediaStore;

import backend.SongCmds;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/**
 * The local recordings, newest first; a row plays its take through the player service; a swipe
 * opens a row's delete button, which removes the take.
 */
public class LocalSongJobTest extends SongJobBase {

    @Before
    public void noOtherRecordings() {
        DbHelper.getInstance().getWritableDatabase().delete(LocalSongTable.TABLE_NAME, null, null);
    }

    private LocalSongActivity openFromPersonTab() {
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.radio_person));
        click(main.findViewById(R.id.me_localsongs_layout));
        return open(LocalSongActivity.class, started(LocalSongActivity.class));
    }

    /** Swipes the row left to open its menu and taps the delete button there. */
    private void swipeDelete(ListView list, String name) {
        View row = row(list, name);
        // The touch runs at the row's vertical middle and starts 10 px inside the list's right
        // edge.
        float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves of 60 px each, 20 ms apart, end with the finger up at 300 px left of the
        // start at 120 ms. With width w, x goes from w - 10 to w - 310.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from - 60 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, from - 300, y, 0));
        idle();
        // A positive scrollX shows the swipe opened the row. Child 1 of the row holds the menu,
        // and its child 0 is the delete button.
        assertTrue(row.getScrollX() > 0);
        click(((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0));
    }

    @Test
    public void recordingsAreListedNewestFirstAndASwipeDeletesOne() {
        SongCmds.Melody first = melody("Morning", 1, 3), second = melody("Noon", 1, 3);
        // The older take is dated 60 s ago and lasts 95 s. The newer one lasts 125 s, shown as
        // 02:05 (2 min 5 s), and must sit higher in the list.
        LocalSongInfo older = recording(first, 95, System.currentTimeMillis() - 60000);
        LocalSongInfo newer = recording(second, 125, System.currentTimeMillis());
        logIn(alice());
        LocalSongActivity local = openFromPersonTab();
        final ListView list = ((StickyListHeadersListView) local.findViewById(R.id.list)).getWrappedList();
        View newerRow = row(list, second.name), olderRow = row(list, first.name);
        assertEquals(true, newerRow.getTop() < olderRow.getTop());
        assertEquals("02:05", text(newerRow, R.id.tv_time));
        assertEquals(local.getString(R.string.publish), text(olderRow, R.id.tv_publish));

        // a tap opens the row's player; its button plays the file, as long as it lasts
        clickRow(olderRow);
        click(row(list, first.name).findViewById(R.id.local_pause));
        final MediaStore media = AppApplication.getContext().getMediaStore();
        waitUntil("the take to play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return media.getPlayerEngineInterface().isPlaying();
            }
        });
        // The player's current entry points at the older take's file. Its duration is the recorded
        // 95 s in milliseconds, 95000.
        assertEquals(older.path, media.getPlayerEngineInterface().getCurPlaylistEntry().getSongSummary().url);
        assertEquals(95000, media.getCurrentPlayer().getDuration());

        // deleting the row that plays stops it
        swipeDelete(list, first.name);
        assertFalse(media.getPlayerEngineInterface().isPlaying());
        assertNull(findText(list, first.name));
        assertNotNull(findText(list, second.name));
        assertNull(saved(older.path));
        assertFalse(new File(older.path).exists());
        assertNotNull(saved(newer.path));
    }

    @Test
    public void aTakeWhoseFileIsGoneLeavesTheTableAndAnEmptyListInvitesToSing() {
        LocalSongInfo gone = recording(melody("Lost", 1, 3), 40, System.currentTimeMillis());
        LocalSongInfo kept = recording(melody("Kept", 1, 3), 40, System.currentTimeMillis());
        // Once its file is deleted, the take is dropped from the list when the screen opens, and
        // from the table too.
        new File(gone.path).delete();
        logIn(alice());
        LocalSongActivity local = openFromPersonTab();
        ListView list = ((StickyListHeadersListView) local.findViewById(R.id.list)).getWrappedList();
        row(list, kept.name);
        assertNull(findText(list, gone.name));
        assertNull(saved(gone.path));
        assertNotNull(saved(kept.path));
        // Row 0 is deleted once for each item counted at the start, so the loop ends with the list
        // empty and the tips layout showing.
        for (int i = list.getAdapter().getCount(); i > 0; i--) {
            swipeDelete(list, ((LocalSongInfo) list.getAdapter().getItem(0)).name);
        }
        assertEquals(View.VISIBLE, local.findViewById(R.id.tips_layout).getVisibility());
        assertEquals(local.getString(R.string.tips_no_songs), text(local.findViewById(R.id.tips_layout), R.id.tips_info_tv));
        // The tips action finishes the local recordings screen.
        click(local.findViewById(R.id.tips_action_tv));
        assertTrue(local.isFinishing());
    }
}
