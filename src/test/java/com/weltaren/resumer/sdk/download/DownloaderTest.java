/*
 * Robolectric tests that drive Downloader.start against a loopback HttpServer on a free port. Each
 * test builds a Req, which is both the download request and its callback, and records every
 * callback as a string. await then pumps the main looper until a non-start event shows up. The
 * server logs each path and Range header into requests, so tests can check what was fetched and
 * from which offset. The /slow handler and the test hand control back and forth through the sent
 * and gate semaphores, so pause and cancel land in the middle of a body.
 */
package com.weltaren.resumer.sdk.download;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weltaren.resumer.sdk.download.Downloader.ResultCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPOutputStream;

/**
 * Downloads from a loopback server: DATA at /file, at /slow held after 1000 bytes until released,
 * at /gzip compressed when the client accepts gzip, and its first half alone at /short.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private static final byte[] DATA = new byte[150_000];

    static {
        // The fixed seed 7 gives the same 150,000 bytes, and so the same MD5, on every run.
        new Random(7).nextBytes(DATA);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server threads from the pool add entries while the test thread reads the list, so it needs a
     * concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Released by the /slow handler once the first 1000 bytes are flushed; the test waits on it
     * before pausing or cancelling.
     */
    private final Semaphore sent = new Semaphore(0);
    /**
     * The /slow handler waits here before sending the rest; the test releases one permit per
     * request.
     */
    private final Semaphore gate = new Semaphore(0);
    private ExecutorService pool;
    private HttpServer server;
    private String md5;

    @Before
    public void startServer() throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads it back to 32 hex digits when it
        // starts with zero bytes.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(DATA)));
        pool = Executors.newCachedThreadPool();
        // Port 0 lets the system choose a free port; Req reads it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                serve(ex);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Frees any /slow handler still waiting, so that it does not hold a pool thread for up to
        // 10 seconds.
        gate.release(10);
        server.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        OutputStream out = ex.getResponseBody();
        try {
            String encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (path.equals("/gzip") && encoding != null && encoding.contains("gzip")) {
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                // A length of 0 makes HttpServer send a chunked body, so the client gets no size
                // in the headers.
                ex.sendResponseHeaders(200, 0);
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(DATA);
                gzip.finish();
                return;
            }
            if (path.equals("/short")) {
                ex.sendResponseHeaders(200, 0);
                // Only 75,000 of the 150,000 bytes are sent, and no length announces the
                // shortfall.
                out.write(DATA, 0, DATA.length / 2);
                return;
            }
            // /gzip from a client that does not accept gzip is served plain, like /file.
            if (!path.equals("/file") && !path.equals("/slow") && !path.equals("/gzip")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            // Expects the form "bytes=N-": substring(6) skips "bytes=" and the last character
            // drops the "-". For example, "bytes=40000-" gives 40000 and a body of 110,000 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            if (range != null) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            }
            ex.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            if (path.equals("/slow")) {
                out.write(DATA, from, 1000);
                out.flush();
                sent.release();
                // The timeout keeps a forgotten gate from blocking forever; the interrupt from
                // shutdownNow ends up in the catch below.
                gate.tryAcquire(10, SECONDS);
                // For a fresh request, bytes 0–999 go out first and the remaining 149,000 bytes
                // follow from offset 1000.
                from += 1000;
            }
            out.write(DATA, from, DATA.length - from);
        } catch (IOException ignored) {
            // the client went away
        } catch (InterruptedException ignored) {
            // the client went away
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
                // the client went away
            }
        }
    }

    /** Idles the main looper, delayed tasks included, until the request reports an end. */
    private static String await(Req req) throws InterruptedException {
        // 2000 rounds of 5 ms bound the wait to about 10 seconds plus looper time.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            for (String event : req.events) {
                // The first event other than "start" is the outcome; later events are not looked
                // at.
                if (!event.equals("start")) return event;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no result: " + req.events);
    }

    @Test
    public void downloadsFileAndChecksMd5() throws Exception {
        Req req = new Req("/file", false);
        Downloader.start(app, req);
        assertEquals("complete true", await(req));
        assertEquals("[start, complete true]", req.events.toString());
        assertArrayEquals(DATA, Files.readAllBytes(req.file.toPath()));
        // The temp file is gone once the download completes.
        assertFalse(req.temp.exists());
    }

    @Test
    public void resumesFromTempFileWithRange() throws Exception {
        Req req = new Req("/file", false);
        // A 40,000-byte prefix in the temp file should produce exactly one request, and it must
        // ask for the rest from offset 40000.
        Files.write(req.temp.toPath(), Arrays.copyOf(DATA, 40_000));
        Downloader.start(app, req);
        assertEquals("complete true", await(req));
        assertEquals("[/file bytes=40000-]", requests.toString());
        assertArrayEquals(DATA, Files.readAllBytes(req.file.toPath()));
    }

    @Test
    public void theFileIsTheResourceItself_aCompressedOrShortBodyIsNot() throws Exception {
        Req gzip = new Req("/gzip", false);
        Downloader.start(app, gzip);
        assertEquals("complete true", await(gzip));
        assertArrayEquals(DATA, Files.readAllBytes(gzip.file.toPath()));

        Req shortBody = new Req("/short", false);
        // With md5 cleared, the request still reports an expected size of 150,000 while /short
        // sends 75,000 bytes.
        shortBody.md5 = null;
        Downloader.start(app, shortBody);
        assertEquals("error " + ResultCode.FAILED, await(shortBody));
        assertFalse(shortBody.file.exists());
    }

    @Test
    public void existingCompleteFileNeedsNoRequest() throws Exception {
        Req req = new Req("/file", false);
        // A file of the full size already at the target path gives "complete false" with no start
        // event and no request.
        Files.write(req.file.toPath(), DATA);
        Downloader.start(app, req);
        assertEquals("complete false", await(req));
        assertEquals("[complete false]", req.events.toString());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void reportsNotFoundWifiOnlyAndNoNetwork() throws Exception {
        Req missing = new Req("/missing", false);
        Downloader.start(app, missing);
        assertEquals("error " + ResultCode.NOT_FOUND, await(missing));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected mobile network, which the wifi-only request below must
        // refuse.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Req wifiOnly = new Req("/file", true);
        Downloader.start(app, wifiOnly);
        assertEquals("error " + ResultCode.WIFI_ONLY, await(wifiOnly));

        // With no active network, the request fails before it reaches the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Req offline = new Req("/file", false);
        Downloader.start(app, offline);
        assertEquals("error " + ResultCode.NO_NETWORK, await(offline));
        // Only /missing reached the server, and it carried a range from 0 even with no temp file.
        assertEquals("[/missing bytes=0-]", requests.toString());
    }

    @Test
    public void pauseKeepsAndCancelDeletesPartialFile() throws Exception {
        Req first = new Req("/slow", false);
        Downloader.Control control = Downloader.start(app, first);
        // Waits until the first 1000 bytes are on the wire, so the pause lands mid-body.
        assertTrue(sent.tryAcquire(10, SECONDS));
        control.pause();
        gate.release();
        assertEquals("error " + ResultCode.PAUSED, await(first));
        // What the paused download left in the temp file, which is less than the whole resource.
        long kept = first.temp.length();
        assertTrue(first.temp.exists() && kept < DATA.length);

        Req second = new Req("/slow", false);
        control = Downloader.start(app, second);
        assertTrue(sent.tryAcquire(10, SECONDS));
        control.cancel();
        gate.release();
        assertEquals("error " + ResultCode.CANCELLED, await(second));
        // Both Reqs for /slow share slow.bin.tp, so the second one resumes from exactly the bytes
        // the first one kept.
        assertEquals("/slow bytes=" + kept + "-", requests.get(1));
        // Cancelling removes the partial temp file and leaves no target file.
        assertFalse(second.temp.exists() || second.file.exists());
    }

    /**
     * Each callback is appended to events as "start", "error <code>" or "complete <flag>", the
     * strings the tests compare.
     */
    private final class Req implements Downloader.DownloadRequest, Downloader.DownloadCallback {

        final List<String> events = new ArrayList<>();
        final String url;
        final File file;
        final File temp;
        final boolean wifiOnly;
        String md5 = DownloaderTest.this.md5;

        Req(String urlPath, boolean wifiOnly) {
            this.url = "http://127.0.0.1:" + server.getAddress().getPort() + urlPath;
            // For example, "/slow" maps to slow.bin in the temporary folder, with slow.bin.tp as
            // its temp file.
            this.file = new File(tmp.getRoot(), urlPath.substring(1) + ".bin");
            this.temp = new File(file.getPath() + ".tp");
            this.wifiOnly = wifiOnly;
        }

        /**
         * The key is the target path, so two Reqs for the same URL path share a key as well as
         * files.
         */
        @Override public String getKey() { return file.getPath(); }
        @Override public String getUrl() { return url; }
        @Override public String getPath() { return file.getPath(); }
        @Override public int getRetryLimit() { return 3; }
        @Override public long getExpectedSize() { return DATA.length; }
        @Override public String getMd5() { return md5; }
        @Override public boolean isWifiOnly() { return wifiOnly; }
        @Override public Downloader.DownloadCallback getCallback() { return this; }
        @Override public Downloader.StatusListener getListener() { return null; }
        @Override public void onStart() { events.add("start"); }
        @Override public void onError(int errCode) { events.add("error " + errCode); }
        @Override public void onComplete(String path, boolean success) { events.add("complete " + success); }
    }
}
