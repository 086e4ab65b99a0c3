/*
 * Checks HttpClient against a loopback HttpServer on a free port. GET returns the body even on a
 * 404, POST sends the given body and Content-Type in UTF-8, and a port with nothing listening
 * raises ConnectException.
 */
package org.evretra.wynnpluslanguages.client.network;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpClientTest {
    @Test
    void bodiesAreReturnedWhateverTheStatusAndRefusalIsAConnectException() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // POST echoes back the Content-Type and the decoded body so the test sees both as
            // sent; GET gets a 404 with a JSON body.
            String reply = ex.getRequestMethod().equals("POST")
                ? ex.getRequestHeaders().getFirst("Content-Type") + "|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : "{\"message\":\"missing\"}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestMethod().equals("POST") ? 200 : 404, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("{\"message\":\"missing\"}", HttpClient.get(base + "/x"));
            // The é checks that the body stays UTF-8 end to end.
            assertEquals("text/plain|a=1&b=é", HttpClient.post(base + "/x", "a=1&b=é", "text/plain"));
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding port 0 and then closing the socket yields a port that was free a moment ago, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(ConnectException.class, () -> HttpClient.get("http://127.0.0.1:" + closedPort + "/"));
    }
}
