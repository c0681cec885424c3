/*
 * Tests searching for people from the follow list's add button. The first test searches by a
 * lower-case part of a nickname, follows a result, and then searches by numeric id, checking both
 * the backend's follow set and the rows shown. The second test checks that an empty query is
 * refused without a request and that an unknown name shows the empty view. Searches are run by
 * setting the field and sending the keyboard's search action.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.obtalin.R;
import com.obtalin.activity.FocusActivity;
import com.obtalin.im.SearchFriendsActivity;
import com.obtalin.im.model.InviteInfo;

import backend.Backend;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Find people by nickname or by id from the follow list's "add" button, and follow one. */
public class FindFriendsJobTest extends JobBase {

    /**
     * The menu button of the follow list starts the search screen, which is then opened from that
     * intent.
     */
    private SearchFriendsActivity openSearch() {
        FocusActivity focus = open(FocusActivity.class);
        click(focus.findViewById(R.id.action_menu));
        return open(SearchFriendsActivity.class, started(SearchFriendsActivity.class));
    }

    /**
     * Sends IME_ACTION_SEARCH to the field, as the keyboard's search key would, then lets the
     * results load.
     */
    private void search(SearchFriendsActivity screen, String text) {
        EditText field = (EditText) screen.findViewById(R.id.search_et);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /**
     * Waits until the user's nickname shows and returns the view two levels above that text, which
     * is used as the row holding its buttons.
     */
    private View row(ListView results, Backend.User user) {
        waitForText(results, user.nick);
        return (View) findText(results, user.nick).getParent().getParent();
    }

    @Test
    public void peopleAreFoundByNickAndByIdAndFollowedFromTheResults() {
        Backend.User alice = alice();
        String tag = unique("Nova");
        // The two nicknames hold the tag at the end and at the start, so one lower-case search
        // must match both.
        final Backend.User nova = server.addUser(unique("nova"), "pw", tag + " Star");
        Backend.User other = server.addUser(unique("nv"), "pw", "The " + tag);
        logIn(alice);
        SearchFriendsActivity screen = openSearch();
        final ListView results = (ListView) screen.findViewById(R.id.search_results_lv);

        search(screen, tag.toLowerCase());
        row(results, other);
        final View novaRow = row(results, nova);
        // While results show, the add-friend layout is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.im_add_fri_layout).getVisibility());
        click(novaRow.findViewById(R.id.accept));
        waitUntil("the follow shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is looked up again on each poll, since the list can rebuild its rows
                // when the follow is shown.
                return findText(row(results, nova), app.getString(R.string.focused)) != null;
            }
        });
        assertTrue(alice.focus.contains(nova.uid));

        // Searching by the uid as text gives exactly one result, Nova, and her row shows her id
        // through the rc_id format.
        search(screen, String.valueOf(nova.uid));
        waitUntil("the id result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getCount() == 1 && ((InviteInfo) results.getAdapter().getItem(0)).uid == nova.uid;
            }
        });
        row(results, nova);
        waitForText(results, app.getString(R.string.rc_id, nova.uid));
    }

    @Test
    public void anEmptySearchAsksForTextAndAnUnknownNameFindsNobody() {
        logIn(alice());
        SearchFriendsActivity screen = openSearch();
        // Snapshot of the last searchUser request; assertSame shows the empty query sent none.
        Map<String, String> lastSearch = server.last("user.searchUser");
        search(screen, "");
        assertEquals(screen.getString(R.string.search_friend_no_result), ShadowToast.getTextOfLatestToast());
        assertSame(lastSearch, server.last("user.searchUser"));

        final View empty = screen.findViewById(R.id.search_empty);
        // A name nobody has shows the empty view and hides the results list.
        search(screen, unique("nobody"));
        waitUntil("the empty result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.search_results_lv).getVisibility());
    }
}
