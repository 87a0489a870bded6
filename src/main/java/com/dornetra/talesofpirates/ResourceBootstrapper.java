/*
 * Gets the game's resource package onto the device and verifies it before the native engine
 * starts. ensureReadyAndBoot takes a fast path when this process has already verified the files.
 * Otherwise it builds an EngineConfig, shows a progress overlay and starts a background worker
 * that calls Engine.run. Engine.run fetches a JSON manifest over the global or CN route, skips
 * files that match the stamp or their SHA-256, downloads the rest into ".part" files with Range
 * resume and backoff retries, renames them into place and writes a new stamp. Progress reaches the
 * UI thread as ProgressSnapshot objects. On success, releaseGameEngine publishes the package path
 * to a text file, environment variables and the native side, then removes the overlay.
 */
package com.dornetra.talesofpirates;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.StatFs;
import android.system.Os;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 資源下載／校驗核心：
 * 取得 manifest（Global / CN 兩條線路）、斷線自動重試、HTTP Range 續傳、
 * SHA-256 校驗與 verified stamp；完成前顯示進度 overlay，完成後啟動遊戲引擎。
 */
public final class ResourceBootstrapper {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private ResourceBootstrapper() {}

    // ---------- 常量字串 ----------

    // 以下字串於執行期由 KopStrCrypt 解密。
    public static String globalManifestUrl()    { return KopStrCrypt.d(89); }
    /**
     * run uses the CN manifest URL only when the route is ROUTE_CN and the string is non-empty;
     * otherwise it requests the global URL.
     */
    public static String cnManifestUrl()        { return KopStrCrypt.d(90); }
    /**
     * Name of the child of getFilesDir() that holds the downloaded files; ensureReadyAndBoot and
     * syncEarlyEnv both build the package directory from it.
     */
    public static String pkgSubdirName()        { return KopStrCrypt.d(88); }
    /**
     * Name of the text file beside the package directory that receives the directory's absolute
     * path plus a newline.
     */
    public static String pkgDirFileName()       { return KopStrCrypt.d(91); }
    /**
     * The stamp file lives inside the package directory. Its entries let later starts skip hashing
     * when a file's size and mtime are unchanged.
     */
    public static String verifiedStampFileName(){ return KopStrCrypt.d(92); }

    /** 空間不足門檻（bytes），約 1.4 GB */
    public static final long MIN_FREE_BYTES = 1503238554L;

    /**
     * Tags the overlay root so that attachOverlayUI can find and remove an overlay left by an
     * earlier call before it adds a new one.
     */
    private static final int OVERLAY_VIEW_ID = 1462841394;

    /** manifest 無法取得時用於離線校驗的基線檔案清單。 */
    // SHA 值與 URL 來自 KopStrCrypt 動態解密，binary 內不出現字面。
    public static List<PkgEntry> defaultBaselineEntries() {
        // The three entries are what the offline path verifies and what the same-process fast path
        // checks against the stamp. The constructor arguments are name, size, SHA-256, global URL
        // and CN URL. The names of the second and third entries are also read by
        // persistTrustedShasFromStamp.
        List<PkgEntry> out = new ArrayList<PkgEntry>(3);
        out.add(new PkgEntry(
                KopStrCrypt.d(93),
                953023277L,
                KopStrCrypt.d(1), KopStrCrypt.d(94), KopStrCrypt.d(95)
        ));
        out.add(new PkgEntry(
                KopStrCrypt.d(13),
                55011277L,
                KopStrCrypt.d(96), KopStrCrypt.d(97), KopStrCrypt.d(98)
        ));
        out.add(new PkgEntry(
                KopStrCrypt.d(84),
                55016268L,
                KopStrCrypt.d(99), KopStrCrypt.d(100), KopStrCrypt.d(101)
        ));
        return out;
    }

    /**
     * One downloadable file. The name is relative to the package directory, size is the exact
     * expected byte length, and sha256 is hex that callers compare case-insensitively.
     */
    public static final class PkgEntry {
        /**
         * This name is joined onto the package directory. Manifest entries whose name resolves
         * outside that directory are dropped in run before any file is touched.
         */
        public final String name;
        /**
         * Must equal the file length exactly: shorter files are downloaded or resumed, and a
         * longer ".part" file is deleted before the next download attempt.
         */
        public final long   size;
        public final String sha256;
        public final String globalUrl;
        public final String cnUrl;
        public PkgEntry(String name, long size, String sha256, String globalUrl, String cnUrl) {
            this.name = name; this.size = size; this.sha256 = sha256; this.globalUrl = globalUrl; this.cnUrl = cnUrl;
        }
        /**
         * Any route value other than ROUTE_CN, or a CN entry with an empty cnUrl, gives globalUrl.
         * parseManifestEntries defaults cn_url to url, so manifest entries always carry a usable
         * CN URL.
         */
        public String urlForRoute(int route) {
            return (route == ROUTE_CN && cnUrl != null && cnUrl.length() > 0) ? cnUrl : globalUrl;
        }
    }

    /**
     * The outcome of one Engine.run. http206Resumes counts downloads answered with a 206 partial
     * response. shaRejections counts fully downloaded files whose hash did not match. Both error
     * strings are empty on success.
     */
    public static final class BootstrapResult {
        public final boolean success;
        public final boolean fastSkipped;
        /**
         * True only when the manifest could not be used and the baseline files were accepted from
         * the stamp or by hashing them.
         */
        public final boolean offlineVerified;
        /**
         * The engine's route when run returned. It may differ from the starting route if the user
         * toggled the route during the run.
         */
        public final int     finalRoute;
        public final int     http206Resumes;
        public final int     shaRejections;
        public final long    elapsedMs;
        /** success==false 時提供中文錯誤敘述供 UI 展示。 */
        public final String  errorTc;
        /**
         * The worker picks errorEn or errorTc from the language flag at the moment it shows the
         * failure, not when the result was built.
         */
        public final String  errorEn;

        public BootstrapResult(boolean success, boolean fastSkipped, boolean offlineVerified,
                               int finalRoute, int http206Resumes, int shaRejections,
                               long elapsedMs, String errorTc, String errorEn) {
            this.success          = success;
            this.fastSkipped      = fastSkipped;
            this.offlineVerified  = offlineVerified;
            this.finalRoute       = finalRoute;
            this.http206Resumes   = http206Resumes;
            this.shaRejections    = shaRejections;
            this.elapsedMs        = elapsedMs;
            this.errorTc          = errorTc;
            this.errorEn          = errorEn;
        }
    }

    /**
     * Immutable snapshot posted by emit. fileIndex is 1-based, with 0 before the first file.
     * downloadedBytes and totalBytes cover all files together, and speed is zero except inside the
     * download loop.
     */
    public static final class ProgressSnapshot {
        public final String currentFile;
        public final int    fileIndex;
        public final int    fileCount;
        public final long   downloadedBytes;
        public final long   totalBytes;
        public final double speedBytesPerSec;
        /**
         * The engine's route when the snapshot was built; the overlay redraws the route button
         * label from it on every update.
         */
        public final int    route;
        public final String statusTc;
        public final String statusEn;

        public ProgressSnapshot(String currentFile, int fileIndex, int fileCount,
                                long downloadedBytes, long totalBytes,
                                double speedBytesPerSec, int route,
                                String statusTc, String statusEn) {
            this.currentFile         = currentFile;
            this.fileIndex           = fileIndex;
            this.fileCount           = fileCount;
            this.downloadedBytes     = downloadedBytes;
            this.totalBytes          = totalBytes;
            this.speedBytesPerSec    = speedBytesPerSec;
            this.route               = route;
            this.statusTc            = statusTc;
            this.statusEn            = statusEn;
        }
    }

    /**
     * Called on the thread that runs Engine.run, not the UI thread. emit catches and drops
     * anything the listener throws, so a listener failure cannot abort a download.
     */
    public interface ProgressListener {
        void onProgress(ProgressSnapshot snapshot);
    }

    /**
     * run prefers this over File.getUsableSpace when present. A negative result also skips the
     * space check, because run rejects only when free is zero or more and below the requirement.
     */
    public interface FreeSpaceProvider {
        /** 回傳目標目錄可用空間（bytes）。回 Long.MAX_VALUE 代表略過空間檢查。 */
        long getAvailableBytes(File dir);
    }

    /**
     * Immutable settings for one Engine. maxRetries is the number of retries after the first
     * failure of each file. retryBackoffMs is indexed by retry number minus one, and its last
     * value repeats.
     */
    public static final class EngineConfig {
        public final File                pkgDir;
        public final File                pkgDirFile;
        public final String              stampFileName;
        public final String              globalManifestUrl;
        public final String              cnManifestUrl;
        public final long                minFreeBytes;
        public final List<PkgEntry>      baselineEntries;
        public final int                 maxRetries;
        /**
         * A null or empty array makes every retry wait 1000 ms.
         */
        public final long[]              retryBackoffMs;
        /**
         * fetchSmallText caps this at 4000 ms and the read timeout at 6000 ms; only downloads use
         * the full values.
         */
        public final int                 connectTimeoutMs;
        public final int                 readTimeoutMs;
        /**
         * When null, run falls back to File.getUsableSpace on the package directory.
         */
        public final FreeSpaceProvider   freeSpaceProvider;

        public EngineConfig(File pkgDir, File pkgDirFile, String stampFileName,
                            String globalManifestUrl, String cnManifestUrl,
                            long minFreeBytes, List<PkgEntry> baselineEntries,
                            int maxRetries, long[] retryBackoffMs,
                            int connectTimeoutMs, int readTimeoutMs,
                            FreeSpaceProvider freeSpaceProvider) {
            this.pkgDir             = pkgDir;
            this.pkgDirFile         = pkgDirFile;
            this.stampFileName      = stampFileName;
            this.globalManifestUrl  = globalManifestUrl;
            this.cnManifestUrl      = cnManifestUrl;
            this.minFreeBytes       = minFreeBytes;
            this.baselineEntries    = baselineEntries;
            this.maxRetries         = maxRetries;
            this.retryBackoffMs     = retryBackoffMs;
            this.connectTimeoutMs   = connectTimeoutMs;
            this.readTimeoutMs      = readTimeoutMs;
            this.freeSpaceProvider  = freeSpaceProvider;
        }
    }

    // ---------- recompute 閘門 ----------
    // 成功完成一次後，同一 process 內再呼叫 ensureReadyAndBoot 且本地 stamp 仍有效時，
    // 略過 manifest 與校驗，只重新 publishPkgDir 並啟動引擎。
    private static volatile boolean sManifestCheckedThisProcess = false;

    /** 重置 process-level flag，僅供單元測試使用。 */
    public static void resetProcessCheckForTest() {
        // Clears the process flag so that the next ensureReadyAndBoot goes through the overlay and
        // manifest path again instead of the fast path.
        sManifestCheckedThisProcess = false;
    }

    // ---------- Engine ----------

