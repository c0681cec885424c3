package com.obtalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the program (README, "Starting the program"): it starts the backend
 * stand-in (stubs/server), Robolectric creates the application from the manifest, this launches the
 * manifest's launcher intent, lets the main looper run, and follows each activity that the app
 * starts. For each screen it prints the class and the visible texts and saves a PNG under
 * target/start/. It clicks nothing: when the app starts nothing more, it presses the system back key
 * once on the last screen and, if no screen of the app is left then, opens the app again from its
 * launcher intent, as a person returning to it would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    private static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        File dir = new File("target/start");
        dir.mkdirs();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<Intent> started = new ArrayDeque<Intent>();
        started.add(launch);
        Activity last = null;
        boolean backPressed = false;
        for (int n = 1; n <= MAX_SCREENS; n++) {
            if (started.isEmpty()) {
                if (backPressed || last == null || last.isFinishing()) {
                    break;
                }
                System.out.println("== back key on " + last.getClass().getName());
                last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                shadowOf(Looper.getMainLooper()).idle();
                backPressed = true;
                collect(app, started);
                if (started.isEmpty() && last.isFinishing()) {
                    System.out.println("== the app is opened again");
                    started.add(launch);
                }
            }
            Intent intent = started.poll();
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : info == null ? null : info.activityInfo.name;
            if (name == null) {
                System.out.println("== not an activity of the app: " + intent);
                continue;
            }
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            collect(app, started);
            if (activity.isFinishing()) {
                System.out.println("== " + name + " finished at once");
                continue;
            }
            last = activity;
            System.out.println("== screen " + n + ": " + name);
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            printTexts(decor);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(dir, n + "-" + name.substring(name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png);
        }
    }

    /** Also runs the services the app started meanwhile, as Android would (TestAppApplication). */
    private static void collect(Application app, Deque<Intent> started) {
        ((TestAppApplication) app).runServices();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
