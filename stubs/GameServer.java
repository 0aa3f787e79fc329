/*
 * A plain stand-in for the game's own server, which can't be had here; not the real server.
 * Start: java stubs/GameServer.java <port> <latest versionCode> <lowest versionCode> [key=value ...]
 * Bound to 127.0.0.1, it answers each POSTed request text: a version check from the version code
 * sent (false under the lowest, true under the latest, else ok), then the app params a line each;
 * billing_ready with 0; every purchase_verify unpaid (6) unless a test calls setPaid; and it keeps
 * and prints each Error_Report.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
	public final List<String> reports = new CopyOnWriteArrayList<>();
	final HttpServer server;
	final int latest, lowest;
	final String[] params;
	volatile boolean paid;

	public GameServer(int port, int latest, int lowest, String... params) throws IOException {
		this.latest = latest;
		this.lowest = lowest;
		this.params = params;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		GameServer s = new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				Integer.parseInt(args[2]), Arrays.copyOfRange(args, 3, args.length));
		System.out.println("Game server stand-in on http://127.0.0.1:" + s.port() + "/");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** For a test's own call only: verifies purchases from then on. */
	public void setPaid() {
		paid = true;
	}

	String answer(String text) {
		if (text.startsWith("Error_Report:")) {
			reports.add(text);
			System.out.println(text);
			return "0";
		}
		if (text.startsWith("InApp/billing_ready.asp"))
			return "0";
		if (text.startsWith("InApp/purchase_verify.asp"))
			return paid ? "0" : "6";
		Matcher vc = Pattern.compile("^InApp/version_verify\\.asp\\?.*VC=(\\p{XDigit}+)").matcher(text);
		if (!vc.find())
			return null;
		int code = Integer.parseInt(new String(HexFormat.of().parseHex(vc.group(1)), StandardCharsets.UTF_8));
		return (code < lowest ? "false" : code < latest ? "true" : "ok") + "\n" + String.join("\n", params);
	}

	void handle(HttpExchange exchange) throws IOException {
		String reply = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
