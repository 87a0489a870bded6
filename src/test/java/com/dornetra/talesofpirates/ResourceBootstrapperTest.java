/*
 * Tests the resource bootstrapper, which downloads the game's package files listed in a manifest,
 * checks their size and SHA-256, and publishes the package directory to a file and to native code
 * before the engine may run. setUp empties the package directory, reports ample free space and
 * resets the once-per-process check, so each test starts without files. Most tests drive Engine
 * directly through config, which fills an EngineConfig. They cover the second manifest URL,
 * resuming cut downloads, subfolders, low storage and the offline start from a stamp.
 */
package com.dornetra.talesofpirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dornetra.talesofpirates.ResourceBootstrapper.BootstrapResult;
import com.dornetra.talesofpirates.ResourceBootstrapper.Engine;
import com.dornetra.talesofpirates.ResourceBootstrapper.EngineConfig;
import com.dornetra.talesofpirates.ResourceBootstrapper.FreeSpaceProvider;
import com.dornetra.talesofpirates.ResourceBootstrapper.PkgEntry;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ResourceBootstrapperTest {
    /**
     * A URL on the local server that serves no manifest, used to make a route fail.
     */
    private static final String MISSING = "http://127.0.0.1:18088/cdn/none/manifest.json";
    private File pkgDir;

    @Before
    public void setUp() throws Exception {
        Hosts.servers();
        Application app = RuntimeEnvironment.getApplication();
        pkgDir = new File(app.getFilesDir(), KopStrCrypt.d(88));
        // Removes downloads left by earlier tests, so each test starts with no package files.
        Hosts.deleteTree(pkgDir);
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
        ResourceBootstrapper.resetProcessCheckForTest();
    }

    @Test
    public void bootDownloadsVerifiesPublishesAndStartsTheEngine() throws Exception {
        SDLActivity a = Robolectric.buildActivity(SDLActivity.class).setup().get();
        ResourceBootstrapper.ensureReadyAndBoot(a);
        // ensureReadyAndBoot returns before the download finishes: the engine may not run yet, and
        // an extra view sits on the layout.
        assertFalse(SDLActivity.mCanRunNow);
        assertEquals(2, SDLActivity.mLayout.getChildCount());

        Hosts.waitFor("engine start", () -> SDLActivity.mCanRunNow);
        // Once the files are ready the extra view is removed.
        assertEquals(1, SDLActivity.mLayout.getChildCount());
        // Each downloaded file is byte-identical to the served copy; mismatch returns -1.
        for (String name : new String[] { KopStrCrypt.d(93), KopStrCrypt.d(13), KopStrCrypt.d(84) }) {
            assertTrue(Files.mismatch(new File(pkgDir, name).toPath(), new File("stubs/data/cdn", name).toPath()) < 0);
        }
        // The stamp that offline starts check is written beside the files.
        assertTrue(new File(pkgDir, KopStrCrypt.d(92)).isFile());
        // The publish file holds the absolute package path and a newline, and native code reports
        // the same path.
        assertEquals(pkgDir.getAbsolutePath() + "\n", new String(Files.readAllBytes(
                new File(a.getFilesDir(), KopStrCrypt.d(91)).toPath()), StandardCharsets.UTF_8));
        assertEquals(pkgDir.getAbsolutePath(), ResourceBootstrapper.nativeGetPkgDir());
    }

    /**
     * Passes the package dir, the publish file beside it, the stamp name, both manifest URLs,
     * MIN_FREE_BYTES and the baseline, then the fixed values 2, {10} and 3000, 3000; a null space
     * provider becomes one reporting Long.MAX_VALUE free bytes.
     */
    private EngineConfig config(String global, String cn, List<PkgEntry> baseline, FreeSpaceProvider space) {
        return new EngineConfig(pkgDir, new File(pkgDir.getParentFile(), KopStrCrypt.d(91)), KopStrCrypt.d(92),
                global, cn, ResourceBootstrapper.MIN_FREE_BYTES, baseline, 2, new long[] { 10L },
                3000, 3000, space != null ? space : dir -> Long.MAX_VALUE);
    }

    /**
     * Copies the default baseline but replaces each size with the length of the served file, so
     * the size checks match the files on disk.
     */
    private List<PkgEntry> standInBaseline() {
        List<PkgEntry> out = new ArrayList<>();
        for (PkgEntry e : ResourceBootstrapper.defaultBaselineEntries()) {
            out.add(new PkgEntry(e.name, new File("stubs/data/cdn", e.name).length(), e.sha256, e.globalUrl, e.cnUrl));
        }
        return out;
    }

    @Test
    public void manifestFallsBackToTheOtherRoute() {
        // The first manifest URL misses, so the second is fetched; the run must succeed online,
        // not from a stamp.
        BootstrapResult r = new Engine(config(MISSING, ResourceBootstrapper.cnManifestUrl(), standInBaseline(), null)).run(null);
        assertTrue(r.errorEn, r.success);
        assertFalse(r.offlineVerified);
        assertEquals(ResourceBootstrapper.ROUTE_GLOBAL, r.finalRoute);
    }

    @Test
    public void aCutPartResumesWithRangeAndABadFullPartIsRejectedAndRetried() throws Exception {
        pkgDir.mkdirs();
        byte[] data = Files.readAllBytes(new File("stubs/data/cdn", KopStrCrypt.d(93)).toPath());
        // A .part holding the first 20 bytes of the real file must be resumed with a Range
        // request, counted as one 206 response.
        Files.write(new File(pkgDir, KopStrCrypt.d(93) + ".part").toPath(), java.util.Arrays.copyOf(data, 20));
        byte[] en = Files.readAllBytes(new File("stubs/data/cdn", KopStrCrypt.d(84)).toPath());
        // A .part of full length but all zeros cannot be resumed; it fails SHA-256, is rejected
        // once and downloaded again.
        Files.write(new File(pkgDir, KopStrCrypt.d(84) + ".part").toPath(), new byte[en.length]);

        BootstrapResult r = new Engine(config(ResourceBootstrapper.globalManifestUrl(),
                ResourceBootstrapper.cnManifestUrl(), standInBaseline(), null)).run(null);

        assertTrue(r.errorEn, r.success);
        assertEquals(1, r.http206Resumes);
        assertEquals(1, r.shaRejections);
        assertTrue(Files.mismatch(new File(pkgDir, KopStrCrypt.d(93)).toPath(),
                new File("stubs/data/cdn", KopStrCrypt.d(93)).toPath()) < 0);
    }

    @Test
    public void aManifestNameInASubfolderIsDownloadedIntoIt() throws Exception {
        File src = new File("stubs/data/cdn", KopStrCrypt.d(84));
        String url = ResourceBootstrapper.globalManifestUrl();
        // A manifest with one entry named sub/ plus the file name, pointing at the files path
        // beside the global manifest URL.
        String manifest = "{\"files\":[{\"name\":\"sub/" + src.getName() + "\",\"size\":" + src.length()
                + ",\"sha256\":\"" + Engine.sha256File(src) + "\",\"url\":\""
                + url.substring(0, url.lastIndexOf('/')) + "/files/" + src.getName() + "\"}]}";
        // A temporary HTTP server on a free loopback port, since port 0 lets the system choose,
        // answers every path with that manifest.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/manifest.json";
            // The CN URL is empty, so only the local manifest is used.
            BootstrapResult r = new Engine(config(local, "", standInBaseline(), null)).run(null);
            assertTrue(r.errorEn, r.success);
            // The file lands in pkgDir/sub, so the directory was created for it.
            assertTrue(Files.mismatch(new File(pkgDir, "sub/" + src.getName()).toPath(), src.toPath()) < 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tooLittleStorageFailsBeforeAnyDownload() {
        // The provider reports 1000 free bytes, so the run fails with an Insufficient storage
        // message before anything is downloaded.
        BootstrapResult r = new Engine(config(ResourceBootstrapper.globalManifestUrl(),
                ResourceBootstrapper.cnManifestUrl(), standInBaseline(), dir -> 1000L)).run(null);
        assertFalse(r.success);
        assertTrue(r.errorEn, r.errorEn.startsWith("Insufficient storage"));
        assertFalse(new File(pkgDir, KopStrCrypt.d(93)).exists());
    }

    @Test
    public void offlineStartNeedsAValidStamp() throws Exception {
        List<PkgEntry> baseline = standInBaseline();
        // With both URLs missing and no stamp yet, the start fails.
        assertFalse(new Engine(config(MISSING, MISSING, baseline, null)).run(null).success);

        // An online run downloads everything and writes the stamp; the next run with both URLs
        // missing then passes offline from it.
        assertTrue(new Engine(config(ResourceBootstrapper.globalManifestUrl(), "", baseline, null)).run(null).success);
        BootstrapResult offline = new Engine(config(MISSING, MISSING, baseline, null)).run(null);
        assertTrue(offline.success);
        assertTrue(offline.offlineVerified);

        // A file touched after the stamp was written no longer passes offline.
        File data = new File(pkgDir, KopStrCrypt.d(93));
        // Shifting the modification time 5000 ms earlier is enough to break the recorded match.
        data.setLastModified(data.lastModified() - 5000);
        assertFalse(new Engine(config(MISSING, MISSING, baseline, null)).run(null).success);
    }
}