    public static final int ROUTE_GLOBAL = 0;
    /**
     * setRoute and loadSavedRoute treat any value other than ROUTE_CN as ROUTE_GLOBAL, so only
     * these two values are ever stored in routeRef.
     */
    public static final int ROUTE_CN     = 1;

    /**
     * One Engine serves one bootstrap at a time on a worker thread. Other threads, such as the
     * overlay buttons, may change the route or cancel while run is in progress. Such changes reach
     * the download loops through routeGeneration, cancelled and activeConn.
     */
    public static final class Engine {
        private final EngineConfig       cfg;
        private final AtomicInteger      routeRef        = new AtomicInteger(ROUTE_GLOBAL);
        /**
         * Incremented on every real route change. The download code snapshots it and, when it
         * differs, drops the current attempt and restarts the file on the new route without
         * counting a retry.
         */
        private final AtomicInteger      routeGeneration = new AtomicInteger(0);
        /**
         * Set only by cancel() and never cleared. A retry that reuses the same engine still sees a
         * cancellation made earlier.
         */
        private final AtomicBoolean      cancelled       = new AtomicBoolean(false);
        /**
         * The connection currently open in fetchSmallText or downloadWithResume, published so that
         * another thread can disconnect it and unblock a pending read. Each of those methods
         * clears it in its finally block.
         */
        private volatile HttpURLConnection activeConn    = null;

        public Engine(EngineConfig cfg) {
            this.cfg = cfg;
        }

        public int getRoute() { return routeRef.get(); }

        /**
         * Normalizes the route first. Only an actual change bumps the generation and aborts the
         * open connection, so setting the current route again does nothing. Example: GLOBAL to CN
         * moves the generation from 0 to 1, the read loop exits, and run restarts the file on the
         * CN URL from the existing ".part" offset.
         */
        public void setRoute(int r) {
            int nv = (r == ROUTE_CN) ? ROUTE_CN : ROUTE_GLOBAL;
            int old = routeRef.getAndSet(nv);
            if (old != nv) {
                routeGeneration.incrementAndGet();
                abortActiveConnection();
            }
        }

        /**
         * Returns the new route so the caller can persist it and relabel the button without
         * reading routeRef again.
         */
        public int toggleRoute() {
            int cur  = routeRef.get();
            int next = (cur == ROUTE_CN) ? ROUTE_GLOBAL : ROUTE_CN;
            setRoute(next);
            return next;
        }

        /**
         * The flag is set before the abort, so the thread woken by the disconnect sees the
         * cancellation and stops instead of counting the failure as a retry.
         */
        public void cancel() {
            cancelled.set(true);
            abortActiveConnection();
        }

