/*
 * Tests AppUpdateChecker both end to end and in parts. A full UpdateCheckRunnable run ends in the
 * optional dialog. evaluateJson is given hand-built feeds that force, offer, stay quiet or fail
 * open. The URL fallbacks behind the dialog buttons are checked last.
 */
package com.dornetra.talesofpirates;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Hosts.servers();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A static flag is reset before each test so state from an earlier test does not carry
        // over.
        AppUpdateChecker.sOptionalPrompted = false;
    }

    @Test
    public void theCheckShowsTheOptionalDialogInTheStoredLanguage() throws Exception {
        LangSwitchManager.setLang(activity, "en");
        // Set by hand, as SDLActivity.onResume does with compareAndSet before it starts the
        // runnable; the assert below shows that the run clears it again.
        AppUpdateChecker.sInFlight.set(true);
        Thread check = new Thread(new UpdateCheckRunnable(activity));
        check.start();
        check.join();
        // The dialog may appear only after join returns, so the test polls for it.
        Hosts.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(AppUpdateChecker.sInFlight.get());
        assertEquals("New Update Available", shadowOf(d).getTitle().toString());
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.contains("w1219-r46, current r45"));
        assertTrue(msg, msg.contains("Fixes for auction alerts"));
        // sizeMb rounds size/1048576 to one decimal: a patch under 52429 bytes gives 0.0, while
        // 52429 bytes gives 0.05000..., which rounds to 0.1.
        assertTrue(msg, msg.endsWith("[Delta Update] Only 0.0 MB to download instead of the full APK (your data is kept)."));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    private static String feed(String fields) {
        // Every feed carries d(46) = 47, and the fields passed in are appended after it.
        return "{\"" + KopStrCrypt.d(46) + "\":47," + fields + "}";
    }

    @Test
    public void feedEvaluationForcesOffersOrStaysQuiet() {
        // With local r45, a d(47) of 46 forces a non-cancelable update whose latestVersion is "r"
        // plus the d(46) value.
        AppUpdateChecker.Decision forced = AppUpdateChecker.evaluateJson(
                feed("\"" + KopStrCrypt.d(47) + "\":46"), 45, "tc");
        assertEquals(AppUpdateChecker.ACTION_FORCE_UPDATE, forced.action);
        assertFalse(forced.cancelable);
        assertEquals("r47", forced.latestVersion);

        assertEquals(AppUpdateChecker.ACTION_OPTIONAL_UPDATE,
                AppUpdateChecker.evaluateJson(feed("\"" + KopStrCrypt.d(47) + "\":4.0e1"), 45, "en").action);
        // Local r47 equals d(46), so nothing is prompted.
        assertFalse(AppUpdateChecker.evaluateJson(feed("\"" + KopStrCrypt.d(47) + "\":40"), 47, "en").shouldPrompt);

        // A fractional or zero d(46), a negative d(47), trailing text and a top-level array each
        // give no prompt and a non-empty failOpenReason.
        for (String bad : new String[] { "{\"" + KopStrCrypt.d(46) + "\":46.5}", "{\"" + KopStrCrypt.d(46) + "\":0}",
                feed("\"" + KopStrCrypt.d(47) + "\":-1"), "{\"" + KopStrCrypt.d(46) + "\":46} trailing", "[46]" }) {
            AppUpdateChecker.Decision d = AppUpdateChecker.evaluateJson(bad, 45, "en");
            assertFalse(bad, d.shouldPrompt);
            assertTrue(bad, d.failOpenReason.length() > 0);
        }
    }

    @Test
    public void urlsFallBackAndTheButtonsOpenTheBrowser() {
        // The ftp d(49) value is replaced by the default download page, while the http d(50) value
        // is kept as the APK URL. With no delta_patches key, patch stays null.
        AppUpdateChecker.Decision d = AppUpdateChecker.evaluateJson(feed(
                "\"" + KopStrCrypt.d(47) + "\":46,\"" + KopStrCrypt.d(49) + "\":\"ftp://x/y/z\",\""
                        + KopStrCrypt.d(50) + "\":\"http://127.0.0.1:18088/update/game.apk\""), 45, "en");
        assertNull(d.patch);
        assertEquals(AppUpdateChecker.DEFAULT_DOWNLOAD_PAGE_URL, d.downloadPageUrl);

        // A d(47) of 46 above local r45 forces the update, as in the test before, so the dialog
        // stays open after each button.
        AppUpdateChecker.showDecisionDialog(activity, d);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent apk = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals("http://127.0.0.1:18088/update/game.apk", apk.getDataString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(AppUpdateChecker.DEFAULT_DOWNLOAD_PAGE_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());

        // Without a usable APK URL the download page is used instead.
        AppUpdateChecker.Decision noApk = AppUpdateChecker.evaluateJson(feed("\"" + KopStrCrypt.d(50) + "\":\"apk\""), 45, "en");
        assertEquals(AppUpdateChecker.DEFAULT_DOWNLOAD_PAGE_URL, noApk.apkUrl);
    }
}
