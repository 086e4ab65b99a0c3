/*
 * Sends blocking GET and POST requests and returns the response body as UTF-8 text. Both public
 * methods use open to set the method, the timeouts and the User-Agent header. They then use
 * readBody, which reads the status, takes the body from the error stream or the normal stream, and
 * disconnects. The status code itself never reaches the caller.
 */
package org.evretra.wynnpluslanguages.client.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Small blocking HTTP helper on HttpURLConnection. A timeout surfaces as SocketTimeoutException,
 * a refused connection as ConnectException and an unknown host as UnknownHostException. The body
 * is returned whatever the status, so callers can read the services' error replies.
 */
@Environment(EnvType.CLIENT)
public class HttpClient {
    /**
     * Both in milliseconds: ten seconds to connect, then thirty seconds for each blocking read of
     * the reply.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    public static String get(String url) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        return readBody(connection);
    }

    public static String post(String url, String body, String contentType) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        // HttpURLConnection only allows getOutputStream after setDoOutput(true).
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // The stream closes before readBody runs, so the whole request body is sent before the
        // reply is awaited.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return readBody(connection);
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // For a status of 400 or more, getInputStream throws, so the error stream is read
            // instead; a 403 therefore still yields its JSON body.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can be null when the reply has no body, which gives an empty string.
            if (stream == null) return "";
            try (InputStream in = stream) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // This runs even when getResponseCode throws, for example on a timeout.
            connection.disconnect();
        }
    }
}
