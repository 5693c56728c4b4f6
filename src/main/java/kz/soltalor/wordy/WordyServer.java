/*
 * Fetches one JSON object with a GET to MainActivity.START_URL followed by the path, sending the
 * stored cookie when there is one. Connecting and reading each time out after 4 seconds. Any
 * status other than 200 becomes an IOException. The body is read to its end, decoded as UTF-8 and
 * parsed, and the connection is closed in every case.
 */
package kz.soltalor.wordy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET of one of the service's JSON endpoints, carrying the given cookie.
 */
final class WordyServer {

    private static final int TIMEOUT_MS = 4_000;
    private static final int READ_CHUNK_BYTES = 8_192;

    private final String cookie;

    WordyServer(String cookie) {
        this.cookie = cookie;
    }

    JSONObject get(String path) throws IOException, JSONException {
        // The path is appended to START_URL exactly as given, with no separator added.
        HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.START_URL + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        // With a null cookie the request goes out with no Cookie header.
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try {
            int status = connection.getResponseCode();
            // Other success codes such as 204 are also thrown, with the path and status in the
            // message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("GET " + path + " answered " + status);
            }
            try (InputStream body = connection.getInputStream()) {
                return new JSONObject(readText(body));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String readText(InputStream body) throws IOException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] chunk = new byte[READ_CHUNK_BYTES];
        int count;
        // Bytes are collected first and decoded only at the end, so a UTF-8 character split across
        // two 8 KiB chunks still decodes correctly.
        while ((count = body.read(chunk)) != -1) {
            read.write(chunk, 0, count);
        }
        return read.toString(StandardCharsets.UTF_8.name());
    }
}
