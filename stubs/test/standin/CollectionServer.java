/*
 * Stand-in for the analytics collection server, which cannot be had here: an HTTP server on
 * 127.0.0.1 that takes the SDK's form POST (crc, data_list = Base64 of the gzipped JSON array of
 * events, gzip, instant_event), checks the crc, decodes the events and keeps them. It answers 200,
 * or the error it is told to give.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class CollectionServer implements AutoCloseable {
    private final HttpServer server;
    /** Every event received, in order. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    /** How many uploads were marked instant. */
    public volatile int instantUploads;
    /** Uploads answered so far, accepted or not. */
    public volatile int uploads;
    /** The status to answer with; 200 accepts the events. */
    public volatile int status = 200;

    public CollectionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int answer = status;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String data = form.get("data_list");
        if (!"POST".equals(exchange.getRequestMethod()) || data == null
                || !String.valueOf(data.hashCode()).equals(form.get("crc"))) {
            answer = 400;
        } else if (answer == 200) {
            try {
                byte[] raw = Base64.getDecoder().decode(data);
                if ("1".equals(form.get("gzip"))) raw = gunzip(raw);
                JSONArray batch = new JSONArray(new String(raw, StandardCharsets.UTF_8));
                for (int i = 0; i < batch.length(); i++) events.add(batch.getJSONObject(i));
                if ("true".equals(form.get("instant_event"))) instantUploads++;
            } catch (Exception e) {
                answer = 400;
            }
        }
        uploads++;
        byte[] reply = (answer == 200 ? "{\"code\":0}" : "{\"code\":" + answer + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /** The events received with this name (track events) or type (profile events). */
    public List<JSONObject> named(String nameOrType) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (events) {
            for (JSONObject event : events) {
                if (nameOrType.equals(event.optString("event")) || nameOrType.equals(event.optString("type"))) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
