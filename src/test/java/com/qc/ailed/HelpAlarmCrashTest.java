package com.qc.ailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.qc.ailed.alarm.BroadcastActions;
import com.qc.ailed.util.CrashHandler;
import com.qc.ailed.widget.activity.ColorMainActivity;
import com.qc.ailed.widget.activity.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;

/** Help screen, alarm broadcasts, crash log. */
@RunWith(RobolectricTestRunner.class)
public class HelpAlarmCrashTest {

    @Test
    public void drawerHelpIconOpensHelpPageAndBackClosesIt() {
        ColorMainActivity main = new LedHost().start();
        main.findViewById(R.id.ivHelper).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        assertEquals("http://help.example/instructions.html",
                shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        help.findViewById(R.id.activity_timerlist_btnBack).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void alarmBroadcastsShowTheirToasts() {
        LedHost h = new LedHost();
        h.app.sendBroadcast(new Intent(BroadcastActions.INSTANCE.getOpenLightAction()));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedCustomToast("定时开灯啦", R.id.tvMessage));
        h.app.sendBroadcast(new Intent(BroadcastActions.INSTANCE.getCloseLightAction()));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedCustomToast("定时关灯啦", R.id.tvMessage));
    }

    @Test
    public void uncaughtExceptionWritesCrashFileThenPassesItOn() throws Exception {
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler()); // MyApplication
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field f = CrashHandler.class.getDeclaredField("crashDir");
        f.setAccessible(true);
        File dir = new File((String) f.get(null));
        File[] earlier = dir.listFiles();
        for (int i = 0; earlier != null && i < earlier.length; i++) {
            earlier[i].delete();
        }
        Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager oldSm = System.getSecurityManager();
        // as on a phone, CrashHandler sits over the system's handler
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        System.setSecurityManager(new NoExit());
        try {
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            t.start();
            t.join();
        } finally {
            System.setSecurityManager(oldSm);
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals("boom", passedOn[0].getMessage());
        File[] logs = dir.listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("App Version:1.0_1"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
    }

    /** Turns System.exit (ColorMainActivity.onBackPressed, CrashHandler) into an exception. */
    static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }
}