        /**
         * Reads the volatile field once so that a concurrent reset to null cannot cause a
         * NullPointerException between the check and the call.
         */
        private void abortActiveConnection() {
            HttpURLConnection conn = activeConn;
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) { }
            }
        }

        /**
         * Blocks the calling thread for network and disk work and reports every outcome through
         * BootstrapResult rather than by throwing. The steps are: create the directory, fetch the
         * manifest with one alternate-route fallback, keep only entries that resolve inside the
         * directory, fall back to offline baseline verification, decide which files need a
         * download, check free space, download and verify each file, then write the stamp and the
         * path file.
         */
        public BootstrapResult run(ProgressListener listener) {
            long startMs = System.currentTimeMillis();

            // Creating the directory is the only precondition. Failing it returns at once with
            // zero counters and the current route.
            if (!cfg.pkgDir.exists() && !cfg.pkgDir.mkdirs()) {
                return new BootstrapResult(false, false, false, routeRef.get(),
                        0, 0, System.currentTimeMillis() - startMs,
                        "無法建立資源目錄", "Failed to create resource directory");
            }

            // 1) 拉 Manifest：先試目前 route，失敗再切 fallback，最多 1 次
            List<PkgEntry> entries = null;
            String         lastErr = null;
            // At most two passes. In the first pass, an exception on the current route immediately
            // tries the other route's URL. The second pass reads routeRef again, so a toggle made
            // in between is honored. Example: route GLOBAL, the global fetch throws, the CN URL is
            // tried; if CN parses, the loop ends, otherwise pass two requests the global URL
            // again.
            for (int attempt = 0; attempt <= 1 && !cancelled.get(); attempt++) {
                int    route = routeRef.get();
                String url   = (route == ROUTE_CN
                        && cfg.cnManifestUrl != null && cfg.cnManifestUrl.length() > 0)
                        ? cfg.cnManifestUrl : cfg.globalManifestUrl;
                // Before the manifest arrives, the baseline list is the only known size, so the
                // first progress totals come from it.
                emit(listener, "", 0, cfg.baselineEntries.size(), 0, sumSizes(cfg.baselineEntries),
                        0, route,
                        "正在連線取得資源清單...",
                        "Fetching resource manifest...");
                try {
                    String body = fetchSmallText(url);
                    entries = parseManifestEntries(body);
                    // A manifest that parses but yields no valid entries counts as a failure. It
                    // goes straight to the next pass without trying the alternate route.
                    if (entries == null || entries.isEmpty()) {
                        entries = null;
                        lastErr = "Empty manifest";
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    lastErr = e.getMessage();
                    // 嘗試 fallback
                    if (attempt == 0
                            && cfg.cnManifestUrl != null && cfg.cnManifestUrl.length() > 0
                            && !cfg.cnManifestUrl.equals(cfg.globalManifestUrl)) {
                        // The alternate fetch is skipped when the CN URL is empty or identical to
                        // the global one, since it would only repeat the same request.
                        String altUrl = (route == ROUTE_CN) ? cfg.globalManifestUrl : cfg.cnManifestUrl;
                        try {
                            String alt = fetchSmallText(altUrl);
                            List<PkgEntry> parsed = parseManifestEntries(alt);
                            if (parsed != null && !parsed.isEmpty()) {
                                entries = parsed;
                                break;
                            }
                        } catch (Exception ignore) { }
                    }
                }
            }

            // Keeps only names whose canonical path lies inside the package directory, so names
            // such as "../x" or absolute paths never reach the file code. If every entry is
            // dropped, the offline path below handles the run.
            if (entries != null) {
                List<PkgEntry> inside = new ArrayList<PkgEntry>(entries.size());
                for (int i = 0; i < entries.size(); i++) {
                    PkgEntry pe = entries.get(i);
                    if (isInsideDir(cfg.pkgDir, pe.name)) inside.add(pe);
                }
                entries = inside;
            }

            // The cheap stamp-only check is tried before the full check, which hashes every
            // baseline file. A full pass rewrites the stamp so that the next offline start can use
            // the cheap check.
            if (entries == null || entries.isEmpty()) {
                // 無網路 / manifest 全失敗：檢查 baseline SHA 都符合才算離線可用
                if (hasValidLocalVerifiedFiles(cfg.pkgDir, cfg.stampFileName, cfg.baselineEntries)) {
                    writePkgDirFileQuietly();
                    return new BootstrapResult(true, false, true, routeRef.get(),
                            0, 0, System.currentTimeMillis() - startMs, "", "");
                }
                // Reached when the stamp is missing or stale. This re-hashes every baseline file,
                // which requires each file to be present with the exact baseline size.
                if (verifyAllLocalFiles(cfg.pkgDir, cfg.baselineEntries, listener, routeRef.get())) {
                    writeVerifiedStamp(cfg.pkgDir, cfg.stampFileName, cfg.baselineEntries);
                    writePkgDirFileQuietly();
                    return new BootstrapResult(true, false, true, routeRef.get(),
                            0, 0, System.currentTimeMillis() - startMs, "", "");
                }
                // 既無網路、也無可用檔案
                return new BootstrapResult(false, false, false, routeRef.get(),
                        0, 0, System.currentTimeMillis() - startMs,
                        "無法取得資源清單，請檢查網路或切換線路 (" + safeMsg(lastErr) + ")",
                        "Unable to fetch resource manifest. Check network or toggle route (" + safeMsg(lastErr) + ")");
            }

            // 2) 對每個檔案走「fast-skip → SHA 秒驗 → 需要才下載」
            long totalSize     = sumSizes(entries);
            // Bytes of files already complete, whether accepted at planning time or finished in
            // the download loop. Progress for the current file is added on top of this.
            long doneBytes     = 0L;
            // Bytes already on disk in final and ".part" files, counted even for files that will
            // be downloaded again. The space check subtracts this from the configured floor.
            long resumePartial = 0L;

            // 預先判定哪些要下載
            boolean[] needDl = new boolean[entries.size()];
            // Loaded once for the whole plan. When the stamp is missing or unreadable this is
            // null, so matchesVerifiedStampEntry always fails and every correctly sized file gets
            // hashed.
            Map<String, Object> verifiedMap = loadVerifiedStampFilesMap(cfg.pkgDir, cfg.stampFileName);
            for (int i = 0; i < entries.size(); i++) {
                PkgEntry e   = entries.get(i);
                File     dst = new File(cfg.pkgDir, e.name);
                File     tmp = new File(cfg.pkgDir, e.name + ".part");
                if (dst.isFile()) resumePartial += dst.length();
                if (tmp.isFile()) resumePartial += tmp.length();
                // 先判 verified map，未命中再算 SHA。
                if (matchesVerifiedStampEntry(verifiedMap, dst, e)) {
                    needDl[i] = false;
                    doneBytes += e.size;
                    if (tmp.exists()) tmp.delete();
                    continue;
                }
                // Only files of exactly the expected size are hashed. A wrong-sized final file
                // falls through to download and stays in place until atomicReplace overwrites it.
                if (dst.isFile() && dst.length() == e.size) {
                    emit(listener, e.name, i + 1, entries.size(), doneBytes, totalSize, 0,
                            routeRef.get(),
                            "正在校驗本地檔案 " + e.name + "...",
                            "Verifying local file " + e.name + "...");
                    String got = sha256File(dst);
                    if (got != null && e.sha256.equalsIgnoreCase(got)) {
                        needDl[i] = false;
                        doneBytes += e.size;
                        if (tmp.exists()) tmp.delete();
                        continue;
                    }
                }
                needDl[i] = true;
            }

            // 空間預檢僅計算「尚需下載」部分
            long projectedNeed = 0L;
            // Counts the full size of each file still needed, without subtracting partial
            // progress. That part is covered by resumePartial in the rule below.
            for (int i = 0; i < entries.size(); i++) if (needDl[i]) projectedNeed += entries.get(i).size;
            if (projectedNeed > 0L) {
                long free = cfg.freeSpaceProvider != null
                        ? cfg.freeSpaceProvider.getAvailableBytes(cfg.pkgDir) : cfg.pkgDir.getUsableSpace();
                // The requirement is the larger of what must be fetched and the floor minus what
                // is already on disk. Example: floor 1503238554, resumePartial 1000000000,
                // projectedNeed 55011277 gives a rule of 503238554, so 400000000 free bytes fails.
                // The message always quotes minFreeBytes as the requirement.
                long rule = Math.max(projectedNeed, cfg.minFreeBytes - resumePartial);
                if (free >= 0L && free < rule) {
                    double needGB  = cfg.minFreeBytes / 1024.0 / 1024.0 / 1024.0;
                    double freeGB  = free / 1024.0 / 1024.0 / 1024.0;
                    String tcMsg   = String.format(Locale.US,
                            "儲存空間不足（可用 %.2f GB，至少需要 %.1f GB）", freeGB, needGB);
                    String enMsg   = String.format(Locale.US,
                            "Insufficient storage (%.2f GB free, at least %.1f GB required)",
                            freeGB, needGB);
                    return new BootstrapResult(false, false, false, routeRef.get(),
                            0, 0, System.currentTimeMillis() - startMs, tcMsg, enMsg);
                }
            }

            // These totals cover every file in this run and are reported in failure results as
            // well as the success result.
            int resume206 = 0;
            int shaFail   = 0;

            for (int i = 0; i < entries.size(); i++) {
                if (!needDl[i]) continue;
                PkgEntry e   = entries.get(i);
                File     dst = new File(cfg.pkgDir, e.name);
                File     tmp = new File(cfg.pkgDir, e.name + ".part");

                boolean ok        = false;
                int     attempt   = 0;
                // Per-file loop. It ends on success, on cancellation, or by returning a failure
                // once the retry count passes maxRetries. A route change restarts the body without
                // consuming a retry.
                while (!ok && !cancelled.get()) {
                    // Snapshots are taken before the attempt so that a route change made anywhere
                    // during it, including inside downloadWithResume, is detected afterwards.
                    int genSnap  = routeGeneration.get();
                    int cur      = routeRef.get();
                    String url   = e.urlForRoute(cur);
                    try {
                        // A ".part" file longer than the expected size cannot be a prefix of the
                        // file, so it is discarded and the download starts from zero.
                        if (tmp.isFile() && tmp.length() > e.size) tmp.delete();
                        long off = tmp.isFile() ? tmp.length() : 0L;
                        // When the ".part" file already has the full size, the download is skipped
                        // and the file goes straight to size and hash verification.
                        if (off < e.size) {
                            boolean r206 = downloadWithResume(url, tmp, off, e, i + 1, entries.size(),
                                    doneBytes, totalSize, cur, genSnap, listener);
                            if (r206) resume206++;
                        }
                        // downloadWithResume returns normally when it stops on cancel or a route
                        // change, so both cases have to be checked here before the size check
                        // would treat them as a short file.
                        if (cancelled.get()) break;
                        // The same file is retried on the new route. The ".part" file is kept, so
                        // the next request resumes from its current length.
                        if (routeGeneration.get() != genSnap) continue;

                        // A stream that ended early lands here. The failure is counted as a retry,
                        // and the next attempt resumes from the ".part" length.
                        if (!tmp.isFile() || tmp.length() != e.size) {
                            throw new IOException("Incomplete size " + (tmp.isFile() ? tmp.length() : 0) + " / " + e.size);
                        }

                        // While hashing, the progress shows this file as already complete.
                        emit(listener, e.name, i + 1, entries.size(),
                                doneBytes + e.size, totalSize, 0, cur,
                                "正在校驗 SHA-256: " + e.name + "...",
                                "Verifying SHA-256: " + e.name + "...");
                        String got = sha256File(tmp);
                        // A hash mismatch deletes the ".part" file so the next attempt starts from
                        // zero. The mismatch also consumes a retry.
                        if (got == null || !e.sha256.equalsIgnoreCase(got)) {
                            shaFail++;
                            tmp.delete();
                            throw new ShaMismatchException("SHA-256 mismatch for " + e.name);
                        }
                        // The verified ".part" file replaces the final file. doneBytes grows only
                        // after this succeeds.
                        if (!atomicReplace(tmp, dst)) {
                            throw new IOException("Atomic rename failed for " + e.name);
                        }
                        doneBytes += e.size;
                        ok = true;
                    } catch (Exception error) {
                        // An abort from cancel or setRoute usually surfaces here as an IOException
                        // from the disconnected stream. It is filtered out so it never counts as a
                        // retry.
                        if (cancelled.get()) break;
                        if (routeGeneration.get() != genSnap) continue;
                        String msg = safeMsg(error.getMessage());
                        // With maxRetries 3 a file gets four attempts. The fourth failure makes
                        // attempt 4, which is greater than 3, and the run returns a failure
                        // result.
                        attempt++;
                        if (attempt > cfg.maxRetries) {
                            long elapsed = System.currentTimeMillis() - startMs;
                            String tcMsg = "下載或校驗失敗 (" + e.name + "): " + msg;
                            String enMsg = "Download or verification failed (" + e.name + "): " + msg;
                            return new BootstrapResult(false, false, false, routeRef.get(),
                                    resume206, shaFail, elapsed, tcMsg, enMsg);
                        }
                        // Retry n waits retryBackoffMs[n-1], clamped to the last element. With
                        // {1500, 3000, 5000}, the three retries wait 1.5 s, 3 s and 5 s.
                        long backoff = (cfg.retryBackoffMs != null && cfg.retryBackoffMs.length > 0)
                                ? cfg.retryBackoffMs[Math.min(attempt - 1, cfg.retryBackoffMs.length - 1)]
                                : 1000L;
                        // Shows the bytes kept in ".part" (at most the file size) so the bar does
                        // not jump back while waiting.
                        long liveBytes = doneBytes + (tmp.isFile() ? Math.min(tmp.length(), e.size) : 0L);
                        emit(listener, e.name, i + 1, entries.size(),
                                liveBytes, totalSize, 0, routeRef.get(),
                                "連線中斷，第 " + attempt + "/" + cfg.maxRetries + " 次自動續傳...",
                                "Connection interrupted, auto-resuming (" + attempt + "/" + cfg.maxRetries + ")...");
                        // The wait ends early on cancel or a route change, so a route toggle
                        // during backoff takes effect at once.
                        sleepInterruptible(backoff, genSnap);
                    }
                }

                // The loop can end without success only through cancellation, so this is reported
                // as a cancelled download.
                if (!ok) {
                    long elapsed = System.currentTimeMillis() - startMs;
                    return new BootstrapResult(false, false, false, routeRef.get(),
                            resume206, shaFail, elapsed,
                            "下載已取消", "Download cancelled");
                }
            }

            // 3) 全部完成 → 落 stamp + 寫 pkgDir 檔
            writeVerifiedStamp(cfg.pkgDir, cfg.stampFileName, entries);
            // The stamp is written first, then the path file, so that both exist before the final
            // "ready" snapshot.
            writePkgDirFileQuietly();
            emit(listener, "", entries.size(), entries.size(), totalSize, totalSize, 0,
                    routeRef.get(),
                    "資源準備完成，正在啟動遊戲...",
                    "Resources ready, launching game...");
            long elapsed = System.currentTimeMillis() - startMs;
            // offlineVerified stays false on this path because the manifest was used.
            return new BootstrapResult(true, false, false, routeRef.get(),
                    resume206, shaFail, elapsed, "", "");
        }

        // ===== helpers =====

        private void sleepInterruptible(long ms, int genSnap) {
            // Polls in slices of 10 to 100 ms so that cancel and route changes are noticed
            // quickly. Example: a 1500 ms backoff is about fifteen 100 ms sleeps, and a remainder
            // of 5 ms still sleeps 10 ms. The catch consumes an interrupt and ends the wait early.
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                if (cancelled.get()) return;
                if (routeGeneration.get() != genSnap) return;
                try { Thread.sleep(Math.min(100L, Math.max(10L, end - System.currentTimeMillis()))); }
                catch (InterruptedException ignored) { return; }
            }
        }

        /**
         * Extends IOException so the retry loop's single catch treats a hash mismatch like any
         * other failed attempt.
         */
        private static final class ShaMismatchException extends IOException {
            ShaMismatchException(String m) { super(m); }
        }

        // ----- 內建 ISRG Root X1 + X2 -----
        // 伺服器憑證先以內建根憑證校驗，失敗再交給系統預設 TrustManager。
        private static volatile SSLSocketFactory sBundledSslFactory = null;

        /**
         * Lazy double-checked initialization on the volatile field. A built factory is cached for
         * the process. A failure returns null without caching, so the next connection tries to
         * build it again.
         */
        private static SSLSocketFactory getBundledIsrgSslFactory() {
            SSLSocketFactory cached = sBundledSslFactory;
            if (cached != null) return cached;
            synchronized (Engine.class) {
                if (sBundledSslFactory != null) return sBundledSslFactory;
                try {
                    TrustManagerFactory sysTmf = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    // The platform trust manager is kept as the fallback for chains that the
                    // bundled roots do not cover.
                    sysTmf.init((KeyStore) null); // null = default system keystore
                    X509TrustManager sysTrust = null;
                    for (TrustManager tm : sysTmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) { sysTrust = (X509TrustManager) tm; break; }
                    }
                    // An empty in-memory keystore that will hold only the two bundled roots.
                    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                    ks.load(null, null);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // ISRG Root X1 (RSA 4096) PEM，以 | 分隔行，執行期換成換行。
                    String isrgX1 = (
                            "-----BEGIN CERTIFICATE-----|MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw|" +
                            "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh|" +
                            "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4|" +
                            "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu|" +
                            "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY|" +
                            "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc|" +
                            "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+|" +
                            "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U|" +
                            "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW|" +
                            "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH|" +
                            "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC|" +
                            "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv|" +
                            "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn|" +
                            "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn|" +
                            "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw|" +
                            "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI|" +
                            "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV|" +
                            "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq|" +
                            "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL|" +
                            "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ|" +
                            "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK|" +
                            "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5|" +
                            "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur|" +
                            "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC|" +
                            "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc|" +
                            "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq|" +
                            "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA|" +
                            "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d|" +
                            "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=|" +
                            "-----END CERTIFICATE-----").replace("|", "\n");
                    // ISRG Root X2 (ECDSA P-384) PEM
                    String isrgX2 = (
                            "-----BEGIN CERTIFICATE-----|MIICGzCCAaGgAwIBAgIQQdKd0XLq7qeAwSxs6S+HUjAKBggqhkjOPQQDAzBPMQsw|" +
                            "CQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJuZXQgU2VjdXJpdHkgUmVzZWFyY2gg|" +
                            "R3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBYMjAeFw0yMDA5MDQwMDAwMDBaFw00|" +
                            "MDA5MTcxNjAwMDBaME8xCzAJBgNVBAYTAlVTMSkwJwYDVQQKEyBJbnRlcm5ldCBT|" +
                            "ZWN1cml0eSBSZXNlYXJjaCBHcm91cDEVMBMGA1UEAxMMSVNSRyBSb290IFgyMHYw|" +
                            "EAYHKoZIzj0CAQYFK4EEACIDYgAEzZvVn4CDCuwJSvMWSj5cz3es3mcFDR0HttwW|" +
                            "+1qLFNvicWDEukWVEYmO6gbf9yoWHKS5xcUy4APgHoIYOIvXRdgKam7mAHf7AlF9|" +
                            "ItgKbppbd9/w+kHsOdx1ymgHDB/qo0IwQDAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0T|" +
                            "AQH/BAUwAwEB/zAdBgNVHQ4EFgQUfEKWrt5LSDv6kviejM9ti6lyN5UwCgYIKoZI|" +
                            "zj0EAwMDaAAwZQIwe3lORlCEwkSHRhtFcP9Ymd70/aTSVaYgLXTWNLxBo1BfASdW|" +
                            "tL4ndQavEi51mI38AjEAi/V3bNTIZargCyzuFJ0nN6T5U6VR5CmD1/iQMVtCnwr1|" +
                            "/q4AaOeMSQ+2b1tbFfLn|" +
                            "-----END CERTIFICATE-----").replace("|", "\n");
                    // The two roots are stored under fixed aliases in the in-memory keystore; the
                    // keystore is never written to disk.
                    ks.setCertificateEntry("isrg_root_x1",
                            cf.generateCertificate(new ByteArrayInputStream(isrgX1.getBytes(StandardCharsets.US_ASCII))));
                    ks.setCertificateEntry("isrg_root_x2",
                            cf.generateCertificate(new ByteArrayInputStream(isrgX2.getBytes(StandardCharsets.US_ASCII))));

                    // Builds a trust manager that trusts only the keystore with the two bundled
                    // roots.
                    TrustManagerFactory bundledTmf = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    bundledTmf.init(ks);
                    X509TrustManager bundledTrust = null;
                    for (TrustManager tm : bundledTmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) { bundledTrust = (X509TrustManager) tm; break; }
                    }
                    // bind to local finals for anonymous TrustManager closure
                    final X509TrustManager platformRef = sysTrust;
                    final X509TrustManager isrgRef     = bundledTrust;
                    // combined TM：先試 bundled ISRG，失敗 fallback 到 platform default。
                    X509TrustManager combined = new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x,
                                                       String authType) throws CertificateException {
                            // Client-certificate checks only go to the platform manager. Without
                            // one, every client chain is accepted.
                            if (platformRef != null) platformRef.checkClientTrusted(x, authType);
                        }
                        @Override
                        public void checkServerTrusted(X509Certificate[] x,
                                                       String authType) throws CertificateException {
                            // A server chain is accepted if either the bundled roots or the
                            // platform trusts it. The bundled check runs first, and its error is
                            // rethrown only when no platform manager exists.
                            CertificateException bundledErr = null;
                            if (isrgRef != null) {
                                try {
                                    isrgRef.checkServerTrusted(x, authType);
                                    return;
                                } catch (CertificateException e) { bundledErr = e; }
                            }
                            if (platformRef != null) {
                                platformRef.checkServerTrusted(x, authType);
                                return;
                            }
                            if (bundledErr != null) throw bundledErr;
                            throw new CertificateException("No X509TrustManager available");
                        }
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            // The accepted issuers are the bundled roots followed by the platform
                            // list. Duplicates are kept as they are.
                            List<X509Certificate> a = new ArrayList<X509Certificate>();
                            if (isrgRef != null) { for (X509Certificate c : isrgRef.getAcceptedIssuers()) a.add(c); }
                            if (platformRef != null) { for (X509Certificate c : platformRef.getAcceptedIssuers()) a.add(c); }
                            return a.toArray(new X509Certificate[0]);
                        }
                    };
                    // The context gets only the combined trust manager and no key managers, so no
                    // client certificate is offered.
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, new TrustManager[]{ combined }, new SecureRandom());
                    sBundledSslFactory = ctx.getSocketFactory();
                } catch (Exception e) {
                    // 建立失敗 → 回 null，連線改用平台預設。
                    return null;
                }
                return sBundledSslFactory;
            }
        }

        /** 開 HttpURLConnection；https 時套用內建 ISRG SSLSocketFactory。 */
        private static HttpURLConnection openHttpConnection(String url) throws IOException {
            // Only HTTPS connections get the custom factory. When it could not be built, the
            // platform default stays in place.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                SSLSocketFactory sf = getBundledIsrgSslFactory();
                if (sf != null) ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
            }
            return conn;
        }

        /**
         * One GET for the manifest. Only 200 is accepted, the body is capped, and it is decoded as
         * UTF-8. The connection is published in activeConn so that cancel or a route change can
         * abort a stalled request.
         */
        private String fetchSmallText(String url) throws IOException {
            HttpURLConnection conn = null;
            InputStream input = null;
            try {
                conn = openHttpConnection(url);
                activeConn = conn;
                conn.setRequestMethod("GET");
                // manifest 用較短的 timeout 上限
                conn.setConnectTimeout(Math.min(cfg.connectTimeoutMs, 4000));
                conn.setReadTimeout(Math.min(cfg.readTimeoutMs, 6000));
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("User-Agent", KopStrCrypt.d(119));
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                input = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int    n;
                while ((n = input.read(b)) != -1) {
                    bos.write(b, 0, n);
                    // The size is checked after each write, so a body can pass 512 KiB by up to
                    // one 4096-byte buffer before this throws.
                    if (bos.size() > 512 * 1024) throw new IOException("Manifest too large");
                }
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Clearing the field first keeps a later abort from disconnecting a connection
                // that is already finished.
                activeConn = null;
                closeQuietly(input);
                if (conn != null) conn.disconnect();
            }
        }

        // 以 Range header 續傳；Accept-Encoding: identity 關掉壓縮，確保位元組偏移對得上。
        // 回傳 true 表示本次為 HTTP 206 續傳。
        private boolean downloadWithResume(String url, File tmp, long off,
                                           PkgEntry entry, int fileIdx, int total,
                                           long totalDoneBefore, long totalSize,
                                           int route, int genSnap,
                                           ProgressListener listener) throws IOException {
            // Appends to or rewrites the ".part" file and returns whether the server honored the
            // Range request. It returns normally when cancel or a route change stops the read, and
            // it throws for HTTP errors, bad Content-Range values and stream failures. The caller
            // checks the final size.
            HttpURLConnection conn = null;
            InputStream input = null;
            FileOutputStream output = null;
            boolean resumed = false;
            try {
                conn = openHttpConnection(url);
                activeConn = conn;
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(cfg.connectTimeoutMs);
                conn.setReadTimeout(cfg.readTimeoutMs);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("User-Agent", KopStrCrypt.d(119));
                // Asking for no compression makes the received bytes match file offsets, which a
                // Range resume relies on.
                conn.setRequestProperty("Accept-Encoding", "identity");
                // The Range header is sent only for a resume; offset 0 makes a plain GET.
                if (off > 0L) conn.setRequestProperty("Range", "bytes=" + off + "-");

                int code = conn.getResponseCode();
                // A 206 response counts only when a range was requested.
                if (code == HttpURLConnection.HTTP_PARTIAL && off > 0L) {
                    resumed = true;
                    // 確認 Content-Range 起點 == off
                    String cr = conn.getHeaderField("Content-Range");
                    // A Content-Range header that starts anywhere but the requested offset is
                    // rejected, so that data is not spliced at the wrong position. A missing
                    // header is accepted.
                    if (cr != null && !cr.startsWith("bytes " + off + "-")) {
                        throw new IOException("Unexpected Content-Range: " + cr);
                    }
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // 伺服器未接受 Range：整段重下（不續傳）。
                    off = 0L;
                } else if (code == 416 && off > 0L) {
                    // 範圍無效：刪除 .part，下次重試從頭下載。
                    tmp.delete();
                    // The ".part" file is gone before the throw, so after the backoff the next
                    // attempt starts at offset 0. This still consumes a retry.
                    throw new IOException("HTTP 416 range reset");
                } else {
                    // This includes 206 to a request without Range and 416 at offset 0.
                    throw new IOException("HTTP " + code);
                }

                input  = new BufferedInputStream(conn.getInputStream(), 64 * 1024);
                // Appends only for an honored resume. A 200 reply resets the offset to 0, so the
                // existing ".part" file is truncated and rewritten. A name in a subfolder gets its
                // folder first.
                File parent = tmp.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                output = new FileOutputStream(tmp, off > 0L);

                byte[] buffer = new byte[64 * 1024];
                int    len;
                // Counting starts at the offset, so progress and speed include the bytes kept from
                // earlier attempts.
                long   done     = off;
                long   lastSize = off;
                long   lastTs   = System.currentTimeMillis();
                long   lastEmit = 0L;
                double speed    = 0.0;
                emit(listener, entry.name, fileIdx, total,
                        totalDoneBefore + done, totalSize, 0, route,
                        resumed ? "斷點續傳中: " + entry.name : "正在下載: " + entry.name,
                        resumed ? "Resuming (HTTP 206): " + entry.name : "Downloading: " + entry.name);
                // The cancel and generation checks come before each read, so an abort ends the
                // loop without throwing. The caller then sees the flags or a short file.
                while (!cancelled.get() && routeGeneration.get() == genSnap
                        && (len = input.read(buffer)) != -1) {
                    if (len <= 0) continue;
                    output.write(buffer, 0, len);
                    done += len;
                    long now = System.currentTimeMillis();
                    long dt  = now - lastTs;
                    // Speed is measured over windows of at least 400 ms. Example: 2,000,000 bytes
                    // in 500 ms gives 4,000,000 bytes per second.
                    if (dt >= 400L) {
                        speed    = (done - lastSize) * 1000.0 / dt;
                        lastSize = done;
                        lastTs   = now;
                    }
                    // Updates are limited to about one every 150 ms, plus one when the file
                    // reaches its full size, so the UI thread is not flooded.
                    if (now - lastEmit >= 150L || done >= entry.size) {
                        emit(listener, entry.name, fileIdx, total,
                                totalDoneBefore + Math.min(done, entry.size), totalSize,
                                speed, route,
                                "正在下載: " + entry.name, "Downloading: " + entry.name);
                        lastEmit = now;
                    }
                }
                // Flush and fsync before the caller checks the size and hashes the file. A sync
                // failure is ignored.
                output.flush();
                try { output.getFD().sync(); } catch (Throwable ignored) { }
            } finally {
                activeConn = null;
                closeQuietly(output);
                closeQuietly(input);
                if (conn != null) conn.disconnect();
            }
            // Reported as true even when the resumed transfer is later rejected by the size or
            // hash check.
            return resumed;
        }

        /** 離線路徑：逐一校驗 baseline 檔案的大小與 SHA-256。 */
        private static boolean verifyAllLocalFiles(File dir, List<PkgEntry> entries,
                                                   ProgressListener listener, int route) {
            // Hashes every baseline file, failing on the first one that is missing, wrongly sized
            // or mismatched. The size check comes first so that files of the wrong size are never
            // hashed.
            if (dir == null || entries == null || entries.isEmpty()) return false;
            long totalSize = sumSizes(entries);
            long done = 0L;
            for (int i = 0; i < entries.size(); i++) {
                PkgEntry e = entries.get(i);
                File f     = new File(dir, e.name);
                if (!f.isFile() || f.length() != e.size) return false;
                emit(listener, e.name, i + 1, entries.size(), done, totalSize, 0, route,
                        "離線校驗本地資源 " + e.name + "...",
                        "Verifying offline resource " + e.name + "...");
                String got = sha256File(f);
                if (got == null || !e.sha256.equalsIgnoreCase(got)) return false;
                done += e.size;
            }
            return true;
        }

        /**
         * Writes the package directory path plus a newline. Every failure is swallowed, so a
         * missing path file never fails a run.
         */
        private void writePkgDirFileQuietly() {
            if (cfg.pkgDirFile == null || cfg.pkgDir == null) return;
            try {
                File parent = cfg.pkgDirFile.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                writeTextAtomic(cfg.pkgDirFile, cfg.pkgDir.getAbsolutePath() + "\n");
            } catch (Throwable ignore) { }
        }

        /**
         * Records each file's current on-disk size and mtime with the manifest hash in lowercase;
         * it does not re-hash. Later checks compare size and mtime exactly, so touching a file
         * invalidates its entry. Any failure leaves the old stamp in place.
         */
        private static void writeVerifiedStamp(File dir, String stampFile, List<PkgEntry> entries) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("{\n  \"schema\": 1,\n  \"files\": {\n");
                for (int i = 0; i < entries.size(); i++) {
                    PkgEntry e = entries.get(i);
                    File f = new File(dir, e.name);
                    sb.append("    \"").append(escapeJson(e.name)).append("\": {")
                      .append("\"size\": ").append(f.length())
                      .append(", \"mtime\": ").append(f.lastModified())
                      .append(", \"sha256\": \"").append(escapeJson(e.sha256.toLowerCase(Locale.US)))
                      .append("\"}");
                    // A comma goes after every entry except the last, so the output is valid JSON
                    // that MiniJson can read back.
                    if (i + 1 < entries.size()) sb.append(",");
                    sb.append("\n");
                }
                sb.append("  }\n}\n");
                writeTextAtomic(new File(dir, stampFile), sb.toString());
            } catch (Throwable ignore) { }
        }

        /**
         * Writes to a sibling ".tmp" file, syncs and closes it, then moves it over the target.
         * Readers see the old content or the new content, never a partial write.
         */
        public static void writeTextAtomic(File target, String text) throws IOException {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            File tmp = new File(parent, target.getName() + ".tmp");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tmp, false);
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                try { out.getFD().sync(); } catch (Throwable ignored) { }
                out.close();
                // Set to null after the explicit close so that the finally block does not close
                // the stream a second time.
                out = null;
                atomicReplace(tmp, target);
            } finally {
                closeQuietly(out);
            }
        }

        /**
         * A plain rename is tried first. If it fails and the target exists, the target is deleted
         * and the rename is tried again; between those two steps the target does not exist.
         */
        private static boolean atomicReplace(File src, File dst) {
            if (src.renameTo(dst)) return true;
            // fallback: dst 存在時先刪再改名。
            if (dst.exists()) {
                if (!dst.delete()) return false;
                return src.renameTo(dst);
            }
            // A rename that fails while no target exists returns false.
            return false;
        }

        /**
         * Expects {"files":[{"name","size","sha256","url","cn_url"}]}. Returns null when the root
         * is not an object or "files" is not an array, and silently skips invalid items. Example:
         * {"name":"a","size":"10","sha256":<64 chars>,"url":"u"} gives PkgEntry("a", 10, hash,
         * "u", "u"), because a numeric string is accepted as size and cn_url defaults to url.
         */
        public static List<PkgEntry> parseManifestEntries(String body) {
            Object root = new MiniJson(body).parseValue();
            if (!(root instanceof Map)) return null;
            Map<?, ?> obj = (Map<?, ?>) root;
            Object filesObj = obj.get("files");
            if (!(filesObj instanceof List)) return null;
            List<?> arr = (List<?>) filesObj;
            List<PkgEntry> out = new ArrayList<PkgEntry>(arr.size());
            for (int i = 0; i < arr.size(); i++) {
                Object item = arr.get(i);
                if (!(item instanceof Map)) continue;
                Map<?, ?> en = (Map<?, ?>) item;
                String name   = asString(en.get("name"), "");
                long   size   = asLong(en.get("size"), -1L);
                String sha    = asString(en.get("sha256"), "");
                String url    = asString(en.get("url"), "");
                String cnUrl  = asString(en.get("cn_url"), url);
                // The hash is checked only for length, not for hex digits. A bad value just never
                // matches sha256File output.
                if (name.length() > 0 && size > 0 && sha.length() == 64 && url.length() > 0) {
                    out.add(new PkgEntry(name, size, sha, url, cnUrl));
                }
            }
            return out;
        }

        /** stamp 中每個條目的大小、mtime 與本地檔案一致且 sha256 為 64 位 hex 時回 true。 */
        public static boolean hasValidLocalVerifiedFiles(File dir, String stampFile, List<PkgEntry> entries) {
            // A check from the stamp alone, with no hashing, which keeps it cheap enough for every
            // start. From the entries only the names are used. Stamp sizes and mtimes must match
            // the files on disk, and each stamp hash must be 64 hex characters.
            if (dir == null || !dir.isDirectory() || entries == null || entries.isEmpty()) return false;
            Map<String, Object> files = loadVerifiedStampFilesMap(dir, stampFile);
            if (files == null) return false;
            for (int i = 0; i < entries.size(); i++) {
                String name = entries.get(i).name;
                Object metaObj = files.get(name);
                if (!(metaObj instanceof Map)) return false;
                Map<?, ?> m = (Map<?, ?>) metaObj;
                long size = asLong(m.get("size"), -1L);
                long mt   = asLong(m.get("mtime"), -1L);
                String sha = asString(m.get("sha256"), "");
                if (size <= 0 || sha.length() != 64) return false;
                // Accepts either letter case, because the comparisons against computed hashes
                // ignore case.
                for (int k = 0; k < sha.length(); k++) {
                    char c = sha.charAt(k);
                    boolean hx = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
                    if (!hx) return false;
                }
                File f = new File(dir, name);
                if (!f.isFile()) return false;
                if (f.length() != size) return false;
                // The mtime must match to the millisecond. Any rewrite or touch of the file since
                // the stamp was written fails this check.
                if (f.lastModified() != mt) return false;
            }
            return true;
        }

        /** 依 stamp JSON 比對所有條目的 {size, mtime, sha256}；全部一致才可 fast-skip。 */
        public static boolean canFastSkip(File dir, String stampFile, List<PkgEntry> entries) {
            // Like hasValidLocalVerifiedFiles, but it also requires the stamp hash to equal the
            // entry's hash whenever the entry carries a 64-character hash. Any exception while
            // reading or parsing returns false.
            if (dir == null || !dir.isDirectory() || entries == null || entries.isEmpty()) return false;
            File stamp = new File(dir, stampFile);
            if (!stamp.isFile()) return false;
            try {
                String body = readTextFile(stamp);
                Object root = new MiniJson(body).parseValue();
                if (!(root instanceof Map)) return false;
                Map<?, ?> obj = (Map<?, ?>) root;
                Object filesObj = obj.get("files");
                if (!(filesObj instanceof Map)) return false;
                Map<?, ?> files = (Map<?, ?>) filesObj;
                for (int i = 0; i < entries.size(); i++) {
                    PkgEntry e = entries.get(i);
                    Object metaObj = files.get(e.name);
                    if (!(metaObj instanceof Map)) return false;
                    Map<?, ?> m = (Map<?, ?>) metaObj;
                    long size = asLong(m.get("size"), -1L);
                    long mt   = asLong(m.get("mtime"), -1L);
                    String sha = asString(m.get("sha256"), "");
                    if (size <= 0 || sha.length() != 64) return false;
                    if (e.sha256 != null && e.sha256.length() == 64
                            && !e.sha256.equalsIgnoreCase(sha)) return false;
                    File f = new File(dir, e.name);
                    if (!f.isFile()) return false;
                    if (f.length() != size) return false;
                    if (f.lastModified() != mt) return false;
                }
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Streams the file in 64 KiB chunks and returns lowercase hex. Any failure, such as a
         * missing file or a read error, returns null, which every caller treats as a mismatch.
         */
        public static String sha256File(File f) {
            BufferedInputStream in = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                in = new BufferedInputStream(new FileInputStream(f), 64 * 1024);
                byte[] buffer = new byte[64 * 1024];
                int    len;
                while ((len = in.read(buffer)) != -1) {
                    if (len > 0) digest.update(buffer, 0, len);
                }
                byte[] hash = digest.digest();
                StringBuilder sb = new StringBuilder(64);
                for (int i = 0; i < hash.length; i++) {
                    // The mask turns the signed byte into 0 to 255, and values below 16 get a
                    // leading zero. Example: byte 0x0a becomes "0a", so the output is always 64
                    // characters.
                    int v = hash[i] & 0xFF;
                    if (v < 0x10) sb.append('0');
                    sb.append(Integer.toHexString(v));
                }
                return sb.toString();
            } catch (Exception ignored) {
                return null;
            } finally {
                closeQuietly(in);
            }
        }

        /**
         * Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops
         * a sibling such as "pkg2" from matching "pkg". Example: dir /data/pkg with name "../x"
         * resolves to /data/x and is rejected. A name resolving to the directory itself is
         * rejected too.
         */
        private static boolean isInsideDir(File dir, String name) {
            if (dir == null || name == null || name.length() == 0) return false;
            try {
                String base = dir.getCanonicalPath();
                String path = new File(dir, name).getCanonicalPath();
                return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * A null list counts as zero bytes.
         */
        private static long sumSizes(List<PkgEntry> list) {
            long s = 0L;
            if (list != null) for (int i = 0; i < list.size(); i++) s += list.get(i).size;
            return s;
        }

        /**
         * A null listener makes every progress report a no-op, which lets the offline helpers be
         * called without a UI.
         */
        private static void emit(ProgressListener listener, String file, int idx, int total,
                                 long done, long all, double speed, int route,
                                 String tc, String en) {
            if (listener == null) return;
            try {
                listener.onProgress(new ProgressSnapshot(file, idx, total, done, all, speed, route, tc, en));
            } catch (Throwable ignore) { /* ignore listener throw */ }
        }

        /**
         * Reads the whole file as UTF-8 with no size limit; only stamp files are read this way.
         */
        private static String readTextFile(File file) throws IOException {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) bos.write(b, 0, n);
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                closeQuietly(in);
            }
        }

        /**
         * Returns the stamp's "files" object or null when the stamp is absent, unreadable or
         * shaped differently. The cast is unchecked, so values can be any JSON type and callers
         * test each one with instanceof Map.
         */
        @SuppressWarnings("unchecked")
        public static Map<String, Object> loadVerifiedStampFilesMap(File dir, String stampName) {
            if (dir == null || !dir.isDirectory() || stampName == null) return null;
            File stamp = new File(dir, stampName);
            if (!stamp.isFile()) return null;
            try {
                String body = readTextFile(stamp);
                Object root = new MiniJson(body).parseValue();
                if (!(root instanceof Map)) return null;
                Map<?, ?> mp = (Map<?, ?>) root;
                Object filesObj = mp.get("files");
                if (!(filesObj instanceof Map)) return null;
                return (Map<String, Object>) filesObj;
            } catch (Throwable t) {
                return null;
            }
        }

        /** 從 verified map 取單一條目的 sha256（無/非法回空字串）。 */
        @SuppressWarnings("unchecked")
        public static String extractStampSha(Map<String, Object> files, String name) {
            // Returns an empty string when the map, the name or the entry is missing, so callers
            // can pass the result straight to a hex-format check.
            if (files == null || name == null) return "";
            Object om = files.get(name);
            if (!(om instanceof Map)) return "";
            return asString(((Map<String, Object>) om).get("sha256"), "");
        }

        /**
         * The check used per file while planning. The stamp size must equal both the entry size
         * and the current file length, the mtime must match exactly, and the stamp hash must equal
         * the entry hash when the entry has a 64-character one. The file is not hashed here.
         */
        @SuppressWarnings("unchecked")
        public static boolean matchesVerifiedStampEntry(Map<String, Object> files,
                                                        File target, PkgEntry entry) {
            if (files == null || target == null || entry == null || !target.isFile()) return false;
            Object metaObj = files.get(entry.name);
            if (!(metaObj instanceof Map)) return false;
            Map<String, Object> meta = (Map<String, Object>) metaObj;
            long size = asLong(meta.get("size"), -1L);
            long mtime = asLong(meta.get("mtime"), -1L);
            String sha = asString(meta.get("sha256"), "");
            if (size <= 0 || size != entry.size || sha.length() != 64) return false;
            if (entry.sha256 != null && entry.sha256.length() == 64
                    && !entry.sha256.equalsIgnoreCase(sha)) return false;
            return target.length() == size && target.lastModified() == mtime;
        }

        /**
         * Anything that is not a String, including numbers and null, yields the default.
         */
        private static String asString(Object o, String dflt) {
            return o instanceof String ? (String) o : dflt;
        }

        /**
         * Numbers are truncated with longValue, so 10.9 becomes 10. Strings must parse as whole
         * numbers, so "1.5" yields the default.
         */
        private static long asLong(Object o, long dflt) {
            if (o instanceof Number) return ((Number) o).longValue();
            if (o instanceof String) {
                try { return Long.parseLong((String) o); } catch (Exception ignore) { return dflt; }
            }
            return dflt;
        }

        /**
         * Escapes only backslash and double quote, which is enough for MiniJson.parseString to
         * read names and hashes back unchanged.
         */
        private static String escapeJson(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' || c == '"') sb.append('\\');
                sb.append(c);
            }
            return sb.toString();
        }

        /**
         * Gives exceptions without a message a readable text for the failure strings shown to the
         * user.
         */
        private static String safeMsg(String m) {
            return (m == null || m.length() == 0) ? "I/O error" : m;
        }

        private static void closeQuietly(Closeable c) {
            if (c != null) try { c.close(); } catch (Throwable ignore) { }
        }

        /** 極簡 JSON 解析器；覆蓋 object / array / string / number / boolean / null。 */
        private static final class MiniJson {
            /**
             * Parses the manifest body and the stamp. Malformed input never loops forever: each
             * parse method stops at the first unexpected character and returns what it has read so
             * far.
             */
            private final String text;
            /**
             * A shared cursor that each parse method advances past what it consumed.
             */
            private int pos;

            MiniJson(String text) {
                this.text = (text == null) ? "" : text;
                this.pos  = 0;
            }

            /**
             * Dispatches on the first character after whitespace. The end of the text and the
             * literal null both return Java null, so Map.get cannot tell them apart. Anything
             * unrecognized goes to parseNumber.
             */
            Object parseValue() {
                skipWs();
                if (pos >= text.length()) return null;
                char c = text.charAt(pos);
                if (c == '{') return parseObject();
                if (c == '[') return parseArray();
                if (c == '"') return parseString();
                if (c == 't' && text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
                if (c == 'f' && text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
                if (c == 'n' && text.startsWith("null", pos)) { pos += 4; return null; }
                return parseNumber();
            }

            /**
             * A LinkedHashMap keeps key order, and a repeated key keeps its last value. A missing
             * colon, comma or closing brace ends the object early without an error.
             */
            private Map<String, Object> parseObject() {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                pos++;
                skipWs();
                if (pos < text.length() && text.charAt(pos) == '}') { pos++; return m; }
                while (pos < text.length()) {
                    skipWs();
                    if (pos >= text.length() || text.charAt(pos) != '"') break;
                    String key = parseString();
                    skipWs();
                    if (pos >= text.length() || text.charAt(pos) != ':') break;
                    pos++;
                    Object val = parseValue();
                    m.put(key, val);
                    skipWs();
                    if (pos < text.length() && text.charAt(pos) == ',') { pos++; continue; }
                    if (pos < text.length() && text.charAt(pos) == '}') { pos++; }
                    break;
                }
                return m;
            }

            /**
             * After each element, anything other than a comma ends the array. An element that
             * consumed nothing therefore cannot cause an endless loop.
             */
            private List<Object> parseArray() {
                List<Object> list = new ArrayList<Object>();
                pos++;
                skipWs();
                if (pos < text.length() && text.charAt(pos) == ']') { pos++; return list; }
                while (pos < text.length()) {
                    list.add(parseValue());
                    skipWs();
                    if (pos < text.length() && text.charAt(pos) == ',') { pos++; continue; }
                    if (pos < text.length() && text.charAt(pos) == ']') { pos++; }
                    break;
                }
                return list;
            }

            private String parseString() {
                pos++; // opening quote
                StringBuilder sb = new StringBuilder();
                while (pos < text.length()) {
                    char c = text.charAt(pos++);
                    if (c == '"') break;
                    if (c == '\\' && pos < text.length()) {
                        char n = text.charAt(pos++);
                        switch (n) {
                            case '"':  sb.append('"');  break;
                            case '\\': sb.append('\\'); break;
                            case '/':  sb.append('/');  break;
                            case 'n':  sb.append('\n'); break;
                            case 'r':  sb.append('\r'); break;
                            case 't':  sb.append('\t'); break;
                            case 'b':  sb.append('\b'); break;
                            case 'f':  sb.append('\f'); break;
                            case 'u':
                                if (pos + 4 <= text.length()) {
                                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                                    pos += 4;
                                }
                                break;
                            default:   break;
                        }
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            }

            /**
             * Scans an optional sign, digits and the characters . e E + -; any of those except the
             * leading sign makes the result a Double. Example: "1503238554" gives a Long, "1.5e3"
             * gives 1500.0, and "-" alone fails to parse and gives 0L.
             */
            private Number parseNumber() {
                int start = pos;
                if (pos < text.length() && text.charAt(pos) == '-') pos++;
                boolean isF = false;
                while (pos < text.length()) {
                    char c = text.charAt(pos);
                    if (c >= '0' && c <= '9') pos++;
                    else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') { isF = true; pos++; }
                    else break;
                }
                String n = text.substring(start, pos);
                try {
                    return isF ? (Number) Double.valueOf(n) : Long.valueOf(n);
                } catch (Exception ignore) {
                    return 0L;
                }
            }

            /**
             * Only space, tab, CR and LF count as whitespace.
             */
            private void skipWs() {
                while (pos < text.length()) {
                    char c = text.charAt(pos);
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n') pos++;
                    else break;
                }
            }
        }
    }

    // ---------- JNI / SharedPreferences ----------

    public static native void nativeSetPkgDir(String path);

    public static native String nativeGetPkgDir();

    /** 啟動早期以 Os.setenv 設定資源目錄與 pkgDir 檔路徑的環境變數。 */
    public static void syncEarlyEnv(Context ctx) {
        // Sets the directory and path-file variables from getFilesDir() before any check or
        // download, so native code that starts early sees the paths even before the files are
        // ready. Both values overwrite existing ones, and any failure is ignored.
        if (ctx == null) return;
        try {
            File filesDir = ctx.getFilesDir();
            if (filesDir == null) return;
            File dir     = new File(filesDir, pkgSubdirName());
            File pkgFile = new File(filesDir, pkgDirFileName());
            Os.setenv(KopStrCrypt.d(102), dir.getAbsolutePath(), true);
            Os.setenv(KopStrCrypt.d(103), pkgFile.getAbsolutePath(), true);
        } catch (Throwable ignore) {
        }
    }

    /**
     * 將 pkgDir 路徑寫入 filesDir 下的 pkgDir 檔並設定環境變數，再透過 JNI 通知原生端；
     * 原生方法尚未連結時先 loadLibrary 再重試一次。
     */
    public static void publishPkgDir(Context context, File pkgDir) {
        // First writes the path file and sets both environment variables, then tells the native
        // side. The native call has its own try, so a failure writing the file or setting the
        // variables does not skip it. On UnsatisfiedLinkError it loads the library named by
        // KopStrCrypt.d(66) and retries once.
        if (pkgDir == null) return;
        String absPath = pkgDir.getAbsolutePath();
        try {
            if (context != null) {
                File filesDir = context.getFilesDir();
                if (filesDir != null) {
                    // getFilesDir may point at a directory that is not there yet, and
                    // writeTextAtomic needs the parent to exist.
                    if (!filesDir.exists()) filesDir.mkdirs();
                    File pkgFile = new File(filesDir, pkgDirFileName());
                    Engine.writeTextAtomic(pkgFile, absPath + "\n");
                    Os.setenv(KopStrCrypt.d(103), pkgFile.getAbsolutePath(), true);
                }
            }
            Os.setenv(KopStrCrypt.d(102), absPath, true);
        } catch (Throwable ignore) {
        }
        try {
            nativeSetPkgDir(absPath);
        } catch (UnsatisfiedLinkError err) {
            try {
                System.loadLibrary(KopStrCrypt.d(66));
                nativeSetPkgDir(absPath);
            } catch (Throwable ignore) {}
        } catch (Throwable ignore) {
        }
    }

    /**
     * Any stored value other than ROUTE_CN, and any failure, gives ROUTE_GLOBAL.
     */
    private static int loadSavedRoute(Context context) {
        if (context == null) return ROUTE_GLOBAL;
        try {
            SharedPreferences prefs = context.getSharedPreferences(KopStrCrypt.d(104), Context.MODE_PRIVATE);
            return prefs.getInt(KopStrCrypt.d(105), ROUTE_GLOBAL) == ROUTE_CN ? ROUTE_CN : ROUTE_GLOBAL;
        } catch (Throwable ignore) {
            return ROUTE_GLOBAL;
        }
    }

    /**
     * apply() writes asynchronously, so the click handler that calls this does not block the UI
     * thread.
     */
    private static void saveRoute(Context context, int route) {
        if (context == null) return;
        try {
            context.getSharedPreferences(KopStrCrypt.d(104), Context.MODE_PRIVATE)
                .edit().putInt(KopStrCrypt.d(105), route == ROUTE_CN ? ROUTE_CN : ROUTE_GLOBAL).apply();
        } catch (Throwable ignore) { }
    }

    /** 以 StatFs 取可用空間；任何失敗回 Long.MAX_VALUE（等同略過空間檢查）。 */
    private static long queryAvailableBytes(File dir) {
        // The package directory may not exist on a first start, so the walk goes up to the nearest
        // existing ancestor for StatFs. Example: a missing .../files/pkg is measured at .../files.
        // Failures give Long.MAX_VALUE, which always passes the space check.
        try {
            File probe = dir;
            while (probe != null && !probe.exists()) probe = probe.getParentFile();
            if (probe == null) return Long.MAX_VALUE;
            return new StatFs(probe.getAbsolutePath()).getAvailableBytes();
        } catch (Throwable ignore) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Converts density-independent units to pixels, truncating the fraction.
     */
    private static int dp(Context c, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    // ---------- 進度 overlay UI ----------

    private static final class OverlayUI {
        /**
         * attachOverlayUI fills all of these. When SDLActivity.mLayout is null they stay null, and
         * the worker's callbacks test root, statusView and retryBtn for null before using them.
         */
        View        root;
        TextView    titleView;
        TextView    subtitleView;
        TextView    fileView;
        ProgressBar progressBar;
        TextView    percentView;
        TextView    bytesView;
        TextView    speedView;
        TextView    statusView;
        TextView    routeBtn;
        TextView    langBtn;
        TextView    retryBtn;
    }

    /**
     * Lets at most one worker run. ensureReadyAndBoot and the retry button claim it with
     * compareAndSet, and the worker clears it before handling its result.
     */
    private static final AtomicBoolean sDownloadRunning = new AtomicBoolean(false);

    /**
     * Copies the stamp hashes of the second and third baseline names into a separate preferences
     * file. Only values that pass LangSwitchManager.isHex64 are written, and commit() writes them
     * synchronously on the worker thread.
     */
    private static void persistTrustedShasFromStamp(Context ctx, File pkgDir) {
        if (ctx == null || pkgDir == null) return;
        try {
            java.util.Map<String, Object> files = Engine.loadVerifiedStampFilesMap(pkgDir, verifiedStampFileName());
            if (files == null) return;
            String exeSha  = Engine.extractStampSha(files, KopStrCrypt.d(13));
            String addonSha = Engine.extractStampSha(files, KopStrCrypt.d(84));
            SharedPreferences.Editor e = ctx.getSharedPreferences(KopStrCrypt.d(122), Context.MODE_PRIVATE).edit();
            boolean changed = false;
            if (LangSwitchManager.isHex64(exeSha))  { e.putString(KopStrCrypt.d(123), exeSha);  changed = true; }
            if (LangSwitchManager.isHex64(addonSha)) { e.putString(KopStrCrypt.d(124), addonSha); changed = true; }
            if (changed) e.commit();
        } catch (Throwable ignore) { }
    }

    /**
     * Runs on the worker thread after a successful run. It sets the process flag, stores the
     * hashes and publishes the path. It then posts UI work that publishes again, removes the
     * overlay, calls noUpdate and checks for app updates. If posting throws, that work runs on the
     * current thread.
     */
    private static void releaseGameEngine(final SDLActivity act, final File pkgDir, final View overlay) {
        // 標記本 process 已完成檢查，之後的 ensureReadyAndBoot 可走 fast path。
        sManifestCheckedThisProcess = true;
        // 將 stamp 中的 SHA 寫入 prefs
        persistTrustedShasFromStamp(act, pkgDir);

        publishPkgDir(act, pkgDir);

        // UI 執行緒上：再次 publish、移除 overlay、啟動引擎並檢查 App 更新
        Runnable engine = new Runnable() {
            @Override public void run() {
                publishPkgDir(act, pkgDir);
                try {
                    if (overlay != null && SDLActivity.mLayout != null) SDLActivity.mLayout.removeView(overlay);
                } catch (Throwable ignored) { }
                try { act.noUpdate(); } catch (Throwable ignored) { }
                try { AppUpdateChecker.checkOnBoot(act); } catch (Throwable ignored) { }
            }
        };
        try { act.runOnUiThread(engine);  } catch (Throwable ignored) { engine.run(); }
    }

    /**
     * App 入口。冷啟動流程：
     *   1) syncEarlyEnv 設定環境變數
     *   2) 啟 overlay UI + 背景執行緒跑 Engine
     *   3) 完成後 noUpdate() 啟動原生引擎，移除 overlay
     */
    public static void ensureReadyAndBoot(final SDLActivity activity) {
        // A null activity does nothing. Every other path sets the environment variables first,
        // even when a worker is already running.
        if (activity == null) return;

        // 1) 提早設定環境變數
        syncEarlyEnv(activity);

        // 2) 同 process 已跑過 stamp 驗證 → 直接 noUpdate，不再等 manifest / 不重設 overlay
        final File pkgDir     = new File(activity.getFilesDir(), pkgSubdirName());
        final File pkgDirFile = new File(activity.getFilesDir(), pkgDirFileName());
        final List<PkgEntry> baseline = defaultBaselineEntries();
        // The fast path needs both the flag from an earlier success in this process and a stamp
        // that still matches the baseline files. It skips the overlay and does not clear
        // mCanRunNow.
        if (sManifestCheckedThisProcess
                && Engine.hasValidLocalVerifiedFiles(pkgDir, verifiedStampFileName(), baseline)) {
            publishPkgDir(activity, pkgDir);
            try { activity.noUpdate(); } catch (Throwable ignored) { }
            try { AppUpdateChecker.checkOnBoot(activity); } catch (Throwable ignored) { }
            return;
        }

        // 3) 開 overlay + engine
        SDLActivity.mCanRunNow = false;
        // A second call while a worker runs returns here. mCanRunNow is already cleared, and the
        // existing overlay and worker carry on.
        if (!sDownloadRunning.compareAndSet(false, true)) return;

        int route = loadSavedRoute(activity);
        // One flag shared by the language button, the static labels and every progress update, so
        // a language switch shows up in the next snapshot.
        final AtomicBoolean isEnFlag =
            new AtomicBoolean("en".equals(LangSwitchManager.getLang(activity)));

        // Three retries with 1.5, 3 and 5 second backoffs. The 15 s connect and 30 s read timeouts
        // apply to downloads; manifest requests are capped lower.
        EngineConfig cfg = new EngineConfig(
                pkgDir,
                pkgDirFile,
                verifiedStampFileName(),
                globalManifestUrl(),
                cnManifestUrl(),
                MIN_FREE_BYTES,
                baseline,
                3,
                new long[]{ 1500L, 3000L, 5000L },
                15_000,
                30_000,
                new FreeSpaceProvider() {
                    @Override public long getAvailableBytes(File dir) { return queryAvailableBytes(dir); }
                });
        final Engine engine = new Engine(cfg);
        // On a fresh engine a CN route just bumps the generation and finds no connection to abort,
        // so this is harmless before run.
        engine.setRoute(route);

        // The overlay's buttons are wired to the same engine the worker runs, so route toggles act
        // on the download in progress.
        final OverlayUI ui = attachOverlayUI(activity, engine, isEnFlag);
        startBootstrapWorker(activity, cfg.pkgDir, engine, ui, isEnFlag);
    }

    /**
     * All four labels come from KopStrCrypt and depend only on the route and the language flag.
     */
    private static String routeButtonLabel(int route, boolean isEn) {
        if (isEn)  return route == ROUTE_CN ? KopStrCrypt.d(106) : KopStrCrypt.d(107);
        else       return route == ROUTE_CN ? KopStrCrypt.d(108) : KopStrCrypt.d(109);
    }

    /**
     * 一次性刷新 overlay 上所有靜態文字（標題/副標/按鈕）到目前語系。
     * 用於 overlay 開啟 + 使用者切換語系 + 切換線路等場景。動態進度文字由 onProgress 內部 ternary 處理。
     */
    private static void refreshStaticLabels(OverlayUI ui, int route, boolean isEn) {
        // Rewrites only the fixed texts. The route label ends with a two-way arrow, and the
        // language button shows the name of the other language.
        if (ui == null) return;
        ui.titleView.setText(isEn ? KopStrCrypt.d(110) : KopStrCrypt.d(111));
        ui.subtitleView.setText(isEn ? KopStrCrypt.d(112) : KopStrCrypt.d(113));
        ui.routeBtn.setText(routeButtonLabel(route, isEn) + "  \u21C4");
        ui.langBtn.setText(isEn ? "繁體中文" : "English");
        ui.retryBtn.setText(isEn ? KopStrCrypt.d(114) : KopStrCrypt.d(115));
    }

    /**
     * Replaces any earlier overlay with a full-screen root holding a card: title with language
     * button, subtitle, file name with percent, progress bar, bytes with speed, status, then route
     * and retry buttons. It returns an empty OverlayUI when there is no layout to attach to.
     */
    private static OverlayUI attachOverlayUI(final SDLActivity act, final Engine engine, final AtomicBoolean isEnFlag) {
        final OverlayUI ui  = new OverlayUI();
        ViewGroup       lay = SDLActivity.mLayout;
        if (lay == null) return ui;

        View old = lay.findViewById(OVERLAY_VIEW_ID);
        if (old != null) lay.removeView(old);

        FrameLayout root = new FrameLayout(act);
        root.setId(OVERLAY_VIEW_ID);
        root.setBackgroundColor(0xF5090D16);
        // A clickable, focusable root takes touches so they do not reach the game views
        // underneath.
        root.setClickable(true);
        root.setFocusable(true);

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF121828);
        cardBg.setCornerRadius(dp(act, 14));
        cardBg.setStroke(dp(act, 2), 0xFFD4A853);
        card.setBackground(cardBg);
        card.setPadding(dp(act, 22), dp(act, 18), dp(act, 22), dp(act, 18));

        // ---- 第一列：標題 + 語言選擇按鈕 ----
        LinearLayout titleContainer = new LinearLayout(act);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        titleContainer.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(act);
        title.setTextColor(0xFFF5CA69);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        titleContainer.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView langBtn = new TextView(act);
        langBtn.setTextColor(0xFFE2E8F0);
        langBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        GradientDrawable langBg = new GradientDrawable();
        langBg.setColor(0xFF1E293B);
        langBg.setCornerRadius(dp(act, 12));
        langBg.setStroke(dp(act, 1), 0xFF64748B);
        langBtn.setBackground(langBg);
        langBtn.setPadding(dp(act, 10), dp(act, 4), dp(act, 10), dp(act, 4));
        titleContainer.addView(langBtn);

        card.addView(titleContainer);

        TextView subtitle = new TextView(act);
        subtitle.setTextColor(0xFF94A3B8);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(act, 6);
        card.addView(subtitle, subLp);

        // 第二列：檔名 + 百分比
        LinearLayout fileContainer = new LinearLayout(act);
        fileContainer.setOrientation(LinearLayout.HORIZONTAL);
        fileContainer.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams fileLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fileLp.topMargin = dp(act, 14);

        TextView fileLabel = new TextView(act);
        fileLabel.setTextColor(0xFFF8FAFC);
        fileLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        fileLabel.setTypeface(Typeface.DEFAULT_BOLD);
        fileContainer.addView(fileLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView percent = new TextView(act);
        percent.setTextColor(0xFFF5CA69);
        percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        percent.setTypeface(Typeface.DEFAULT_BOLD);
        percent.setText("0.0%");
        fileContainer.addView(percent);
        card.addView(fileContainer, fileLp);

        // 進度條
        ProgressBar pb = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives 0.1% steps, which matches the one-decimal percent text.
        pb.setMax(1000);
        pb.setProgress(0);
        GradientDrawable pbBg = new GradientDrawable();
        pbBg.setColor(0xFF1E293B);
        pbBg.setCornerRadius(dp(act, 6));
        GradientDrawable pbFill = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ 0xFFB8860B, 0xFFF5CA69 });
        pbFill.setCornerRadius(dp(act, 6));
        // A horizontal ClipDrawable with the background and progress ids lets ProgressBar reveal
        // the gradient fill in proportion to progress.
        ClipDrawable pbClip = new ClipDrawable(pbFill, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable pbDraw = new LayerDrawable(new Drawable[]{ pbBg, pbClip });
        pbDraw.setId(0, android.R.id.background);
        pbDraw.setId(1, android.R.id.progress);
        pb.setProgressDrawable(pbDraw);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 12));
        pbLp.topMargin = dp(act, 8);
        card.addView(pb, pbLp);

        // 第三列：位元組 + 網速
        LinearLayout byteContainer = new LinearLayout(act);
        byteContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams byteLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        byteLp.topMargin = dp(act, 8);

        TextView bytes = new TextView(act);
        bytes.setTextColor(0xFFCBD5E1);
        bytes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Placeholder text that the first progress snapshot replaces.
        bytes.setText("0.0 MB / 1000.8 MB");
        byteContainer.addView(bytes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView speed = new TextView(act);
        speed.setTextColor(0xFF38BDF8);
        speed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        speed.setText("0.0 MB/s");
        byteContainer.addView(speed);
        card.addView(byteContainer, byteLp);

        // 狀態訊息
        TextView status = new TextView(act);
        status.setTextColor(0xFFE2E8F0);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(act, 10);
        card.addView(status, statusLp);

        // 按鈕列：線路切換 + 重試
        LinearLayout btnRow = new LinearLayout(act);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnRowLp.topMargin = dp(act, 14);

        TextView routeBtn = new TextView(act);
        routeBtn.setTextColor(0xFFF5CA69);
        routeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        routeBtn.setTypeface(Typeface.DEFAULT_BOLD);
        routeBtn.setGravity(Gravity.CENTER);
        GradientDrawable routeBg = new GradientDrawable();
        routeBg.setColor(0xFF1A243B);
        routeBg.setCornerRadius(dp(act, 8));
        routeBg.setStroke(dp(act, 1), 0xFFD4A853);
        routeBtn.setBackground(routeBg);
        routeBtn.setPadding(dp(act, 14), dp(act, 10), dp(act, 14), dp(act, 10));
        btnRow.addView(routeBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView retryBtn = new TextView(act);
        retryBtn.setTextColor(0xFF090D16);
        retryBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        retryBtn.setTypeface(Typeface.DEFAULT_BOLD);
        retryBtn.setGravity(Gravity.CENTER);
        GradientDrawable retryBg = new GradientDrawable();
        retryBg.setColor(0xFFF5CA69);
        retryBg.setCornerRadius(dp(act, 8));
        retryBtn.setBackground(retryBg);
        retryBtn.setPadding(dp(act, 16), dp(act, 10), dp(act, 16), dp(act, 10));
        // Hidden until a run fails; the failure handler shows it and the retry handler hides it
        // again.
        retryBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retryLp.leftMargin = dp(act, 10);
        btnRow.addView(retryBtn, retryLp);
        card.addView(btnRow, btnRowLp);

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                dp(act, 460), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The 460 dp card is clamped to the screen width minus 36 dp. Example: a 1080 px screen at
        // density 3 makes 460 dp 1380 px, clamped to 1080 - 108 = 972 px.
        int sw = act.getResources().getDisplayMetrics().widthPixels;
        int maxCardW = sw - dp(act, 36);
        if (maxCardW > 0 && cardLp.width > maxCardW) cardLp.width = maxCardW;
        root.addView(card, cardLp);

        // The layout params must match the parent type, so a RelativeLayout parent gets
        // RelativeLayout params.
        ViewGroup.LayoutParams parentLp = lay instanceof RelativeLayout
                ? new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lay.addView(root, parentLp);

        // Keeps the overlay above views added to the layout earlier.
        root.bringToFront();
        ui.root         = root;
        ui.titleView    = title;
        ui.subtitleView = subtitle;
        ui.fileView     = fileLabel;
        ui.progressBar  = pb;
        ui.percentView  = percent;
        ui.bytesView    = bytes;
        ui.speedView    = speed;
        ui.statusView   = status;
        ui.routeBtn     = routeBtn;
        ui.langBtn      = langBtn;
        ui.retryBtn     = retryBtn;

        // 開啟時同步標題/副標/按鈕為目前語系
        refreshStaticLabels(ui, engine.getRoute(), isEnFlag.get());

        // Toggling aborts the current connection, so the download resumes on the new route from
        // its ".part" offset. The choice is saved for the next start. The status text set here
        // lasts until the next progress snapshot.
        routeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int newRoute = engine.toggleRoute();
                saveRoute(act, newRoute);
                refreshStaticLabels(ui, newRoute, isEnFlag.get());
                ui.statusView.setText(isEnFlag.get()
                        ? KopStrCrypt.d(116)
                        : KopStrCrypt.d(117));
            }
        });

        // Flips the shared flag, stores the language and applies its files. Only the fixed labels
        // are refreshed here; progress and error texts follow the flag on their next update.
        langBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean newIsEn = !isEnFlag.get();
                isEnFlag.set(newIsEn);
                LangSwitchManager.setLang(act, newIsEn ? "en" : "tc");
                LangSwitchManager.applyLanguageFiles(act, newIsEn ? "en" : "tc");
                refreshStaticLabels(ui, engine.getRoute(), newIsEn);
            }
        });
        return ui;
    }

    /**
     * Sets the retry handler again on every call, then starts one daemon worker that runs the
     * engine and forwards its snapshots to the overlay. A retry reuses the same engine, so the
     * chosen route carries over.
     */
    private static void startBootstrapWorker(final SDLActivity act, final File pkgDir,
                                             final Engine engine, final OverlayUI ui,
                                             final AtomicBoolean isEnFlag) {
        if (ui.retryBtn != null) {
            ui.retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // compareAndSet ignores a second tap while a worker started by the first tap
                    // is still running.
                    if (!sDownloadRunning.compareAndSet(false, true)) return;
                    ui.retryBtn.setVisibility(View.GONE);
                    startBootstrapWorker(act, pkgDir, engine, ui, isEnFlag);
                }
            });
        }

        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                BootstrapResult result;
                try {
                    result = engine.run(new ProgressListener() {
                        @Override public void onProgress(final ProgressSnapshot snap) {
                            // Every snapshot is posted to the UI thread. Snapshots are immutable,
                            // so the posted code shows the values as they were emitted.
                            act.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    if (ui.root == null) return;
                                    boolean isEn = isEnFlag.get();
                                    // Uses long arithmetic so large totals do not overflow.
                                    // Example: 314,572,800 of 1,048,576,000 bytes gives 300, shown
                                    // as 30.0%. An unknown total of 0 shows 0.
                                    int pb = snap.totalBytes > 0
                                            ? (int) Math.min(1000L, snap.downloadedBytes * 1000L / snap.totalBytes) : 0;
                                    double pct   = snap.totalBytes > 0 ? (snap.downloadedBytes * 100.0 / snap.totalBytes) : 0;
                                    // Megabyte figures use 1048576 bytes per MB.
                                    double doneM = snap.downloadedBytes / 1048576.0;
                                    double allM  = snap.totalBytes / 1048576.0;
                                    double spd   = snap.speedBytesPerSec / 1048576.0;

                                    ui.progressBar.setProgress(pb);
                                    ui.percentView.setText(String.format(Locale.US, "%.1f%%", pct));
                                    ui.bytesView.setText(String.format(Locale.US, "%.1f MB / %.1f MB", doneM, allM));
                                    ui.speedView.setText(String.format(Locale.US, "%.2f MB/s", spd));

                                    // Snapshots with an empty file name, such as the manifest and
                                    // final messages, leave the previous file label in place.
                                    if (snap.currentFile != null && snap.currentFile.length() > 0) {
                                        ui.fileView.setText(snap.currentFile + " (" + snap.fileIndex + "/" + snap.fileCount + ")");
                                    }
                                    ui.statusView.setText(isEn ? snap.statusEn : snap.statusTc);
                                    // The label follows the route in the snapshot, so a toggle is
                                    // confirmed by the next emitted snapshot.
                                    ui.routeBtn.setText(routeButtonLabel(snap.route, isEn) + "  \u21C4");
                                }
                            });
                        }
                    });
                } finally {
                    // The flag is cleared before the result is handled, so the retry button works
                    // as soon as it becomes visible.
                    sDownloadRunning.set(false);
                }

                if (result != null && result.success) {
                    releaseGameEngine(act, pkgDir, ui.root);
                } else {
                    // Fallback texts in case no result object is available.
                    final String tcMsg = (result != null) ? result.errorTc : "下載發生未知錯誤";
                    final String enMsg = (result != null) ? result.errorEn : "Unexpected download error";
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (ui.statusView != null) {
                                // Switches the status color to mark the error, and shows the
                                // message in the language chosen at this moment.
                                ui.statusView.setTextColor(0xFFFCA5A5);
                                ui.statusView.setText(isEnFlag.get() ? enMsg : tcMsg);
                            }
                            if (ui.retryBtn != null) ui.retryBtn.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }, KopStrCrypt.d(118));
        // A daemon thread does not keep the process alive when the app is shutting down.
        worker.setDaemon(true);
        worker.start();
    }
}
