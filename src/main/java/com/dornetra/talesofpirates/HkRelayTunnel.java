/*
 * Runs a loopback TCP listener and bridges each accepted connection byte for byte to a TLS
 * connection to a configured relay. The relay is accepted only when the SHA-256 of its leaf
 * certificate matches a configured hex pin. start() binds the listener and launches an accept
 * thread. Each accepted socket gets a session thread that opens the pinned TLS socket and then
 * runs one pump per direction until either side ends. Live sockets are kept in a lock-guarded
 * identity set so stop() can close them, and the running flag tells loops and late registrations
 * to quit. A static layer keeps one shared instance, publishes its port through a file in the app
 * files directory and a native setter, and resets both to 0 on failure or stop.
 */
package com.dornetra.talesofpirates;

import android.content.Context;
import android.system.Os;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * Loopback-only TLS passthrough tunnel from a local listener to the upstream
 * relay. The TLS origin socket is opened only after a local game-side socket
 * connects and is certificate-pinned by the raw bytes of the relay's leaf
 * certificate.
 *
 * <h3>Certificate-first, SNI-trap resistant model</h3>
 * Standard hostname verification asks "Is this cert valid for the SNI
 * we sent?" - a MITM can ignore SNI and return its own legitimately-named
 * cert, which passes hostname verification. So this tunnel does not rely on
 * the chain or the hostname; it <b>pins the leaf certificate bytes</b>:
 * <pre>
 *   SHA-256(leaf_der) == expectedCertSha256
 * </pre>
 * Any other certificate hard-fails, both in the trust manager and again
 * after the handshake with {@link SSLPeerUnverifiedException}.
 *
 * <h3>Wire shape</h3>
 * The tunnel does not exchange any preamble with the relay.
 * When the game connects on the loopback port, the helper opens one TLS
 * socket to the relay and forwards raw bytes both ways.
 *
 * <h3>Lifecycle</h3>
 * <pre>
 *   HkRelayTunnel tunnel = new HkRelayTunnel();
 *   int port = tunnel.start();   // bound loopback port
 *   // ... game runs and connects to port ...
 *   tunnel.stop();               // clean teardown
 * </pre>
 *
 * <h3>Threading</h3>
 * One accept-loop thread, plus two worker threads per connection
 * (up: local->upstream, down: upstream->local). All sockets are tracked so
 * {@link #stop()} can force-close everything for a fast, leak-free teardown.
 */
public final class HkRelayTunnel {

    // ---------------------------------------------------------------
    // Defaults
    // ---------------------------------------------------------------

    /** Default upstream relay endpoint. */
    public static final String DEFAULT_RELAY_HOST = KopStrCrypt.d(69);
    /**
     * Used both for the raw TCP connect and as the port argument passed to the TLS socket factory.
     */
    public static final int    DEFAULT_RELAY_PORT = 443;
    /** SNI hostname we present during the TLS handshake. */
    public static final String DEFAULT_SNI_HOST   = KopStrCrypt.d(70);
    /**
     * Pinned SHA-256 (hex) of the relay's leaf certificate.
     * To retarget the relay, change BOTH DEFAULT_RELAY_HOST and this value.
     */
    public static final String DEFAULT_CERT_SHA256 =
            KopStrCrypt.d(71);

    /**
     * Port-file name. Absolute path is
     * {@code context.getFilesDir().getAbsolutePath() + "/" + PORT_FILE_NAME}
     */
    public static final String PORT_FILE_NAME = KopStrCrypt.d(72);

    // Reasonable single-use defaults. The accept backlog is different from the
    // blocking TLS-origin connect timeout; do not reuse one constant for both.
    private static final int CONNECT_TIMEOUT_MS   = 10_000;
    /**
     * Applied as the socket read timeout only while the handshake runs; openPinnedTlsSocket resets
     * it to 0 afterwards so idle sessions are not cut off.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 10_000;
    /**
     * Length of the queue of pending loopback connections the ServerSocket is asked to hold until
     * accept() takes them.
     */
    private static final int BACKLOG              = 16;
    /**
     * Each session allocates two of these buffers, one per pump direction, so about 32 KiB per
     * live connection.
     */
    private static final int PUMP_BUF_SIZE        = 16 * 1024;

    // ---------------------------------------------------------------
    // Immutable config
    // ---------------------------------------------------------------

    private final String relayHost;
    private final int    relayPort;
    private final String sniHost;
    /**
     * Normalized once in the constructor; openPinnedTlsSocket rejects any value that is not
     * exactly 64 characters, the length of a hex SHA-256.
     */
    private final String expectedCertSha256;   // lowercase hex, no separators

    // ---------------------------------------------------------------
    // Lifecycle state
    // ---------------------------------------------------------------

    private final Object lock = new Object();
    /**
     * Tracks sockets by reference rather than by equals; guarded by lock, filled by registerSocket
     * and drained by stopLocked.
     */
    private final Set<Socket> activeSockets = Collections.newSetFromMap(new IdentityHashMap<Socket, Boolean>());

    /**
     * Per-instance id source for session and pump thread names; it starts at 0, so the first
     * session id is 1.
     */
    private final AtomicLong connSeq           = new AtomicLong(0L);
    /**
     * Counts every accepted socket, including sessions whose TLS open later fails.
     */
    private final AtomicLong totalConnections  = new AtomicLong(0L);
    /**
     * Incremented only after openPinnedTlsSocket returns, which requires both pin checks to pass.
     */
    private final AtomicLong verifiedConnections = new AtomicLong(0L);
    /**
     * Counts any Throwable that ends a session, not only TLS failures.
     */
    private final AtomicLong failedHandshakes  = new AtomicLong(0L);

    /**
     * Cleared by stopLocked; the accept loop, the pumps and registerSocket all read it, so it is
     * volatile.
     */
    private volatile boolean       running      = false;
    private volatile ServerSocket  serverSocket = null;
    private volatile int           localPort    = 0;
    private volatile Thread        acceptThread = null;
    /**
     * Written by session threads without holding the lock; volatile so getLastError sees the
     * latest write.
     */
    private volatile String        lastError    = "";

    // ---------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------

    /**
     * Construct a tunnel with a custom pinned-cert configuration.
     *
     * @param relayHost      DNS name or IP literal of the upstream relay
     * @param relayPort      usually 443
     * @param sniHost        SNI hostname to send in the TLS ClientHello
     * @param certSha256     hex SHA-256 of the relay's leaf cert DER; separators are stripped
     */
    public HkRelayTunnel(String relayHost, int relayPort,
                         String sniHost, String certSha256) {
        this.relayHost          = relayHost;
        this.relayPort          = relayPort;
        this.sniHost            = sniHost;
        // The pin is stored in normalized form, so a pin written with colons, spaces or uppercase
        // digits still compares equal to sha256Hex output, e.g. "AB:CD" becomes "abcd".
        this.expectedCertSha256 = normalizeHex(certSha256);
    }

    /** Construct with all current defaults. */
    public HkRelayTunnel() {
        this(DEFAULT_RELAY_HOST, DEFAULT_RELAY_PORT,
             DEFAULT_SNI_HOST,   DEFAULT_CERT_SHA256);
    }

    // ---------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------

    /**
     * Bind an OS-assigned local port, spawn the accept-loop daemon
     * thread, and start forwarding local sockets to the TLS origin.
     *
     * @return the actual bound local port (always > 0 on success)
     * @throws IOException if binding fails
     */
    public int start() throws IOException {
        synchronized (lock) {
            // Repeated calls on a live tunnel return the same port instead of binding a second
            // listener.
            if (running && serverSocket != null
                && !serverSocket.isClosed() && localPort > 0) {
                return localPort;
            }
            // Stale state from a previous run; reset cleanly.
            stopLocked();

            // OS-assigned ephemeral port.
            ServerSocket ss = new ServerSocket(0, BACKLOG,
                                               InetAddress.getByName(KopStrCrypt.d(26)));
            // Port 0 in the constructor lets the OS pick a free ephemeral port; the value read
            // back here is the one callers must connect to.
            int bound = ss.getLocalPort();

            // These fields are set before the thread starts, so acceptLoop sees running == true on
            // its first check.
            this.serverSocket = ss;
            this.localPort    = bound;
            this.running      = true;
            this.lastError    = "";

            // The loop gets its own reference to this listener, so a later start() that replaces
            // serverSocket cannot redirect an older loop thread.
            final ServerSocket localSs = ss;
            Thread t = new Thread(new Runnable() {
                public void run() { acceptLoop(localSs); }
            }, KopStrCrypt.d(73) + bound);
            // A daemon thread does not keep the process alive if the tunnel is never stopped.
            t.setDaemon(true);
            this.acceptThread = t;
            t.start();
            return bound;
        }
    }

    /**
     * Stop the accept-loop and force-close all in-flight tunnel sockets.
     * Safe to call multiple times and from the main thread.
     */
    public void stop() {
        synchronized (lock) {
            // Uses the same lock as start and registerSocket, so no socket can be added while the
            // set is being drained.
            stopLocked();
        }
    }

    /** Internal: caller must hold {@code lock}. */
    private void stopLocked() {
        // Cleared first so the accept loop, the pumps and any later registerSocket calls observe
        // the stop.
        running     = false;
        localPort   = 0;
        ServerSocket ss = serverSocket;
        serverSocket = null;
        acceptThread = null;
        // Closing the listener makes a blocked accept() throw, which ends acceptLoop.
        closeQuietly(ss);

        if (!activeSockets.isEmpty()) {
            // Snapshot so the set can be cleared before the sockets are closed.
            List<Socket> snapshot = new ArrayList<Socket>(activeSockets);
            activeSockets.clear();
            for (Socket s : snapshot) {
                // Closing each socket makes blocked pump reads fail, so the session threads unwind
                // through their finally blocks, where unregisterSocket then finds nothing left to
                // remove.
                closeQuietly(s);
            }
        }
    }

    /** @return true when accept-loop is alive and listening */
    public boolean isRunning() {
        ServerSocket ss = serverSocket;
        // All four conditions must hold, so a listener that closed by itself reports not running
        // even while running is still true.
        return running && ss != null && !ss.isClosed() && localPort > 0;
    }

    /** @return bound local port, or 0 when the tunnel is stopped */
    public int getLocalPort() {
        return isRunning() ? localPort : 0;
    }

    /** Diagnostic: total accepted local connections since instance creation. */
    public long getTotalConnections() { return totalConnections.get(); }

    /** Diagnostic: only sessions where pinning succeeded. */
    public long getVerifiedConnections() { return verifiedConnections.get(); }

    /** Diagnostic: sessions that failed with an exception. */
    public long getFailedHandshakes() { return failedHandshakes.get(); }

    /** @return last-error string from the most recent failure, or "" */
    public String getLastError() { return lastError; }

    // ---------------------------------------------------------------
    // Accept loop + per-session worker
    // ---------------------------------------------------------------

    private void acceptLoop(ServerSocket ss) {
        // Checks the listener passed in rather than the serverSocket field, so this loop ends once
        // its own listener is closed.
        while (running && !ss.isClosed()) {
            final Socket localSock;
            try {
                localSock = ss.accept();
            } catch (IOException accErr) {
                // Normal during stop() - socket closed under us.
                if (!running || ss.isClosed()) return;
                // An accept error while the listener is still open is skipped, and the loop
                // retries.
                continue;
            }
            // Covers a stop that ran between accept() returning and this check; without it the new
            // socket would escape activeSockets.
            if (!running) {
                closeQuietly(localSock);
                return;
            }
            totalConnections.incrementAndGet();
            final long cid = connSeq.incrementAndGet();
            Thread t = new Thread(new Runnable() {
                public void run() { handleSession(localSock, cid); }
            }, KopStrCrypt.d(74) + cid);
            // Session threads are daemons too, so open connections do not hold the process alive.
            t.setDaemon(true);
            t.start();
        }
    }

    private void registerSocket(Socket s) {
        if (s == null) return;
        synchronized (lock) {
            // A socket that arrives after stop is closed at once instead of being tracked, so
            // nothing registered outlives the drain in stopLocked.
            if (!running) {
                closeQuietly(s);
                return;
            }
            activeSockets.add(s);
        }
    }

    private void unregisterSocket(Socket s) {
        if (s == null) return;
        synchronized (lock) {
            activeSockets.remove(s);
        }
    }

    /**
     * Registers the local socket, opens and registers the TLS socket, then pumps both directions;
     * the finally block releases both sockets whatever happens.
     */
    private void handleSession(Socket localSock, long connId) {
        registerSocket(localSock);
        Socket sslSock = null;
        try {
            // Disabling Nagle forwards small writes immediately instead of batching them.
            localSock.setTcpNoDelay(true);
            localSock.setKeepAlive(true);

            // Blocks for up to the connect timeout plus the handshake timeout; any pin mismatch
            // throws into the catch below and is counted as a failure.
            sslSock = openPinnedTlsSocket();
            // If stop ran in the meantime, registerSocket closes this socket, so the first pump
            // read fails and the session ends quickly.
            registerSocket(sslSock);

            verifiedConnections.incrementAndGet();

            // Kick off the up-pump (local - upstream) in a sub-thread; run the
            // down-pump (upstream - local) on THIS thread, since each read blocks.
            final Socket upstream = sslSock;
            Thread upPump = new Thread(new Runnable() {
                // The up pump reads from the local socket and writes to the TLS socket.
                public void run() { pumpStream(localSock, upstream); }
            }, KopStrCrypt.d(75) + connId);
            upPump.setDaemon(true);
            upPump.start();

            // Returns when the relay closes, either side errors, or running turns false.
            pumpStream(sslSock, localSock);

            // Either direction died - force-close both ends, join up-pump.
            closeQuietly(localSock);
            // Closing both ends makes the up pump's blocked read fail so it can exit; join then
            // waits at most 1.5 s for it.
            closeQuietly(sslSock);
            try { upPump.join(1500); } catch (InterruptedException ie) {
                // Restores the interrupt flag, which join cleared when it threw.
                Thread.currentThread().interrupt();
            }
        } catch (Throwable t) {
            failedHandshakes.incrementAndGet();
            // Overwrites any earlier message, so only the latest failure from any session is kept.
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
        } finally {
            // Closing again here is harmless because closeQuietly ignores errors; it covers
            // sessions that threw before reaching the closes above.
            closeQuietly(sslSock);
            closeQuietly(localSock);
            // Unregistering happens after closing, so stopLocked never loses track of a socket
            // that is still open.
            unregisterSocket(sslSock);
            unregisterSocket(localSock);
        }
    }

    // ---------------------------------------------------------------
    // TLS handshake + cert pinning
    // ---------------------------------------------------------------

    /**
     * Build a TLS socket that:
     *   (1) sends {@link #sniHost} as the SNI hostname, AND
     *   (2) only accepts peer certs whose DER SHA-256 matches
     *       {@link #expectedCertSha256}.
     */
    private SSLSocket openPinnedTlsSocket() throws Exception {
        // Read into a local so both pin checks compare against the same value.
        final String expectedPin = expectedCertSha256;
        // normalizeHex turns null into "", so an empty or wrongly sized pin fails here before any
        // network traffic.
        if (expectedPin == null || expectedPin.length() != 64) {
            throw new CertificateException(
                "Invalid configured certificate pin");
        }

        // Pin-first X509TrustManager.
        X509TrustManager pinTrustManager = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // The tunnel only ever acts as a client, so this path always rejects.
                throw new CertificateException("Client authentication is not supported");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Empty server certificate chain");
                }
                // Only the leaf at index 0 is hashed over its full DER encoding, so any change to
                // the certificate, including a renewal, changes the hash and needs a new pin.
                X509Certificate leaf = chain[0];
                if (leaf == null) {
                    throw new CertificateException("Empty server certificate chain");
                }
                byte[] der = leaf.getEncoded();
                String got = sha256Hex(der);
                // Throwing here aborts the handshake from inside startHandshake.
                if (!constantTimeEquals(expectedPin, got)) {
                    // A legitimate CA cert for our hostname is not enough -
                    // only the pinned leaf is accepted.
                    throw new CertificateException(
                        "HK relay certificate pin mismatch: got " + got);
                }
                // Pin matched. Accept the chain.
            }
            @Override public X509Certificate[] getAcceptedIssuers() {
                // Returns an empty list because acceptance depends only on the leaf hash, not on
                // issuers.
                return new X509Certificate[0];
            }
        };

        SSLContext ctx =
            SSLContext.getInstance(KopStrCrypt.d(76));
        TrustManager[] tms =
            new TrustManager[] { pinTrustManager };
        // A new context is built per connection, holding only the pinning trust manager; null key
        // managers mean no client certificate is offered.
        ctx.init(null, tms, new SecureRandom());

        SSLSocketFactory factory = ctx.getSocketFactory();
        // Connect the raw socket BEFORE handing it to the factory so connect()
        // honours CONNECT_TIMEOUT_MS.
        Socket raw = new Socket();
        // raw is closed on failure as long as no SSLSocket wraps it yet.
        SSLSocket sslSock = null;
        try {
            raw.setTcpNoDelay(true);
            raw.setKeepAlive(true);
            // The timeout makes connect throw after 10 s instead of blocking indefinitely on an
            // unreachable host.
            raw.connect(new InetSocketAddress(relayHost, relayPort),
                        CONNECT_TIMEOUT_MS);

            // autoClose true means closing sslSock also closes raw; sniHost is given as the peer
            // host name the provider works with.
            sslSock = (SSLSocket) factory.createSocket(raw, sniHost,
                                                       relayPort, true);
            sslSock.setTcpNoDelay(true);
            sslSock.setKeepAlive(true);
            // Bounds each blocking read during the handshake to 10 s, so a silent relay cannot
            // hang the session thread.
            sslSock.setSoTimeout(HANDSHAKE_TIMEOUT_MS);

            // Restrict the enabled protocols to the two allowed ones, if supported.
            String[] supported = sslSock.getSupportedProtocols();
            String allowedProtocolA = KopStrCrypt.d(77);
            String allowedProtocolB = KopStrCrypt.d(78);
            List<String> enabled = new ArrayList<String>();
            if (supported != null) {
                for (String p : supported) {
                    // Only names exactly equal to one of the two allowed strings are kept.
                    if (allowedProtocolA.equals(p) || allowedProtocolB.equals(p)) enabled.add(p);
                }
            }
            // If the provider supports neither name, the default protocol set is left in place
            // rather than enabling none.
            if (!enabled.isEmpty()) {
                sslSock.setEnabledProtocols(
                    enabled.toArray(new String[enabled.size()]));
            }

            // Set SNI explicitly via SSLParameters.
            try {
                SSLParameters params = sslSock.getSSLParameters();
                // Replaces any server names already on the parameters with the single SNI host.
                params.setServerNames(
                    Collections.singletonList(
                        new SNIHostName(sniHost)));
                sslSock.setSSLParameters(params);
            } catch (Throwable sniErr) {
                // Some providers do not support this; ignored.
            }
            // Also pass the SNI host through a provider-specific method, if present.
            try {
                Method m = sslSock.getClass().getMethod(
                    KopStrCrypt.d(79), String.class);
                // Any error, including the method not existing, is swallowed, so this call is best
                // effort.
                m.invoke(sslSock, sniHost);
            } catch (Throwable ignore) {
            }

            // Handshake (blocks until completion or HANDSHAKE_TIMEOUT_MS).
            sslSock.startHandshake();

            // Defence-in-depth: re-read the negotiated peer chain post-
            // handshake and re-verify the pin.
            Certificate[] peer =
                sslSock.getSession().getPeerCertificates();
            // Compares the session's recorded leaf against the same pin as the trust manager, and
            // fails if no X509 leaf is present.
            if (peer == null || peer.length == 0
                || !(peer[0] instanceof X509Certificate)) {
                throw new SSLPeerUnverifiedException(
                    "No peer X509Certificate returned by session");
            }
            byte[] peerDer = ((X509Certificate) peer[0]).getEncoded();
            String peerPin = sha256Hex(peerDer);
            if (!constantTimeEquals(expectedPin, peerPin)) {
                throw new SSLPeerUnverifiedException(
                    "Post-handshake pin mismatch: got " + peerPin);
            }

            // Handshake done; zero the SO_TIMEOUT so the data-pump does not
            // spuriously time out mid-session (we manage lifetimes
            // ourselves via stop()).
            sslSock.setSoTimeout(0);
            // The caller takes ownership of the returned socket and must close it.
            return sslSock;
        } catch (Throwable t) {
            // Closes the wrapper when it exists, which also closes raw because of autoClose;
            // otherwise closes the bare raw socket.
            closeQuietly(sslSock != null ? sslSock : raw);
            // Exceptions pass through unchanged; Errors are wrapped in IOException so the method
            // throws only Exception.
            if (t instanceof Exception) throw (Exception) t;
            throw new IOException("TLS tunnel open failed", t);
        }
    }

    // ---------------------------------------------------------------
    // Pump
    // ---------------------------------------------------------------

    private void pumpStream(Socket src, Socket dst) {
        // Each pump allocates its own buffer, so the two directions never share state.
        byte[] buf = new byte[PUMP_BUF_SIZE];
        InputStream in;
        OutputStream out;
        try {
            in  = src.getInputStream();
            out = dst.getOutputStream();
        } catch (Throwable streamErr) {
            // If either stream cannot be obtained, both sockets are closed so the opposite pump
            // stops too.
            closeQuietly(src);
            closeQuietly(dst);
            return;
        }
        try {
            // Checked on every loop pass, but a pump blocked in read only notices a stop when its
            // socket is closed.
            while (running) {
                int n = in.read(buf);
                // -1 means src reached end of stream in an orderly way.
                if (n == -1) break;
                if (n > 0) {
                    out.write(buf, 0, n);
                    // Flushing after each chunk forwards data without waiting for the buffer to
                    // fill.
                    out.flush();
                }
            }
        } catch (Throwable ignore) {
            // Connection torn down by either peer - normal exit.
        }
        // Closing both ends on exit tears down the opposite pump as well, so one direction ending
        // ends the whole session.
        closeQuietly(src);
        closeQuietly(dst);
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    /** @return lowercase hex digest of {@code der} with no separators. */
    public static String sha256Hex(byte[] der) throws CertificateException {
        // Used by both pin checks; the output format must match the normalized pin for
        // constantTimeEquals to succeed.
        try {
            MessageDigest md =
                MessageDigest.getInstance(KopStrCrypt.d(9));
            byte[] h = md.digest(der);
            StringBuilder sb = new StringBuilder(h.length * 2);
            for (byte b : h) {
                // Masking maps the signed byte to 0..255, e.g. byte -1 becomes 255 and then "ff".
                int v = b & 0xFF;
                // The leading zero keeps two digits per byte, e.g. 10 becomes "0a", so a 32-byte
                // digest always gives 64 characters.
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure becomes a CertificateException, the type checkServerTrusted is declared
            // to throw.
            throw new CertificateException("SHA-256 unavailable", e);
        }
    }

    /** Strips ':' and whitespace separators and lowercases the hex string. */
    private static String normalizeHex(String s) {
        // A null pin becomes "", which then fails the 64-character check in openPinnedTlsSocket.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only these five separators are dropped; any other non-hex character is kept, so the
            // pin cannot match.
            if (c == ':' || c == ' ' || c == '\n' || c == '\r' || c == '\t') continue;
            sb.append(c);
        }
        // Locale.US avoids locale-specific case mapping of letters.
        return sb.toString().toLowerCase(Locale.US);
    }

    /** Constant-time string compare to avoid trivial timing oracles. */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        // Returns early on a length mismatch; both inputs are fixed-length hex digests, so this
        // reveals only the length.
        if (a.length() != b.length()) return false;
        int diff = 0;
        for (int i = 0; i < a.length(); i++) {
            // OR-accumulating differences makes the loop run the full length no matter where the
            // first mismatch is.
            diff |= (a.charAt(i) ^ b.charAt(i));
        }
        return diff == 0;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        // Swallowing Throwable keeps cleanup from masking the error that led to it.
        try { c.close(); } catch (Throwable ignore) {}
    }

    // ---------------------------------------------------------------
    // Static integration layer
    // ---------------------------------------------------------------

    public static native void    nativeSetHkRelayPort(int port);
    /**
     * These natives are called only inside try blocks that catch Throwable, so a missing native
     * link gives a fallback value instead of a crash.
     */
    public static native int     nativeGetHkRelayPort();
    public static native boolean nativeIsGameSocketConnected();

    /**
     * Guards sInstance only; instance methods still take their own lock, so static calls may hold
     * both, always static first.
     */
    private static final Object STATIC_LOCK = new Object();
    /**
     * One shared tunnel, created lazily by syncOnBoot and dropped by stopTunnel or a failed boot.
     */
    private static HkRelayTunnel sInstance  = null;

    /**
     * Exports the absolute path of the port-file through {@code Os.setenv}
     * so the native side can locate it.
     */
    public static void syncPortFileEnv(Context ctx) {
        if (ctx == null) return;
        try {
            File base = ctx.getFilesDir();
            if (base == null) return;
            File pf = new File(base, PORT_FILE_NAME);
            // overwrite true replaces any value already set for this variable in the process
            // environment.
            Os.setenv(KopStrCrypt.d(80),
                      pf.getAbsolutePath(),
                      /* overwrite */ true);
        } catch (Throwable t) {
            // Silent: a broken env var must NOT block helper boot.
        }
    }

    /**
     * Write the current local TCP port to
     * {@code ctx.getFilesDir()/PORT_FILE_NAME} via tmp-file + rename
     * so the reader never observes a partial write. Pass port=0 on stop
     * to write 0.
     */
    private static void writePortFile(Context ctx, int port) {
        if (ctx == null) return;
        FileOutputStream fos = null;
        try {
            File base = ctx.getFilesDir();
            if (base == null) return;
            // Creates the files directory if it is missing, before the temp file is opened.
            if (!base.exists()) base.mkdirs();
            File pf   = new File(base, PORT_FILE_NAME);
            // Content goes to a sibling temp file first, and the real file is only replaced by a
            // rename.
            File tmp  = new File(base, PORT_FILE_NAME + ".tmp");
            fos = new FileOutputStream(tmp, /* append */ false);
            // Nonpositive ports are written as 0, e.g. -5 gives "0\n", while port 41234 gives
            // "41234\n".
            String content = Integer.toString(port <= 0 ? 0 : port) + "\n";
            fos.write(content.getBytes(KopStrCrypt.d(81)));
            // sync forces the bytes to storage before the rename makes them visible.
            fos.getFD().sync();
            fos.close();
            fos = null;
            try {
                // The existing file is deleted first because File.renameTo does not promise to
                // replace an existing target.
                if (pf.exists()) pf.delete();
                tmp.renameTo(pf);
            } catch (Throwable ignore) {
                // Rename failure is ignored; the native port push still applies.
            }
        } catch (Throwable t) {
            // Silently swallow: port-file write failure must not block boot.
        } finally {
            // fos is non-null here only if an exception occurred before the explicit close.
            closeQuietly(fos);
        }
    }

    /** Push the port to the native side via {@code nativeSetHkRelayPort}. */
    private static void pushNativePort(int port) {
        // Negative ports are sent as 0; any native failure is ignored.
        try { nativeSetHkRelayPort(port <= 0 ? 0 : port); } catch (Throwable t) {}
    }

    /** @return true if the game's relay socket is currently connected. */
    public static boolean isGameConnected() {
        // Returns false when the native call fails or is not linked.
        try { return nativeIsGameSocketConnected(); }
        catch (Throwable t) { return false; }
    }

    /** Snapshot of the live tunnel's local port, or 0 if not running. */
    public static int getActiveLocalPort() {
        synchronized (STATIC_LOCK) {
            return sInstance != null ? sInstance.getLocalPort() : 0;
        }
    }

    /**
     * Boot hook. Idempotent: an already running tunnel keeps its port.
     *
     * Sequence: syncPortFileEnv -> start instance -> writePortFile ->
     * pushNativePort. On failure: stop and wipe so the game side never
     * sees a stale port.
     *
     * @return bound local port, or 0 on failure (port-file and native
     *         port are then set to 0).
     */
    public static int syncOnBoot(Context ctx) {
        // Runs before the lock on every boot, so the environment variable points at the port file
        // even on the failure path.
        syncPortFileEnv(ctx);
        synchronized (STATIC_LOCK) {
            try {
                // An existing instance is reused, so start() returns its current port if it is
                // still listening.
                if (sInstance == null) {
                    sInstance = new HkRelayTunnel();
                }
                int port = sInstance.start();
                // start either returns a positive port or throws; this check routes any other
                // value to the wipe path.
                if (port > 0) {
                    // The port file is written before the native push, so by the time the native
                    // side sees the port, the file already holds it.
                    writePortFile(ctx, port);
                    pushNativePort(port);
                    return port;
                }
            } catch (Throwable t) {
                // fallthrough: clean up below
            }
            // Boot failure path: wipe and report 0.
            if (sInstance != null) {
                sInstance.stop();
                sInstance = null;
            }
            // Both channels are set to 0, so readers never keep a port from an earlier run.
            writePortFile(ctx, 0);
            pushNativePort(0);
            return 0;
        }
    }

    /**
     * Stops the listener and zeros the native port so the game side
     * observes a stopped state.
     */
    public static void stopTunnel() {
        synchronized (STATIC_LOCK) {
            if (sInstance != null) {
                sInstance.stop();
                sInstance = null;
            }
        }
        // Runs outside the lock and even when no instance existed, so the native side always ends
        // at 0.
        pushNativePort(0);
    }
}
