/*
 * Checks IntegrityGuard on a plain Robolectric activity. verifyOrFail rejects this build, showing
 * a dialog that cannot be cancelled and finishing the activity. checkLocalOverrides keeps a patch
 * file whose SHA-256 matches the trusted digest stored in shared preferences and deletes one that
 * does not. When a version flag file reports a version above EXPECTED_BASE_VER, the patch is kept
 * without that check; at the base version both the patch and the flag are removed.
 */
package com.dornetra.talesofpirates;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IntegrityGuardTest {
    @Test
    public void refusesAnUnverifiedBuildWithANonCancelableDialogAndFinishes() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();

        // This build is not verified, so the guard returns false.
        assertFalse(IntegrityGuard.verifyOrFail(a));
        // The dialog is posted, and idling the main looper shows it.
        shadowOf(getMainLooper()).idle();

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(KopStrCrypt.d(33), shadowOf(d).getMessage().toString());
        assertEquals(KopStrCrypt.d(32), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Not cancelable, so back cannot dismiss it, and the activity is finishing anyway.
        assertFalse(shadowOf(d).isCancelable());
        assertTrue(a.isFinishing());
    }

    @Test
    public void localOverridesKeepATrustedPatchAndDeleteAForeignOne() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        File patch = new File(a.getFilesDir(), KopStrCrypt.d(13));
        byte[] trusted = "a verified game patch".getBytes(StandardCharsets.UTF_8);
        Files.write(patch.toPath(), trusted);
        // Stores the hex digest of the trusted bytes as the patch's trusted value.
        a.getSharedPreferences(KopStrCrypt.d(122), Context.MODE_PRIVATE).edit()
                .putString(KopStrCrypt.d(123), HkRelayTunnel.sha256Hex(trusted)).commit();

        // The method returns true in both cases; the outcome shows only in whether the file
        // survives.
        assertTrue(IntegrityGuard.checkLocalOverrides(a));
        assertTrue(patch.exists());

        // Same name, different bytes: the digest no longer matches the stored one, so the file is
        // deleted.
        Files.write(patch.toPath(), "a foreign patch".getBytes(StandardCharsets.UTF_8));
        assertTrue(IntegrityGuard.checkLocalOverrides(a));
        assertFalse(patch.exists());
    }

    @Test
    public void aNewerLocalVersionSkipsTheDigestsOnlyWithASaneCnPatch() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = a.getFilesDir();
        File patch = new File(dir, KopStrCrypt.d(13));
        File flag = new File(dir, KopStrCrypt.d(10));
        // Builds the flag text with a version one above EXPECTED_BASE_VER between the two fixed
        // strings readLocalVersion expects.
        String newer = KopStrCrypt.d(11) + (IntegrityGuard.EXPECTED_BASE_VER + 1) + KopStrCrypt.d(12);

        Files.write(flag.toPath(), newer.getBytes(StandardCharsets.UTF_8));
        // 2048 zero bytes, whose digest is not stored as trusted, survive only because the local
        // version is newer.
        Files.write(patch.toPath(), new byte[2048]);
        assertEquals(IntegrityGuard.EXPECTED_BASE_VER + 1, IntegrityGuard.readLocalVersion(dir));
        assertTrue(IntegrityGuard.checkLocalOverrides(a));
        assertTrue(patch.exists());

        // At the base version the foreign patch is checked, deleted, and the flag goes too.
        Files.write(flag.toPath(), (KopStrCrypt.d(11) + IntegrityGuard.EXPECTED_BASE_VER + KopStrCrypt.d(12))
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(IntegrityGuard.checkLocalOverrides(a));
        assertFalse(patch.exists());
        assertFalse(flag.exists());
        // With the flag file deleted, readLocalVersion reports -1.
        assertEquals(-1, IntegrityGuard.readLocalVersion(dir));
    }
}
