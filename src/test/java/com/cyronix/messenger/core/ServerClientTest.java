/*
 * Each test starts its own StandIn server and a ServerClient that sends a device id and an app
 * version header, and stops both afterwards. It does not use the shared server. The tests cover a
 * plain request and an error answer, and the event stream with its connect, event and forbidden
 * callbacks. They also cover a download in ranged pieces checked against a SHA-256 hash.
 */
package com.cyronix.messenger.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyronix.messenger.data.ServerClient;
import com.cyronix.standin.CoreApi;
import com.cyronix.standin.StandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The app's HTTP client against the stand-in server: headers, the live stream, the ranged download. */
public class ServerClientTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandIn server;
    private ServerClient client;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port; server.url() is then built after the port is
        // bound.
        server = StandIn.start(0);
        client = new ServerClient(server.url(), Map.of("X-Device-Id", "phone-1", "X-App-Version", "1.0"));
    }

    @After
    public void stop() {
        client.stop();
        server.stop();
    }

    @Test
    public void requestsCarryTheDeviceHeaders() throws IOException {
        ServerClient.Response response = client.request("POST", "/api/device",
                "{\"model\":\"Pixel\",\"appVersion\":\"1.0\"}", Map.of("X-M-Token", "t"));
        assertEquals(200, response.code);
        // The device is looked up under phone-1, the X-Device-Id header value, while its model
        // came from the request body.
        assertEquals("Pixel", server.devices.get("phone-1").model);
        // An error answer keeps its code and body.
        ServerClient.Response missing = client.request("GET", "/api/nothing", null, null);
        assertEquals(404, missing.code);
        assertTrue(missing.body.contains("not found"));
    }

    @Test
    public void streamDeliversEventsAndStopsWhenBlocked() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        client.start(new ServerClient.EventSink() {
            @Override public void onConnected(boolean connected) { got.add("connected " + connected); }
            @Override public void onError(String message) { got.add("error"); }
            @Override public void onForbidden() { got.add("forbidden"); }
            @Override public void onDocument(String json) { got.add("document " + json); }
            @Override public void onEvent(String type, String data) { got.add(type + " " + data); }
        });
        assertEquals("connected true", got.poll(5, TimeUnit.SECONDS));
        synchronized (server) {
            server.api(CoreApi.class).announce("Exam on Monday");
        }
        String event = got.poll(5, TimeUnit.SECONDS);
        assertTrue(event, event.startsWith("announce {") && event.contains("\"text\":\"Exam on Monday\""));

        // Blocked: the stream is cut, the reconnect is refused, and the client gives up.
        synchronized (server) {
            server.devices.get("phone-1").blocked = true;
            // Closing every open stream forces the client to reconnect, and with the device
            // blocked that reconnect is refused.
            for (StandIn.Stream stream : server.streams()) stream.close();
        }
        List<String> after = new ArrayList<>();
        // Events are drained until forbidden arrives or ten seconds pass with nothing, since a
        // null poll also ends the loop; a disconnect report must be among them.
        for (String e; (e = got.poll(10, TimeUnit.SECONDS)) != null && !e.equals("forbidden"); ) after.add(e);
        assertTrue(after.toString(), after.contains("connected false"));
    }

    @Test
    public void downloadInPiecesChecksTheHash() throws IOException {
        byte[] apk = new byte[700_000];
        // A fixed seed gives the same 700,000 bytes on every run.
        new Random(7).nextBytes(apk);
        synchronized (server) {
            server.api(CoreApi.class).publish(2, "1.1", apk);
        }
        String sha = server.api(CoreApi.class).apkSha256;
        File target = folder.newFile("app.apk");
        List<Integer> percents = new ArrayList<>();
        client.downloadInPieces("/download/app.apk", target, apk.length, sha, percents::add);
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
        // More than three progress reports show the bytes came in several ranges; the last report
        // must be 100.
        assertTrue(percents.size() > 3); // several ranged pieces

        try {
            // The replacements change any a or 0 in the hex digest, so the expected hash no longer
            // matches the file.
            client.downloadInPieces("/download/app.apk", target, apk.length, sha.replace('a', 'b').replace('0', '1'), p -> { });
            fail("a wrong hash must fail");
        } catch (IOException expected) {
            assertTrue(ServerClient.describe(expected).contains("SHA-256"));
            // A failed hash check must leave no file at the target path.
            assertFalse(target.exists());
        }
    }
}
