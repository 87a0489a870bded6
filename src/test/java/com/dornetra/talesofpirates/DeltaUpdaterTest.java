/*
 * Exercises the delta update path under Robolectric. A decision is built from the local version
 * feed and shown as a dialog, and its positive button downloads the patch, rebuilds the APK and
 * commits it to a PackageInstaller session. setUp copies a revision-45 APK into files and resets
 * the static optional-prompt flag, so every test patches the same base. Other tests corrupt the
 * patch digest to reach the browser fallback, and feed selectPatch hand-built entries to check
 * which one it picks.
 */
package com.dornetra.talesofpirates;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeltaUpdaterTest {
    /**
     * Expected SHA-256 hex of the APK that the patch rebuilds; also placed in the patch-digest
     * slot by the wrong-digest test and in every hand-built feed entry.
     */
    private static final String NEW_APK_SHA = "e6fbe573d8d0f26e2b26e3f3c984f9fc1c7dc705be9083ad5210e6229eb3ac7e";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Hosts.servers();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The installed APK is the stand-in r45 APK that the stand-in patch applies to.
        File installed = new File(activity.getFilesDir(), "installed-r45.apk");
        // REPLACE_EXISTING lets each test's setUp overwrite the copy left by the previous test.
        Files.copy(new File("stubs/data/update/game-r45.apk").toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The updater reads the base APK from sourceDir, so the patch is applied against the
        // copied revision-45 file.
        activity.getApplicationInfo().sourceDir = installed.getPath();
        // The flag is static and outlives a single test in the same JVM, so it is cleared before
        // each one.
        AppUpdateChecker.sOptionalPrompted = false;
    }

    /**
     * Fetches the version JSON from the local servers with two 4000 ms timeouts and evaluates it
     * against this build's revision, with English text.
     */
    private AppUpdateChecker.Decision feedDecision() {
        String raw = AppUpdateChecker.fetchJson(AppUpdateChecker.VERSION_JSON_URL, 4000, 4000);
        return AppUpdateChecker.evaluateJson(raw, AppUpdateChecker.LOCAL_REV, "en");
    }

    @Test
    public void theUpdateButtonAppliesThePatchAndCommitsAnInstallerSession() throws Exception {
        AtomicBoolean installed = new AtomicBoolean();
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Only onFinished matters here: it records whether the session install succeeded, which
        // waitFor polls below.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean success) { installed.set(success); }
        });
        AppUpdateChecker.Decision d = feedDecision();
        // The feed must offer a patch from this revision; 215 is the byte size it declares.
        assertEquals(215L, d.patch.size);

        AppUpdateChecker.showDecisionDialog(activity, d);
        // The click starts the download on a worker, and idling the main looper lets the progress
        // dialog appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The decision dialog has been replaced by a progress dialog for the download.
        assertTrue(progress instanceof ProgressDialog);
        // The worker dismisses the progress dialog only after the session's commit has posted the
        // installer's status broadcast; waitFor's last idle then delivers what is left.
        Hosts.waitFor("the installer session", () -> installed.get() && !progress.isShowing());
        // The status receiver got its broadcast and unregistered itself.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(
                new Intent("com.dornetra.talesofpirates.DELTA_INSTALL_STATUS")));

        File apk = new File(activity.getCacheDir(), "delta-r46.apk");
        // The rebuilt APK left in the cache must hash to the expected digest.
        assertEquals(NEW_APK_SHA, HkRelayTunnel.sha256Hex(Files.readAllBytes(apk.toPath())));
        // A successful session means no browser fallback intent was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The next boot cleans the work files up.
        AppUpdateChecker.checkOnBoot(activity);
        // checkOnBoot removed the rebuilt APK and every other cache entry whose name starts with
        // delta-.
        assertFalse(apk.exists());
        assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.startsWith("delta-")).length);
    }

    @Test
    public void aPatchWithAWrongDigestOpensTheApkUrl() throws Exception {
        AppUpdateChecker.Decision d = feedDecision();
        DeltaUpdater.PatchInfo p = d.patch;
        // Copies the patch entry but puts NEW_APK_SHA in the patch-digest slot, so the downloaded
        // patch fails its check while every other field is unchanged.
        d.patch = new DeltaUpdater.PatchInfo(p.fromRev, p.toRev, p.url, p.size, NEW_APK_SHA, p.apkSha256);

        // Calling start directly skips the dialog; the failure path must open apkUrl and leave no
        // delta-r46.apk behind.
        DeltaUpdater.start(activity, d);
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still returns it.
        Hosts.waitFor("the browser fallback", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(d.apkUrl, browser.getDataString());
        assertFalse(new File(activity.getCacheDir(), "delta-r46.apk").exists());
    }

    /**
     * Builds one feed entry as parsed JSON would give it, with to_rev fixed at 46 and both digests
     * set; from and size are Objects so callers can pass Doubles or Longs.
     */
    private static Map<String, Object> patch(Object from, Object size, String url) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("from_rev", from);
        m.put("to_rev", 46L);
        m.put("url", url);
        m.put("size", size);
        m.put("sha256", NEW_APK_SHA);
        m.put("apk_sha256", NEW_APK_SHA);
        return m;
    }

    @Test
    public void selectionSkipsInvalidEntriesAndTakesTheOneFromThisRevision() {
        String url = "http://127.0.0.1:18088/update/p.patch";
        List<Object> list = new ArrayList<>();
        // Only the last entry is chosen, so each earlier one is rejected: base 44, a size of 1.5,
        // an ftp URL, and a plain String; 45.0 still counts as revision 45.
        list.add(patch(44L, 100L, url));
        list.add(patch(45L, 1.5, url));
        list.add(patch(45L, 100L, "ftp://127.0.0.1/p"));
        list.add("not an object");
        list.add(patch(45.0, 1572864L, url));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put(DeltaUpdater.FEED_KEY, list);

        DeltaUpdater.PatchInfo p = DeltaUpdater.selectPatch(root, 45, 46);
        assertNotNull(p);
        assertEquals(1572864L, p.size);
        // sizeMb divides by 1024 * 1024: 1572864 bytes gives 1.5.
        assertEquals("1.5", p.sizeMb());
        // No entry targets revision 47, and a root without the feed key yields null rather than
        // throwing.
        assertNull(DeltaUpdater.selectPatch(root, 45, 47));
        assertNull(DeltaUpdater.selectPatch(new LinkedHashMap<>(), 45, 46));
    }
}
