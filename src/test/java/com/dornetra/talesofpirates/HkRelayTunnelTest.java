/*
 * Checks the local relay tunnel. Boot starts a listener on a local port, writes that port to a
 * file in files, exposes it to native code, and bytes written to it come back unchanged through
 * the relay. A second test builds a tunnel whose pin the relay's certificate does not match; the
 * local socket is then closed and the failure is counted and described.
 */
package com.dornetra.talesofpirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HkRelayTunnelTest {
    @Before
    public void setUp() throws Exception {
        Hosts.servers();
    }

    @Test
    public void bootPublishesThePortAndBytesRoundTripThroughThePinnedRelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = HkRelayTunnel.syncOnBoot(app);

        assertTrue(port > 0);
        // The port file holds the decimal port followed by a newline.
        assertEquals(port + "\n", new String(Files.readAllBytes(
                new File(app.getFilesDir(), KopStrCrypt.d(72)).toPath()), StandardCharsets.UTF_8));
        assertEquals(port, HkRelayTunnel.nativeGetHkRelayPort());
        // Calling syncOnBoot again hands back the port already in use.
        assertEquals(port, HkRelayTunnel.syncOnBoot(app));

        byte[] hello = "hello from the game socket".getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket(KopStrCrypt.d(26), port)) {
            s.setSoTimeout(15000);
            s.getOutputStream().write(hello);
            byte[] back = new byte[hello.length];
            new DataInputStream(s.getInputStream()).readFully(back);
            assertEquals(new String(hello, StandardCharsets.UTF_8), new String(back, StandardCharsets.UTF_8));
        }

        // Stopping resets both the Java-side port and the one native code reads to 0.
        HkRelayTunnel.stopTunnel();
        assertEquals(0, HkRelayTunnel.getActiveLocalPort());
        assertEquals(0, HkRelayTunnel.nativeGetHkRelayPort());
    }

    @Test
    public void aRelayWithAnotherCertificateIsRefused() throws Exception {
        HkRelayTunnel tunnel = new HkRelayTunnel(HkRelayTunnel.DEFAULT_RELAY_HOST, HkRelayTunnel.DEFAULT_RELAY_PORT,
                HkRelayTunnel.DEFAULT_SNI_HOST, HkRelayTunnel.sha256Hex(new byte[] { 1 }));
        int port = tunnel.start();
        try (Socket s = new Socket(KopStrCrypt.d(26), port)) {
            s.setSoTimeout(15000);
            s.getOutputStream().write(1);
            InputStream in = s.getInputStream();
            // read returns -1 because the tunnel closes the local socket once the pinned handshake
            // fails.
            assertEquals(-1, in.read());
        } finally {
            tunnel.stop();
        }
        // Exactly one handshake was tried and it failed; no connection was verified.
        assertEquals(1, tunnel.getFailedHandshakes());
        assertEquals(0, tunnel.getVerifiedConnections());
        assertTrue(tunnel.getLastError(), tunnel.getLastError().contains("pin mismatch"));
    }
}
