/*
 * Formats a billing response code as the number, a colon and its description, so 5 gives
 * "5:Developer error".
 */
package google.billing.util;

/**
 * Readable descriptions of the Google Play billing response codes.
 */
public class IabHelper {
	static final String[] RESPONSE_DESC = { "OK", "User canceled",
			"Service unavailable", "Billing unavailable", "Item unavailable",
			"Developer error", "Error", "Item already owned", "Item not owned" };

	public static String getResponseDesc(int code) {
		// Codes outside 0 to 8, such as 12, read as unknown.
		return code + ":" + (code >= 0 && code < RESPONSE_DESC.length
				? RESPONSE_DESC[code] : "Unknown response code");
	}
}
