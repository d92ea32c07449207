/*
 * Stand-in for the outside comment and dig HTTP APIs, which cannot be had here; not part of the
 * library. Serves both on 127.0.0.1, answering every method from the counts in a data file
 * (lines "itemId comment dig bury fav"; an item the file lacks counts 0).
 * Start: java stubs/ApiStub.java PORT DATAFILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ApiStub {

	/** columns of the data file after the item id */
	private static final int COMMENT = 0, DIG = 1, BURY = 2, FAV = 3;

	private static final Map<Integer, int[]> counts = new HashMap<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.trim().split("\\s+");
			counts.put(Integer.valueOf(f[0]), new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]),
					Integer.parseInt(f[3]), Integer.parseInt(f[4]) });
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
		server.createContext("/", ApiStub::handle);
		server.start();
		System.out.println("ApiStub listening on 127.0.0.1:" + args[0]);
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
		String body;
		try {
			body = answer(p);
		} catch (RuntimeException e) {
			body = null;
		}
		byte[] out = (null == body ? "unknown method or bad ids" : body).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(null == body ? 400 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String answer(Map<String, String> p) {
		String method = String.valueOf(p.get("method"));
		switch (method) {
			case "getCmtCnt":
				return "{\"count\":" + count(p.get("iid"), COMMENT) + "}";
			case "dc":
			case "bc":
			case "itemFav":
				int col = method.equals("dc") ? DIG : method.equals("bc") ? BURY : FAV;
				return "{\"count\":" + count(p.get("itemId"), col) + "}";
			case "getMuCmt":
				return many(p.get("ids").split(","), COMMENT);
			case "mdc":
			case "mbc":
				return many(p.get("itemIds").split("\\|"), method.equals("mdc") ? DIG : BURY);
			default:
				return null;
		}
	}

	private static String many(String[] ids, int col) {
		StringBuilder sb = new StringBuilder("{");
		for (String id : ids) {
			sb.append(sb.length() > 1 ? "," : "").append('"').append(id.trim()).append("\":").append(count(id, col));
		}
		return sb.append('}').toString();
	}

	private static int count(String id, int col) {
		int[] c = counts.get(Integer.valueOf(id.trim()));
		return null == c ? 0 : c[col];
	}

	private static void parse(String form, Map<String, String> into) {
		if (null == form || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}
}
