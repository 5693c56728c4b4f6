/*
 * Stand-in for the reading site's API at https://reader.example/, which can't be had here. It holds
 * the learners given to it as data and answers GET api/session and GET api/learner/home?today= from
 * them, for the session cookie sent, over HTTPS on 127.0.0.1:443 with its own certificate (made at
 * build time by build/android.sh). The tests' JVM reaches it as reader.example through
 * stubs/hosts and trusts its certificate (surefire's argLine).
 *
 * A learner, as data:
 *   {"cookie": "session=abc",                                  the session cookie it signed in with
 *    "account": {"id": 7, "role": "student", "interfaceLanguage": "en"},
 *    "seconds": {"2026-12-15": 300},                            reading seconds by day
 *    "reviewed": ["2026-12-14"],                                days with a review
 *    "cards": ["2026-12-16"],                                   the day each card is due
 *    "reading": [{"finished": false, "percent": 34, "editionId": 3,
 *                 "book": {"id": 12, "title": "...", "editions": [{"id": 3, "title": "..."}]}}]}
 *
 * Started by hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=kz.soltalor.wordy.stubs.SiteStandIn -Dexec.args=LEARNERS.json
 */
package kz.soltalor.wordy.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteStandIn {

    private static final int PORT = 443;
    private static final Path KEY_STORE = Path.of("target", "stand-in", "site.p12");
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final int WEEK_DAYS = 7;

    private SiteStandIn() {}

    public static void main(String[] args) throws Exception {
        JSONArray learners = new JSONArray(Files.readString(Path.of(args[0])));
        start(learners);
        System.out.println("Site stand-in: " + learners.length() + " learners on https://reader.example/ (127.0.0.1:" + PORT + ")");
    }

    /** Serves the site's API from these learners until the server is stopped. */
    public static HttpsServer start(JSONArray learners) throws IOException, GeneralSecurityException {
        return serve(exchange -> answer(exchange, learners));
    }

    /** Serves HTTPS as reader.example on 127.0.0.1:443 with the given handler. */
    public static HttpsServer serve(HttpHandler handler) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, JSONArray learners) throws IOException {
        JSONObject learner = signedIn(learners, exchange.getRequestHeaders().getFirst("Cookie"));
        int status = 200;
        JSONObject body;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/session" -> body = new JSONObject()
                        .put("account", learner == null ? JSONObject.NULL : learner.getJSONObject("account"));
                case "/api/learner/home" -> {
                    if (learner == null) {
                        status = 401;
                        body = new JSONObject().put("error", "not signed in");
                    } else {
                        body = home(learner, LocalDate.parse(query(exchange, "today")));
                    }
                }
                default -> {
                    status = 404;
                    body = new JSONObject().put("error", "no such page");
                }
            }
        } catch (JSONException | DateTimeParseException | NullPointerException bad) {
            status = 400;
            body = new JSONObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The learner whose session cookie is among those sent, or null. */
    private static JSONObject signedIn(JSONArray learners, String cookieHeader) {
        if (cookieHeader == null) return null;
        var sent = Arrays.stream(cookieHeader.split(";")).map(String::trim).toList();
        for (int i = 0; i < learners.length(); i++) {
            JSONObject learner = learners.optJSONObject(i);
            if (learner != null && sent.contains(learner.optString("cookie"))) return learner;
        }
        return null;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    /** The learner's day: today's reading, the seven days up to today, cards due and the reading list. */
    private static JSONObject home(JSONObject learner, LocalDate today) throws JSONException {
        JSONObject seconds = learner.optJSONObject("seconds");
        JSONArray reviewed = learner.optJSONArray("reviewed");
        JSONArray week = new JSONArray();
        for (LocalDate day = today.minusDays(WEEK_DAYS - 1); !day.isAfter(today); day = day.plusDays(1)) {
            week.put(new JSONObject()
                    .put("date", day.toString())
                    .put("seconds", seconds == null ? 0 : seconds.optInt(day.toString()))
                    .put("reviewed", contains(reviewed, day.toString())));
        }
        int due = 0;
        JSONArray cards = learner.optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            if (!LocalDate.parse(cards.getString(i)).isAfter(today)) due++;
        }
        return new JSONObject()
                .put("daily", new JSONObject()
                        .put("todaySeconds", seconds == null ? 0 : seconds.optInt(today.toString()))
                        .put("week", week))
                .put("review", new JSONObject().put("due", due))
                .put("reading", learner.optJSONArray("reading") == null ? new JSONArray() : learner.getJSONArray("reading"));
    }

    private static boolean contains(JSONArray days, String day) {
        for (int i = 0; days != null && i < days.length(); i++) {
            if (day.equals(days.optString(i))) return true;
        }
        return false;
    }
}
