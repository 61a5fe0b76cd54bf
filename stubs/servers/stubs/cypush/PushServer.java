// Stands in for the push server that the push module (jp.co.zenvanex.sdk) talks to, at cypush_config's
// ServerUrl (http://127.0.0.1:18081): POST /register (device registration and notifications flag),
// POST /events (crash reports, events) and GET /thumbnail/NAME (a placeholder PNG for the popup).
package stubs.cypush;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class PushServer {
    public static final int PORT = 18081;
    private static PushServer shared;

    /** Every request received, in order: its form fields and "path". */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    /** The devices registered: user_id to {registration_id, enabled}. */
    public final Map<String, String[]> devices = new ConcurrentHashMap<>();
    private final Map<String, Integer> eventCounts = new ConcurrentHashMap<>();

    /** The running stand-in, started on first use. */
    public static synchronized PushServer shared() throws IOException {
        if (shared == null) {
            shared = new PushServer();
        }
        return shared;
    }

    private PushServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange.getRequestBody());
        form.put("path", path);
        received.add(form);
        System.out.println("[push server] " + form);

        if (path.equals("/register") && exchange.getRequestMethod().equals("POST")) {
            String userId = form.get("user_id"), registrationId = form.get("registration_id");
            if (isEmpty(userId) || isEmpty(registrationId)) {
                answer(exchange, 400, "{\"error\":\"user_id and registration_id are required\"}");
                return;
            }
            boolean enabled = "true".equals(form.get("enabled"));
            devices.put(userId, new String[] { registrationId, String.valueOf(enabled) });
            answer(exchange, 200, "{\"registration_id\":\"" + registrationId.replace("\"", "\\\"")
                    + "\",\"enabled\":" + enabled + ",\"devices\":" + devices.size() + "}");
        } else if (path.equals("/events") && exchange.getRequestMethod().equals("POST")) {
            String tag = form.get("tag");
            if (isEmpty(tag) || isEmpty(form.get("record")) || isEmpty(form.get("user_id"))) {
                answer(exchange, 400, "{\"error\":\"user_id, tag and record are required\"}");
                return;
            }
            answer(exchange, 200, "{\"count\":" + eventCounts.merge(tag, 1, Integer::sum) + "}");
        } else if (path.startsWith("/thumbnail/")) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            int rgb = new Color(path.hashCode()).getRGB();
            for (int i = 0; i < 16 * 16; i++) {
                image.setRGB(i % 16, i / 16, rgb);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, png.toByteArray());
        } else {
            answer(exchange, 404, "{\"error\":\"no such path\"}");
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in until stopped, printing each request it gets. */
    public static void main(String[] args) throws IOException {
        shared();
        System.out.println("[push server] listening on http://127.0.0.1:" + PORT);
    }
}
