/*
 * Drives the judging screen from an event page: a listen link, handled by the web view's client,
 * starts EvaluateSongActivity for the test's event, whose songs are set up in CommunityCmds. The
 * tests move the main looper's clock past the ten seconds of listening and tap stars on the rating
 * bar. Results are read from the screen's texts and tips and from the ratings CommunityCmds holds
 * per song and user. The cases covered are a rating given too early, a rating the server refuses,
 * and an event with nothing left to rate.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.EvaluateSongActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.dialog.AlertDialog;

import backend.Backend;
import backend.CommunityCmds;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * An event page's "listen" link opens judging: the event's songs play one by one, and a song
 * can be rated after ten seconds of listening; the server adds the stars to the song's score.
 */
public class JudgingJobTest extends JobBase {
    /**
     * Each test instance takes the next number, from 41 on, as its event, so events set up by
     * earlier tests stay apart.
     */
    private static int issues = 40;
    private final int issue = ++issues;

    private EvaluateSongActivity openJudging() {
        Intent page = new Intent(app, WebViewActivity.class).putExtra("ACTION_WEBVIEW_URL", "http://karaoke.example/app/joinJudge/");
        WebView web = (WebView) open(WebViewActivity.class, page).findViewById(R.id.webView);
        // The link is handed straight to the page's WebViewClient as if tapped on the page; its
        // type parameter carries the event number into the judging intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obtalin://obtalin.com/listen?type=" + issue);
        Intent judging = started(EvaluateSongActivity.class);
        assertEquals(issue, judging.getIntExtra("type", 0));
        return open(EvaluateSongActivity.class, judging);
    }

    private void listen(int seconds) {
        // Pending work runs first, then the main looper's clock moves on by that many seconds of
        // listening.
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void rate(EvaluateSongActivity screen, int stars) {
        // The bar's children are the stars in order, so rating 4 taps the child at index 3.
        click(((ViewGroup) screen.findViewById(R.id.ratingbar)).getChildAt(stars - 1));
    }

    private void waitForTip(final int text) {
        waitUntil("the tip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aSongIsRatedAfterTenSecondsAndTheScoreShown() {
        Backend.User alice = alice();
        Backend.Work first = server.addWork(singer().uid, unique("Hymn"), "audio", 3);
        Backend.Work second = server.addWork(singer().uid, unique("Ode"), "audio", 3);
        first.seconds = second.seconds = 20; // longer than the ten seconds a rating waits for
        CommunityCmds.INSTANCE.event(issue, first.id, second.id);
        CommunityCmds.INSTANCE.judged(first.id).put(bob().uid, 5);
        logIn(alice);
        EvaluateSongActivity screen = openJudging();
        View root = screen.getWindow().getDecorView();
        TextView desc = (TextView) screen.findViewById(R.id.evaluate_desc);

        waitForText(root, screen.getString(R.string.current_song, first.name));
        assertEquals(screen.getString(R.string.star_limit), desc.getText().toString());
        // This is the last judge request seen so far; assertSame below shows that the early rating
        // sent no new one.
        Map<String, String> lastRating = server.last("event.judge");
        rate(screen, 4);
        click(screen.findViewById(R.id.next));
        waitForTip(R.string.skip_less_than_ten_s);
        assertSame(lastRating, server.last("event.judge"));

        listen(11);
        assertEquals(screen.getString(R.string.come_to_evaluate_song), desc.getText().toString());
        rate(screen, 4);
        // bob's 5 and alice's 4 make the score 9.
        waitForText(root, screen.getString(R.string.many_people_evaluate, 9));
        assertEquals(Integer.valueOf(4), CommunityCmds.INSTANCE.judged(first.id).get(alice.uid));
        waitForText(screen.findViewById(R.id.singer_name), server.user(first.uid).nick);

        click(screen.findViewById(R.id.next));
        waitForText(root, screen.getString(R.string.current_song, second.name));
    }

    @Test
    public void aRatingTheServerRefusesCanBeGivenAgain() {
        Backend.User alice = alice();
        Backend.Work song = server.addWork(singer().uid, unique("Lied"), "audio", 3);
        song.seconds = 20;
        CommunityCmds.INSTANCE.event(issue, song.id);
        logIn(alice);
        EvaluateSongActivity screen = openJudging();
        View root = screen.getWindow().getDecorView();
        waitForText(root, screen.getString(R.string.current_song, song.name));
        listen(11);
        // A rating by alice is already stored, so the server refuses her new one.
        CommunityCmds.INSTANCE.judged(song.id).put(alice.uid, 2); // rated meanwhile on another device

        rate(screen, 5);
        waitForTip(R.string.evaluate_failed);
        TextView desc = (TextView) screen.findViewById(R.id.evaluate_desc);
        assertEquals(screen.getString(R.string.come_to_evaluate_song), desc.getText().toString());
        // With that rating removed, the same five stars go through and the score is 5, hers alone.
        CommunityCmds.INSTANCE.judged(song.id).remove(alice.uid);
        rate(screen, 5);
        waitForText(root, screen.getString(R.string.many_people_evaluate, 5));
    }

    @Test
    public void anEventWithNothingLeftToRateSaysSoAndCloses() {
        Backend.User alice = alice();
        Backend.Work song = server.addWork(singer().uid, unique("Done"), "audio", 3);
        CommunityCmds.INSTANCE.event(issue, song.id);
        // alice has already rated the event's only song, so nothing is left for her to rate.
        CommunityCmds.INSTANCE.judged(song.id).put(alice.uid, 3);
        logIn(alice);
        EvaluateSongActivity screen = openJudging();
        AlertDialog done = dialog(screen, "evaluate_dialog");
        assertEquals(screen.getString(R.string.no_evaluate_songs), text(done));
        click(done.getView().findViewById(R.id.btn_confirm));
        assertTrue(screen.isFinishing());
    }
}
