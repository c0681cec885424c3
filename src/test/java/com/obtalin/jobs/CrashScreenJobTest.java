/*
 * Checks how the app meets a crash. A native crash report handed to the message controller must
 * open the crash screen, which shows the version and, once it has been read, a log holding the
 * report's call. An uncaught exception given to the crash handler must leave its message in a file
 * under show/log on external storage. The app's other exception handler must end the process,
 * which Robolectric records instead of stopping the test JVM.
 */
package com.obtalin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Process;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.CrashActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.im.IMProtoControler;
import com.obtalin.util.CrashHandler;
import com.obtalin.util.MyExceptionHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/**
 * When the native layer reports a crash, the crash screen shows the app's version and the last
 * lines of the device log (read with logcat), which hold the report.
 */
public class CrashScreenJobTest extends JobBase {

    @Test
    public void aNativeCrashOpensTheCrashScreenWithVersionAndLog() {
        logIn(alice());
        open(MainActivity.class);
        // the native layer's report, as its listener hands it to the main thread
        IMProtoControler.getInstance().onInvokeMessage(0, 0, 0, "onNativeCrashed");
        CrashActivity crash = open(CrashActivity.class, started(CrashActivity.class));
        // The version shown is "1.0" put into the version string.
        assertEquals(crash.getString(R.string.version, "1.0"), ((TextView) crash.findViewById(R.id.tv_version)).getText().toString());

        final TextView log = (TextView) crash.findViewById(R.id.tv_about);
        // The log text arrives later than the screen, so the test waits for any text; the
        // assertion then passes the whole log as its message when it fails.
        waitUntil("the log", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return log.getText().length() > 0;
            }
        });
        assertTrue(log.getText().toString(), log.getText().toString().contains("onInvoke(onNativeCrashed"));
    }

    @Test
    public void anUncaughtExceptionIsKeptInTheLogFolder() throws Exception {
        // The default handler is saved before init and put back right after, so whatever init
        // installs does not stay for later tests; the handler is then called directly.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler.getInstance().init(app);
        Thread.setDefaultUncaughtExceptionHandler(before);
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("the owl fell"));
        String kept = "";
        // Every file in the folder is read and joined; listFiles gives null for a missing folder,
        // which the loop treats as no files, leaving kept empty so the assertion fails.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "show/log").listFiles();
        for (int i = 0; logs != null && i < logs.length; i++) kept += new String(Files.readAllBytes(logs[i].toPath()));
        assertTrue(kept, kept.contains("the owl fell"));
    }

    @Test
    public void anUncaughtExceptionEndsTheProcess() {
        MyExceptionHandler.getInstance(app).uncaughtException(Thread.currentThread(), new IllegalStateException("stuck"));
        waitUntil("the process to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // ShadowProcess notes a kill of this pid without ending anything, so the test can
                // wait for it.
                return ShadowProcess.wasKilled(Process.myPid());
            }
        });
    }
}
