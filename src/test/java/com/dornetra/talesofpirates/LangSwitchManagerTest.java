/*
 * Tests the language switch. The first test puts the English package in the package directory,
 * boots resources, and clicks the overlay button labelled English. It then expects the stored
 * language to become en, the button to offer the Chinese option, and the English file to be copied
 * over the active patch file. The second test covers checkLocalPatchOverride, which keeps a patch
 * file whose SHA-256 matches one of the given digests, ignoring case, and deletes it otherwise.
 */
package com.dornetra.talesofpirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LangSwitchManagerTest {
    @Test
    public void theOverlayLanguageButtonStoresEnglishAndAppliesTheEnglishPatch() throws Exception {
        Hosts.servers();
        SDLActivity a = Robolectric.buildActivity(SDLActivity.class).setup().get();
        File pkgDir = new File(a.getFilesDir(), KopStrCrypt.d(88));
        pkgDir.mkdirs();
        File en = new File("stubs/data/cdn", KopStrCrypt.d(84));
        Files.copy(en.toPath(), new File(pkgDir, KopStrCrypt.d(84)).toPath());
        // Reports ample free space for files, so the bootstrapper's storage check passes.
        ShadowStatFs.registerStats(a.getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
        // Clears the process-wide check so ensureReadyAndBoot runs it again.
        ResourceBootstrapper.resetProcessCheckForTest();
        // The stored language starts as tc.
        assertEquals("tc", LangSwitchManager.getLang(a));

        ResourceBootstrapper.ensureReadyAndBoot(a);
        TextView langButton = Hosts.findText(SDLActivity.mLayout, "English");
        // The button shows the language it switches to, so after the click it offers 繁體中文.
        langButton.performClick();

        assertEquals("en", LangSwitchManager.getLang(a));
        assertEquals("繁體中文", langButton.getText().toString());
        assertEquals(KopStrCrypt.d(110), Hosts.findText(SDLActivity.mLayout, KopStrCrypt.d(110)).getText().toString());
        // Files.mismatch returns -1 for identical files, so the English package was copied over
        // the patch file.
        assertTrue(Files.mismatch(en.toPath(), new File(a.getFilesDir(), KopStrCrypt.d(13)).toPath()) < 0);
        // Waits until the resource worker lets the engine run before the test ends.
        Hosts.waitFor("the resource worker", () -> SDLActivity.mCanRunNow);
    }

    @Test
    public void patchOverrideKeepsKnownDigestsOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getFilesDir(), "patch.dat");
        byte[] body = "patch body".getBytes(StandardCharsets.UTF_8);
        String sha = HkRelayTunnel.sha256Hex(body);
        String other = HkRelayTunnel.sha256Hex(new byte[1]);

        // A missing file passes, and there is nothing to delete.
        assertTrue(LangSwitchManager.checkLocalPatchOverride(app, f, other, other));
        Files.write(f.toPath(), body);
        // The upper-case digest still matches, so the comparison ignores case.
        assertTrue(LangSwitchManager.checkLocalPatchOverride(app, f, other, sha.toUpperCase()));
        assertTrue(f.exists());

        // A stored trusted value that is not 64 hex digits is ignored, even when it would match.
        app.getSharedPreferences(KopStrCrypt.d(122), Context.MODE_PRIVATE).edit()
                .putString(KopStrCrypt.d(124), sha + "0").commit();
        // sha plus 0 is 65 characters, so the stored value is skipped, and the file, matching
        // neither argument, is deleted.
        assertTrue(LangSwitchManager.checkLocalPatchOverride(app, f, other, other));
        assertFalse(f.exists());

        // isHex64 accepts upper case, rejects a 64-character string ending in the non-hex g, and
        // rejects null.
        assertTrue(LangSwitchManager.isHex64(sha.toUpperCase()));
        assertFalse(LangSwitchManager.isHex64(sha.substring(1) + "g"));
        assertFalse(LangSwitchManager.isHex64(null));
    }
}
