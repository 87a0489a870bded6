/*
 * Launches SDLActivity under Robolectric and checks what its first start leaves behind: a
 * CrashGuard handler installed, an AbsoluteLayout with one child, and a dialog showing a fixed
 * KopStrCrypt string. It also checks that the activity is finishing and that none of the later
 * work started (relay port, two files, update request).
 */
package com.dornetra.talesofpirates;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AbsoluteLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startInstallsCrashGuardLaysOutAndStopsAtTheIntegrityRefusal() {
        // The static flag and the default handler are reset before launch, so the handler check
        // below reflects this launch and not an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(CrashGuard.class, "sInstalled", false);
        Thread.setDefaultUncaughtExceptionHandler(null);

        SDLActivity a = Robolectric.buildActivity(SDLActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        // startsWith also accepts nested or anonymous classes of CrashGuard, whose names begin
        // with its name.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
                .startsWith(CrashGuard.class.getName()));
        assertTrue(SDLActivity.mLayout instanceof AbsoluteLayout);
        assertEquals(1, SDLActivity.mLayout.getChildCount());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(KopStrCrypt.d(33), shadowOf(d).getMessage().toString());
        assertTrue(a.isFinishing());
        // Nothing behind the check ran: no tunnel, no port file, no resource overlay, no update check.
        assertEquals(0, HkRelayTunnel.getActiveLocalPort());
        assertFalse(new File(a.getFilesDir(), KopStrCrypt.d(72)).exists());
        assertFalse(new File(a.getFilesDir(), KopStrCrypt.d(88)).exists());
        assertFalse(AppUpdateChecker.sInFlight.get());
    }
}
