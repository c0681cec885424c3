/*
 * Checks the discover screens against the test server's plugin and entry lists. A plugin row opens
 * the app's browser on its address with the login token added; the page's "invoke" bridge can show
 * a toast, and obtalin links in the page are handed straight to the WebView client. A link with a
 * path opens its screen, while one with only a query starts nothing. A guest is stopped before a
 * plugin or a user link, and a shared link loses its token. The last test shows the find fragment,
 * whose list is answered only after it has been requested.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.fragments.FindFragment;
import com.obtalin.fragments.WebActionDialogFragment;

import backend.Backend;
import backend.CommunityCmds;
import backend.SongChooserCmds;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The discover tab lists the server's plugins; one opens its web page in the app's browser,
 * whose page can show a toast through the app, and a song link on that page opens the work.
 * Another version's discover page shows its entries in groups, each opening its page.
 */
public class DiscoverPagesJobTest extends JobBase {
    /**
     * A plugin address; the first test expects it loaded with the token and ver=1 added as its
     * query.
     */
    private static final String ALBUMS = "http://karaoke.example/app/events/album/index.php";

    /**
     * The discover tab is opened and the title awaited; the climb then goes up from the matching
     * text view to the ancestor whose parent is the plugin list, which is the whole row.
     */
    private View pluginRow(MainActivity main, String title) {
        click(main.findViewById(R.id.radio_discover));
        View plugins = main.findViewById(R.id.lv_plugin);
        waitForText(plugins, title);
        View row = findText(plugins, title);
        while (row.getParent() != plugins) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** A page's call window.name.method(text): a WebView lets a page reach only the methods marked @JavascriptInterface. */
    private static void callFromPage(Object bridge, String method, String text) throws Exception {
        // getMethod finds only public methods, inherited ones included, and throws when none takes
        // one String; the annotation check applies the WebView rule before the call.
        Method called = bridge.getClass().getMethod(method, String.class);
        assertTrue("the page can't see " + method, called.isAnnotationPresent(JavascriptInterface.class));
        called.invoke(bridge, text);
    }

    @Test
    public void aPluginOpensItsPageAndASongLinkThereOpensTheWork() throws Exception {
        Backend.Work work = server.addWork(singer().uid, unique("Carol"), "audio", 1);
        // Clearing first leaves only this test's plugin in the list.
        CommunityCmds.INSTANCE.clearPlugins();
        CommunityCmds.INSTANCE.addPlugin(7, "Albums", ALBUMS, unique("New"));
        logIn(alice());
        MainActivity main = open(MainActivity.class);
        View row = pluginRow(main, "Albums");
        // The row's detail part shows before its first click and is hidden by it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_detail).getVisibility());

        click(row);
        assertEquals(View.GONE, row.findViewById(R.id.ll_detail).getVisibility());
        WebViewActivity page = open(WebViewActivity.class, started(WebViewActivity.class));
        assertEquals("Albums", ((TextView) page.findViewById(R.id.action_title)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(ALBUMS + "?token=" + AppData.getInstance().tokenInfo.token + "&ver=1", shadowOf(web).getLastLoadedUrl());
        // The bridge is registered under the name "invoke", the name a page would use as
        // window.invoke.
        callFromPage(shadowOf(web).getJavascriptInterface("invoke"), "toast", "Voting opens Friday");
        assertEquals("Voting opens Friday", ShadowToast.getTextOfLatestToast());

        // a link of the app's own that names no action, only a query, does nothing: the page stays
        while (shadowOf(app).getNextStartedActivity() != null) { } // what the main screen opened itself
        // The client is called as if the page followed the link; idling lets anything it posts run
        // before the checks.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obtalin://obtalin.com/?id=" + work.id);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(page.isFinishing());
        assertEquals("Voting opens Friday", ShadowToast.getTextOfLatestToast());
        // With the path "song", the same id opens the work screen, passed as the long extra
        // "songId".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obtalin://obtalin.com/song?id=" + work.id);
        Intent play = started(WorkActivity.class);
        assertEquals(work.id, play.getLongExtra("songId", 0));
    }

    @Test
    public void aGuestIsAskedToLogInBeforeAPluginOrAUserLinkOpens() {
        CommunityCmds.INSTANCE.clearPlugins();
        CommunityCmds.INSTANCE.addPlugin(8, "Lessons", "http://karaoke.example/app/faq/", "");
        // A guest login, so both the plugin row and the user link need a real account.
        LoginController.getInstance().startLoginByGuest();
        MainActivity main = open(MainActivity.class);
        View row = pluginRow(main, "Lessons");
        // Earlier starts are drained, so the assertNull after the dialog sees only what the click
        // or the cancel would have started.
        while (shadowOf(app).getNextStartedActivity() != null) { } // what the main screen opened itself
        click(row);
        // The dialog added with the tag "update" asks for a login, and cancelling it starts
        // nothing.
        AlertDialog ask = dialog(main, "update");
        assertEquals(main.getString(R.string.need_login_to_next), text(ask));
        click(ask.getView().findViewById(R.id.btn_cancel));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The page is opened directly with its address in the ACTION_WEBVIEW_URL extra, without
        // going through a plugin.
        WebViewActivity page = open(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("ACTION_WEBVIEW_URL", ALBUMS));
        WebView web = (WebView) page.findViewById(R.id.webView);
        // For a guest a user link only shows the login toast and opens no profile.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obtalin://obtalin.com/user?id=" + alice().uid);
        idle();
        assertEquals(page.getString(R.string.need_login_to_next), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPluginPageIsSharedWithoutTheTokenInItsAddress() {
        logIn(alice());
        CommunityCmds.INSTANCE.clearPlugins();
        // The plugin's own address already carries the token between its other two parameters.
        CommunityCmds.INSTANCE.addPlugin(9, "Album", ALBUMS + "?album=3&token=" + AppData.getInstance().tokenInfo.token + "&lang=en", "");
        click(pluginRow(open(MainActivity.class), "Album"));
        WebViewActivity page = open(WebViewActivity.class, started(WebViewActivity.class));
        WebView web = (WebView) page.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // the page is up: its menu shows
        click(page.findViewById(R.id.action_menu));
        WebActionDialogFragment menu = (WebActionDialogFragment) page.getSupportFragmentManager().findFragmentByTag("webActionDialog");
        click(menu.getView().findViewById(R.id.btn_copy_link));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link keeps album and lang in their order, drops the token and adds share_uid
        // with Alice's uid.
        assertEquals(ALBUMS + "?album=3&lang=en&share_uid=" + alice().uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A screen of the app's own kind (which it keeps track of) holding the page, as the other version's main screen would. */
    public static class Host extends BaseActivity {
        /**
         * Its layout must hold fl_container, where the find fragment is added.
         */
        @Override
        protected int getLayoutId() {
            return R.layout.activity_song;
        }
    }

    @Test
    public void theOtherDiscoverPageShowsItsEntriesInGroups() {
        String albums = unique("Albums"), lessons = unique("Lessons");
        // Two entries in groups 0 and 1, with unique titles so that text searches match only
        // these.
        SongChooserCmds.INSTANCE.addFindEntry(0, albums, "New albums every week", ALBUMS, true);
        SongChooserCmds.INSTANCE.addFindEntry(1, lessons, "Sing better", "http://karaoke.example/app/faq/", false);
        // The banner's picture address is returned so the test can wait until it has been fetched.
        String picture = SongChooserCmds.INSTANCE.addBanner(server, SongChooserCmds.FIND, unique("Contest"), ALBUMS, JPEG);
        logIn(alice());
        Host host = open(Host.class);
        FindFragment find = FindFragment.newInstance(0, false);
        // commitNow builds the fragment inside the lock, so its list request is made before the
        // poll for server.last starts; leaving the block releases the lock and the answer follows.
        synchronized (server) { // a network slower than the page: the server answers once the list has been asked for
            host.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, find).commitNow();
            waitUntil("the list request", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return server.last("find._findList") != null;
                }
            });
        }
        // The entries show only after the lock is left, each with its description line.
        waitForText(find.getView(), lessons);
        assertNotNull(findText(find.getView(), "New albums every week"));
        waitForFetch(picture);
        // A row opens the browser on that entry's own address.
        clickRow(findText(find.getView(), lessons));
        assertEquals("http://karaoke.example/app/faq/", started(WebViewActivity.class).getStringExtra("ACTION_WEBVIEW_URL"));
    }
}
