/*
 * Checks that CrashGuard writes an uncaught exception to the report file d(38) and still passes it
 * to the handler that was the default before it. It also checks that showPendingCrashIfAny shows
 * the report once, until the dialog is closed.
 */
package com.dornetra.talesofpirates;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashGuardTest {
    @Test
    public void anUncaughtExceptionIsWrittenAndShownOnceUntilClosed() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Throwable> chained = new AtomicReference<>();
        // Set before installEarly so the test can see CrashGuard hand the exception on; it also
        // keeps the crash away from the test runner.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.set(e));
        // SDLActivity.onCreate also calls installEarly, so the flag is cleared to force a fresh
        // install over the handler above.
        ReflectionHelpers.setStaticField(CrashGuard.class, "sInstalled", false);
        CrashGuard.installEarly(a);

        Thread t = new Thread(() -> { throw new IllegalStateException("cannon jammed"); }, "KopGameLoop");
        t.start();
        // The uncaught handler runs on the dying thread before it ends, so the report exists once
        // join returns.
        t.join();

        File report = new File(a.getFilesDir(), KopStrCrypt.d(38));
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("thread=KopGameLoop"));
        assertTrue(text.contains("error=java.lang.IllegalStateException: cannon jammed"));
        assertEquals("cannon jammed", chained.get().getMessage());

        CrashGuard.showPendingCrashIfAny(a);
        shadowOf(getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("cannon jammed"));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // After the negative button, a second call shows no new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        CrashGuard.showPendingCrashIfAny(a);
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
