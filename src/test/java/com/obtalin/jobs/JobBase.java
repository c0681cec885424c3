package com.obtalin.jobs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.TestAppApplication;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.UserHandlerActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.TokenInfo;

import backend.Backend;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the job tests share: the backend stand-in, a device on Wi-Fi, screens opened the way the
 * app starts them, and waiting for the network and the main looper. The sandbox keeps the app's
 * singletons from test to test, so each test starts and ends logged out (through the app's own
 * logout) and destroys the screens it opened; singers and works are made new in each test, while
 * the device's own two accounts are shared. The services the app starts or binds run as Android runs
 * them (TestAppApplication), and end with the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {
    private static int serial;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Backend server = Backend.start();
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void onWifiAndLoggedOut() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        logOutIfIn();
    }

    @After
    public void closeScreensAndLogOut() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        logOutIfIn();
        ((TestAppApplication) app).destroyServices();
    }

    private void logOutIfIn() {
        if (LoginController.getInstance().isLogined()) {
            AppApplication.getContext().logout();
        }
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    /** A name no earlier test used. */
    /** The smallest JPEG file: a picture for the backend to serve. */
    protected static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

    protected static String unique(String base) {
        return base + (++serial) + "_" + Long.toString(System.nanoTime() % 100000, 36);
    }

    /** The day that many days before today, as yyyyMMdd. */
    protected static String day(int daysAgo) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    private static Backend.User sAlice, sBob;

    /** The two accounts used on this device: a device keeps only a few (LoginManger), so tests share them. */
    protected Backend.User alice() {
        return sAlice != null ? sAlice : (sAlice = server.addUser("alice", "secret1", "Alice"));
    }

    protected Backend.User bob() {
        return sBob != null ? sBob : (sBob = server.addUser("bob", "secret2", "Bob"));
    }

    /** A user who sings but never logs in on this device. */
    protected Backend.User singer() {
        return server.addUser(unique("singer"), "secret3", unique("Singer"));
    }

    /** Logs in through the app's login controller and waits for the own profile (the server's, not a blank one). */
    protected void logIn(final Backend.User user) {
        LoginController.getInstance().loginByRcAccount(user.account, user.password);
        waitUntil("login of " + user.account, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppData.getInstance().tokenInfo.uid == user.uid
                        && UserInfoManager.getInstance().getMyInfo() != null
                        && UserInfoManager.getInstance().getMyInfo().getUid() == user.uid
                        && user.nick.equals(UserInfoManager.getInstance().getMyInfo().getNick());
            }
        });
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        c.setup();
        idle();
        return c.get();
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** What Android does with an opened screen that has finished: it destroys it. */
    protected void destroy(Activity finished) {
        assertTrue(finished.isFinishing());
        for (ActivityController<?> c : opened) {
            if (c.get() == finished) c.pause().stop().destroy();
        }
        idle();
    }

    protected void pressBack(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * The app started again from its icon, as a new process starts it: the singletons that hold the
     * session made afresh (LoginController and UserInfoManager on their first use, AppData's session
     * new), the kept preferences (Configure) kept with the first-install flag cleared.
     */
    protected UserHandlerActivity restart() {
        Configure.ins().savefirstInstallCompelete();
        ReflectionHelpers.setStaticField(LoginController.class, "instance", null);
        ReflectionHelpers.setStaticField(UserInfoManager.class, "instance", null);
        AppData.getInstance().tokenInfo = new TokenInfo();
        return open(UserHandlerActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Waits for the app to start an activity of this class (others started meanwhile are skipped). */
    protected Intent started(final Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitUntil("the app to start " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Fails if the app has started an activity of this class (the others started meanwhile are skipped). */
    protected void assertNotStarted(Class<? extends Activity> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                fail("started " + type.getSimpleName());
            }
        }
    }

    /**
     * After a login on the login screen, waits for the main screen. A device that holds
     * WARNING_ACCOUNTS accounts (or MAX_ACCOUNTS, once) warns first; the person taps the button.
     */
    protected void mainScreenAfterLogin(final FragmentActivity login) {
        final boolean[] main = new boolean[1];
        waitUntil("the main screen or the account warning", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i; !main[0] && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    main[0] = i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
                }
                return main[0] || login.getSupportFragmentManager().findFragmentByTag("update") != null;
            }
        });
        if (!main[0]) {
            AlertDialog warning = dialog(login, "update");
            assertTrue(text(warning), text(warning).equals(login.getString(R.string.account_warn_3))
                    || text(warning).equals(login.getString(R.string.account_warn_5)));
            click(warning.getView().findViewById(R.id.btn_confirm));
            started(MainActivity.class);
        }
    }

    /** Runs the main looper, and the services the app started or stopped meanwhile (TestAppApplication). */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        ((TestAppApplication) app).runServices();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s of real time. */
    protected void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                ((TestAppApplication) app).runServices();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to fetch the file the backend serves at this URL. */
    protected void waitForFetch(final String url) {
        waitUntil("the fetch of " + url, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.fetches(url) > 0;
            }
        });
    }

    protected void waitForToast(final String text) {
        waitUntil("the tip " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected void waitForText(final View root, final String text) {
        waitUntil("\"" + text + "\" on screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(root, text) != null;
            }
        });
    }

    /** The shown TextView whose text is exactly this, or null. */
    protected static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected void click(View v) {
        assertTrue("not clickable: " + v, v.isEnabled());
        v.performClick();
        idle();
    }

    /** Pulls the list up from its end, as a finger would. */
    protected void pullUp(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 800, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 700, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
    }

    /** The row of a list (its item view) that holds this view. */
    protected static View rowOf(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof RecyclerView) && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the row of a list (its item view) that holds this view. */
    protected void clickRow(View inRow) {
        View row = rowOf(inRow);
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            idle();
        } else {
            click(row);
        }
    }

    /** The AlertDialog the app shows under this tag, once it is up. */
    protected AlertDialog dialog(final FragmentActivity a, final String tag) {
        waitUntil("dialog " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = (AlertDialog) a.getSupportFragmentManager().findFragmentByTag(tag);
                return d != null && d.getView() != null && d.isResumed();
            }
        });
        return (AlertDialog) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static String text(AlertDialog d) {
        return ((TextView) d.getView().findViewById(R.id.tv_version)).getText().toString();
    }
}
