/*
 * Tests that the app offers an update only when version.json on shop.example names a higher
 * versionCode. Before all tests, keytool makes a self-signed key pair that serves both as the
 * server's key and as the trust for HttpsURLConnection. An HTTPS server on port 443 then answers
 * with the static status and versionJson. Each test sets those two fields, and offerAfterStart
 * launches the app, waits for exactly one fetch and returns whatever dialog appears.
 */
package com.jalberel.app;

import static com.jalberel.app.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Job 3: the update offer. shop.example points at this machine for the test JVM
 * (jdk.net.hosts.file in the pom), where an HTTPS server with a certificate made here serves version.json.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves and fetches version.json
public class UpdateTest {
    private static HttpsServer server;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile; each
     * test sets both this and versionJson before launching.
     */
    private static volatile int status;
    private static volatile String versionJson;
    /**
     * Counts finished replies, so offerAfterStart can tell that this launch's fetch happened.
     */
    private static final AtomicInteger served = new AtomicInteger();

    @BeforeClass
    public static void serveVersionJson() throws Exception {
        Path keys = Files.createTempDirectory("shop").resolve("shop.p12");
        // The SAN entry lets hostname verification accept shop.example; -validity 2 keeps the
        // certificate valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "shop",
                "-keyalg", "RSA", "-dname", "CN=shop.example", "-ext", "SAN=dns:shop.example", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) { store.load(in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store acts as the trust store, so the self-signed certificate made above is
        // what gets trusted.
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Applies to HttpsURLConnection instances created afterwards in this JVM, so such
        // connections accept this server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // 443 is the default https port, so a URL on shop.example without a port reaches this
        // server.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/wp-content/uploads/app/version.json", exchange -> {
            byte[] body = versionJson.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            // Counted only after the body is written and the stream closed, so a wait on served
            // sees a complete reply.
            served.incrementAndGet();
        });
        server.start();
    }

    @AfterClass
    public static void stop() { server.stop(0); }

    private static AlertDialog offerAfterStart() throws InterruptedException {
        int before = served.get();
        launch();
        // Waits up to 100 × 50 ms = 5 s for the count to move.
        for (int i = 0; i < 100 && served.get() == before; i++) Thread.sleep(50);
        // Exactly one more request, so a launch that fetches twice also fails here.
        assertEquals("version.json was fetched", before + 1, served.get());
        // Up to 20 rounds of 50 ms, idling the main looper each time so posted work such as
        // showing the dialog can run; null here means no offer.
        for (int i = 0; i < 20 && dialog() == null; i++) { Thread.sleep(50); idle(); }
        return dialog();
    }

    @Test
    public void aHigherVersionIsOfferedAndItsButtonOpensTheDownload() throws Exception {
        status = 200;
        versionJson = "{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"https://shop.example/dl/app-1.1.apk\"}";
        AlertDialog offer = offerAfterStart();
        assertEquals("تحديث جديد متاح", shadowOf(offer).getTitle().toString());
        assertTrue(message(offer).contains("(1.1)"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://shop.example/dl/app-1.1.apk", open.getDataString());
    }

    @Test
    public void withoutAUrlTheApkBesideVersionJsonIsOffered() throws Exception {
        status = 200;
        // With no url field, the button must open app.apk in the same folder as version.json.
        versionJson = "{\"versionCode\":5}";
        AlertDialog offer = offerAfterStart();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://shop.example/wp-content/uploads/app/app.apk",
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLowerOrMissingVersionOrAFailedFetchOffersNothing() throws Exception {
        // Each pair is status, then body: versionCode 1, no versionCode, and a 404 whose body
        // names 9 must each leave no dialog.
        String[][] replies = {{"200", "{\"versionCode\":1,\"versionName\":\"1.0\"}"}, {"200", "{}"},
                {"404", "{\"versionCode\":9}"}};
        for (String[] reply : replies) {
            status = Integer.parseInt(reply[0]);
            versionJson = reply[1];
            // Each reply gets its own launch, and the fetch count must still rise by one, so a
            // failed reply still counts as a request.
            assertNull(reply[1], offerAfterStart());
        }
    }
}
