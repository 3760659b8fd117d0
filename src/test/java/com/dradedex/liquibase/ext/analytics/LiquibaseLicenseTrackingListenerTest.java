/*
 * Starts a local HTTP server and points license tracking at it through Scope settings. It then
 * fires a track list event and checks what the server received. Last, it checks that the listener
 * reports priority -1 when tracking is disabled.
 */
package com.dradedex.liquibase.ext.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.license.LicenseTrack;
import liquibase.license.LicenseTrackList;
import liquibase.license.LicenseTrackingFactory;

import org.junit.jupiter.api.Test;

class LiquibaseLicenseTrackingListenerTest {

    @Test
    void postsTheTrackListToV1TrackOfTheConfiguredUrl() throws Exception {
        AtomicReference<String> request = new AtomicReference<>();
        // Port 0 lets the operating system pick a free port. The actual port is read back when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The method, path and body are stored in one string, so a single assertion can check
            // all three.
            request.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends a 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            LicenseTrackList list = new LicenseTrackList();
            list.getLicenseTracks().add(new LicenseTrack("logging-key", "jdbc:h2:mem:logging_track", "PUBLIC"));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The URL and the enabled flag are set only for this child scope, so other tests keep
            // their own settings.
            Scope.child(Map.of("liquibase.license.utility.url", url, "liquibase.license.utility.enabled", true), () ->
                    Scope.getCurrentScope().getSingleton(LicenseTrackingFactory.class).handleEvent(list));
        } finally {
            // The server is stopped in the finally block, so a failing event handler does not
            // leave the port bound.
            server.stop(0);
        }

        String received = request.get();
        // The request must be a POST to /v1/track under the configured URL. A null string means no
        // request arrived.
        assertTrue(received != null && received.startsWith("POST /v1/track "), String.valueOf(received));
        assertTrue(received.contains("jdbc:h2:mem:logging_track"), received);
        // With tracking disabled, the listener must report priority -1.
        assertEquals(-1, Scope.child(Map.of("liquibase.license.utility.enabled", false),
                () -> new LiquibaseLicenseTrackingListener().getPriority()));
    }
}
