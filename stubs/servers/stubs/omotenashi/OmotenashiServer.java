// Stand-in for the measurement and ad server that the measurement module (jp.zenvanex.omotenashi)
// posts to at OmoteServerUrl (debug mode: the manifest's DEV_OMOTENASHI_SDK_SERVER_URL,
// http://127.0.0.1:18080/api/v1). It answers only what the client reads: the install id of a
// conversion, the ads of a type / position / show id (with solid-colour placeholder PNGs it serves
// itself), the redirect of an ad tap, and "OK" for every other post. It keeps each request it got.
package stubs.omotenashi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class OmotenashiServer {
	public static final int PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + PORT + "/api/v1";

	/** One request as received: method, path, raw query, headers (names in lower case), form body. */
	public static class Received {
		public String method, path, query, answer;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public final Map<String, String> form = new LinkedHashMap<String, String>();

		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		public String toString() {
			return method + " " + path + " headers=" + headers + " form=" + form + " -> " + answer;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<Received> received = new ArrayList<Received>();
	private final Map<String, Long> delays = new ConcurrentHashMap<String, Long>();
	private final Map<String, Integer> adCounts = new ConcurrentHashMap<String, Integer>(
			Map.of("POPUP", 1, "BANNER", 1, "ICON", 4));
	private final AtomicInteger installIds = new AtomicInteger();

	private OmotenashiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts listening on 127.0.0.1:18080. */
	public static OmotenashiServer start() throws IOException {
		return new OmotenashiServer();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Every request so far, in order. */
	public List<Received> received() {
		synchronized (received) {
			return new ArrayList<Received>(received);
		}
	}

	/** The requests to one endpoint, e.g. "/Session". */
	public List<Received> received(String endpoint) {
		List<Received> out = new ArrayList<Received>();
		for (Received r : received()) {
			if (r.path.equals("/api/v1" + endpoint)) out.add(r);
		}
		return out;
	}

	/** Holds the answers of one endpoint back for this long (0 for none), e.g. to make a client time out. */
	public void setDelay(String endpoint, long millis) {
		delays.put("/api/v1" + endpoint, millis);
	}

	/** How many ads /AdLink gives for a type (POPUP 1, BANNER 1, ICON 4 at start). */
	public void setAdCount(String type, int count) {
		adCounts.put(type, count);
	}

	private void handle(HttpExchange ex) throws IOException {
		Received r = new Received();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		r.query = ex.getRequestURI().getRawQuery();
		ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), String.join(",", v)));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			r.form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		synchronized (received) {
			received.add(r);
		}
		System.out.println("[omotenashi server] " + r.method + " " + r.path + " " + r.form);

		String endpoint = r.path.startsWith("/api/v1") ? r.path.substring("/api/v1".length()) : r.path;
		byte[] answer;
		String type = "application/json";
		if (endpoint.startsWith("/image/")) {
			// /image/<TYPE>/<id>.png: a placeholder of the type's size in the ad's own colour
			String[] parts = endpoint.split("/");
			int id = Integer.parseInt(parts[3].replace(".png", ""));
			answer = png(parts[2], id);
			type = "image/png";
		} else if (endpoint.equals("/Conversion")) {
			// a client that has an install id keeps it; a new client gets a new one
			String installId = r.header("Install-id");
			if (installId == null || installId.isEmpty()) installId = "iid-" + installIds.incrementAndGet();
			answer = ("{\"install_id\":\"" + installId + "\"}").getBytes(StandardCharsets.UTF_8);
		} else if (endpoint.equals("/AdLink")) {
			String adType = r.form.get("AD_TYPE");
			int showId = Integer.parseInt(r.form.get("SHOW_ID"));
			StringBuilder ads = new StringBuilder();
			for (int i = 1; i <= adCounts.getOrDefault(adType, 0); i++) {
				int id = showId * 100 + i;
				ads.append(ads.length() == 0 ? "" : ",").append("{\"id\":").append(id)
						.append(",\"url\":\"").append(BASE).append("/image/").append(adType).append('/').append(id).append(".png\"}");
			}
			answer = ("{\"ads\":[" + ads + "]}").getBytes(StandardCharsets.UTF_8);
		} else if (endpoint.equals("/MeasurementAd")) {
			answer = ("{\"redirect\":\"" + BASE + "/landing/" + r.form.get("AD_ID") + "\"}").getBytes(StandardCharsets.UTF_8);
		} else {
			answer = "OK".getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		r.answer = type.equals("image/png") ? answer.length + " bytes of PNG" : new String(answer, StandardCharsets.UTF_8);

		Long delay = delays.get(r.path);
		try {
			if (delay != null && delay > 0) Thread.sleep(delay);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, answer.length);
			OutputStream out = ex.getResponseBody();
			out.write(answer);
			out.close();
		} catch (IOException | InterruptedException e) {
			// the client gave up waiting
		}
		ex.close();
	}

	private static byte[] png(String adType, int id) throws IOException {
		int w = 100, h = 100;
		if (adType.equals("BANNER")) { w = 640; h = 100; }
		if (adType.equals("POPUP")) { w = 480; h = 640; }
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id * 0.618034f) % 1f, 0.6f, 0.9f);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Runs the stand-in alone until the process is stopped. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("omotenashi server stand-in on " + BASE);
		Thread.currentThread().join();
	}
}
