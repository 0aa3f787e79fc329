package velnerel.game.billing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The game's client of the game server. Each constructor POSTs one request's text to strServer
 * on a thread of its own and calls its callback once from that thread. Errors are billing
 * response codes: 0 is success, and a server that can't be reached or answers other than 200
 * gives 2.
 */
public class NetworkResponse {
	public enum GameType {
		CLOSING
	}

	/** The game server's address. */
	public static String strServer = "http://127.0.0.1:8080/";

	/** The hex digits of the text's UTF-8 bytes. */
	public static String HexEncode(String str) {
		// Hex digits hold no & or =, so a receipt cannot split the query's fields: "A&" gives
		// "4126".
		StringBuilder sb = new StringBuilder();
		for (byte b : str.getBytes(StandardCharsets.UTF_8))
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** Sends the text as it is; the reply's body comes to onResult. */
	public NetworkResponse(String strURL) {
		send(strURL, 0);
	}

	/** Asks whether billing is open; the server's code comes to onReady. */
	public NetworkResponse() {
		send("InApp/billing_ready.asp", 1);
	}

	/** Asks the server to verify a purchase; its code comes to onVerified. */
	public NetworkResponse(GameType g, int nPrice, String receipt,
			String signature) {
		send("InApp/purchase_verify.asp?GT=" + HexEncode(g.name()) + "&PR="
				+ nPrice + "&RC=" + HexEncode(receipt) + "&SG="
				+ HexEncode(signature), 2);
	}

	public void onResult(String strResponse, int nError) {
	}

	public void onReady(int nError) {
	}

	public void onVerified(int res) {
	}

	private void send(final String strText, final int nRequest) {
		new Thread() {
			@Override
			public void run() {
				String strResponse = "";
				// Starts as 2, so a refused connection, a non-200 answer or any exception reports
				// 2.
				int nError = 2;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(
							strServer).openConnection();
					conn.setDoOutput(true);
					try (OutputStream out = conn.getOutputStream()) {
						out.write(strText.getBytes(StandardCharsets.UTF_8));
					}
					if (conn.getResponseCode() == 200) {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						try (InputStream in = conn.getInputStream()) {
							byte[] buf = new byte[4096];
							for (int n; (n = in.read(buf)) > 0;)
								body.write(buf, 0, n);
						}
						strResponse = body.toString("UTF-8");
						// Request 0 succeeds on any 200 body; the others need a number as the
						// body, or parseInt throws and nError stays 2.
						nError = nRequest == 0 ? 0 : Integer
								.parseInt(strResponse.trim());
					}
				} catch (Exception e) {
					// unreachable, or an answer that is not a code: nError stays 2
				}
				// Callbacks run on this worker thread, not the UI thread, so overrides must post
				// any UI work themselves.
				if (nRequest == 0)
					onResult(strResponse, nError);
				else if (nRequest == 1)
					onReady(nError);
				else
					onVerified(nError);
			}
		}.start();
	}
}
