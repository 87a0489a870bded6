/*
 * Updates the app with a binary delta instead of the full APK. selectPatch picks, from the feed's
 * "delta_patches" list, the patch that takes this revision to the latest one. start downloads it
 * into the cache dir, checks its size and SHA-256, applies it (bsdiff format, jbsdiff) to the
 * installed APK, checks the result's SHA-256 and hands the new APK to the system installer through
 * a PackageInstaller session. Any failure falls back to the browser route of AppUpdateChecker.
 * cleanupStale deletes the work files an earlier run left in the cache dir.
 */
package com.dornetra.talesofpirates;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DeltaUpdater {

    /** Feed key of the patch list. */
    static final String FEED_KEY = "delta_patches";
    /** Prefix of every work file in the cache dir, so cleanupStale finds them. */
    private static final String WORK_PREFIX = "delta-";
    private static final String ACTION_INSTALL_STATUS = "com.dornetra.talesofpirates.DELTA_INSTALL_STATUS";

    private DeltaUpdater() {}

    public static final class PatchInfo {
        public final int fromRev;
        public final int toRev;
        public final String url;
        public final long size;
        public final String sha256;
        public final String apkSha256;

        PatchInfo(int fromRev, int toRev, String url, long size, String sha256, String apkSha256) {
            this.fromRev = fromRev;
            this.toRev = toRev;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
            this.apkSha256 = apkSha256;
        }

        /** Size in MB with one decimal, as the update dialog shows it. */
        public String sizeMb() {
            return String.format(Locale.US, "%.1f", size / 1048576.0);
        }
    }

    /**
     * Returns the first valid entry that takes localRev to latestRev, else null. Entries with a
     * missing or fractional number, a non-http(s) URL or a digest that is not 64 hex digits are
     * skipped.
     */
    public static PatchInfo selectPatch(Map<String, Object> root, int localRev, int latestRev) {
        Object list = (root != null) ? root.get(FEED_KEY) : null;
        if (!(list instanceof List)) return null;
        for (Object item : (List<?>) list) {
            if (!(item instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) item;
            long from = wholeNumber(m.get("from_rev"));
            long to = wholeNumber(m.get("to_rev"));
            long size = wholeNumber(m.get("size"));
            Object url = m.get("url");
            Object sha = m.get("sha256");
            Object apkSha = m.get("apk_sha256");
            if (from != localRev || to != latestRev || size <= 0) continue;
            if (!(url instanceof String) || !AppUpdateChecker.isValidHttpUrl((String) url)) continue;
            if (!(sha instanceof String) || !LangSwitchManager.isHex64((String) sha)) continue;
            if (!(apkSha instanceof String) || !LangSwitchManager.isHex64((String) apkSha)) continue;
            return new PatchInfo((int) from, (int) to, ((String) url).trim(), size,
                    (String) sha, (String) apkSha);
        }
        return null;
    }

    /** Long values and whole Doubles; anything else gives -1. */
    private static long wholeNumber(Object v) {
        if (v instanceof Long) return (Long) v;
        if (v instanceof Double && (Double) v == Math.floor((Double) v)) return ((Double) v).longValue();
        return -1L;
    }

    public static void cleanupStale(Activity activity) {
        if (activity == null) return;
        File[] files = activity.getCacheDir().listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.getName().startsWith(WORK_PREFIX)) f.delete();
        }
    }

    public static void start(final Activity activity, final AppUpdateChecker.Decision d) {
        if (activity == null || d == null || d.patch == null) return;
        final boolean en = "en".equals(AppUpdateChecker.safeGetLang(activity));
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(en ? "Downloading the update (" + d.patch.sizeMb() + " MB)..."
                               : "正在下載更新（" + d.patch.sizeMb() + " MB）...");
        progress.setCancelable(false);
        progress.show();
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                try {
                    File apk = downloadVerifyApply(activity, d.patch);
                    install(activity, apk);
                    ok = true;
                } catch (Throwable ignored) {
                }
                final boolean done = ok;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try { progress.dismiss(); } catch (Throwable ignored) {}
                        if (!done) AppUpdateChecker.openUrlSafely(activity, d.apkUrl, d.downloadPageUrl);
                    }
                });
            }
        }, "KopDeltaUpdater").start();
    }

    /** Returns the new APK in the cache dir, verified against the feed's digest. */
    private static File downloadVerifyApply(Context ctx, PatchInfo p) throws Exception {
        File cache = ctx.getCacheDir();
        File patchFile = new File(cache, WORK_PREFIX + "r" + p.fromRev + "-r" + p.toRev + ".patch");
        HttpURLConnection conn = (HttpURLConnection) new URL(p.url).openConnection();
        try {
            conn.setConnectTimeout(AppUpdateChecker.CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                Files.copy(in, patchFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            conn.disconnect();
        }
        if (patchFile.length() != p.size
                || !p.sha256.equalsIgnoreCase(ResourceBootstrapper.Engine.sha256File(patchFile))) {
            throw new IOException("patch size or SHA-256 mismatch");
        }
        File apk = new File(cache, WORK_PREFIX + "r" + p.toRev + ".apk");
        byte[] old = Files.readAllBytes(new File(ctx.getApplicationInfo().sourceDir).toPath());
        try (OutputStream out = new FileOutputStream(apk)) {
            io.sigpipe.jbsdiff.Patch.patch(old, Files.readAllBytes(patchFile.toPath()), out);
        }
        if (!p.apkSha256.equalsIgnoreCase(ResourceBootstrapper.Engine.sha256File(apk))) {
            throw new IOException("patched APK SHA-256 mismatch");
        }
        return apk;
    }

    /**
     * Writes the APK into a new installer session and commits it. The status receiver starts the
     * system's confirmation screen when the user has to approve the install.
     */
    private static void install(final Activity activity, File apk) throws IOException {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int id = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    c.unregisterReceiver(this);
                    return;
                }
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(confirm);
                }
            }
        }, new IntentFilter(ACTION_INSTALL_STATUS), Context.RECEIVER_NOT_EXPORTED);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                Files.copy(apk.toPath(), out);
                session.fsync(out);
            }
            Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(activity.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(activity, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pi.getIntentSender());
        }
    }
}
