/*
 * Robolectric tests that drive InAppVerify against a local GameServer on a free port, with
 * NetworkResponse.strServer pointed at it. Each test starts from setUp's server (latest 3, lowest
 * 2, params coins=100 and title=Closing) and cleared static state. It then waits with waitFor,
 * which idles the main looper while polling, before checking dialogs, callbacks and started
 * intents.
 */
package velnerel.game.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import google.billing.util.IabResult;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.GameServer;
import velnerel.game.closing.R;

@RunWith(RobolectricTestRunner.class)
public class InAppVerifyTest {
	static final String MARKET = "market://details?id=velnerel.game.closing";
	Activity activity;
	GameServer server;

	/**
	 * Records the two InAppProcess callbacks; result stays null until onResult runs, which is what
	 * buyAndVerify waits on.
	 */
	class Purchase implements InAppVerify.InAppProcess {
		boolean ready;
		Boolean result;

		public void onReady() {
			ready = true;
		}

		public void onResult(InAppVerify handler, boolean bResult) {
			result = bResult;
		}
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		startServer(3, 2);
		// InAppVerify keeps its version flag and wait dialog in static fields, so a previous
		// test's values are cleared here.
		InAppVerify.bVersionChecked = false;
		InAppVerify.dlgProgress = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void startServer(int latest, int lowest) throws Exception {
		if (server != null)
			server.stop();
		// Port 0 lets the system pick a free port; the params become the lines after the version
		// answer.
		server = new GameServer(0, latest, lowest, "coins=100", "title=Closing");
		NetworkResponse.strServer = "http://127.0.0.1:" + server.port() + "/";
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each round so
	 * posted work can run; the last idle and assert fail the test when the condition never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	AlertDialog latestAlert() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void click(int button) {
		latestAlert().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	void assertAlert(String message, String title) {
		AlertDialog dialog = latestAlert();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void versionCheckReadsParamsAndOffersAnUpdate() throws Exception {
		InAppVerify.checkVersion(activity, true);
		// versionChecking turns null once the check has finished, whether or not the server
		// answered.
		waitFor(() -> InAppVerify.versionChecking == null);
		assertTrue(InAppVerify.isAppParamReady());
		assertEquals("Closing", InAppVerify.getAppParam("title", ""));
		assertEquals(100, InAppVerify.getAppParam("coins", 0));
		// lives is not among the server's params, so the default 7 comes back.
		assertEquals(7, InAppVerify.getAppParam("lives", 7));
		assertAlert(activity.getString(R.string.Update), "Closing");
		click(AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(MARKET, intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void forcedUpdateQuitFinishes() throws Exception {
		// Latest 4 and lowest 3 raise both thresholds by one, so the same app now gets the forced
		// update, whose negative button reads Quit.
		startServer(4, 3);
		InAppVerify.checkVersion(activity, false);
		waitFor(() -> InAppVerify.versionChecking == null);
		assertAlert(activity.getString(R.string.UpdateForce), "Closing");
		assertEquals(activity.getString(R.string.mcl_Quit),
				latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreachableServerLeavesParamsUnsetAndRetries() throws Exception {
		// Nothing is expected to listen on port 1, so the request fails with code 2 and no params
		// are read.
		NetworkResponse.strServer = "http://127.0.0.1:1/";
		InAppVerify.checkVersion(activity, true);
		waitFor(() -> InAppVerify.versionChecking == null);
		assertFalse(InAppVerify.isAppParamReady());
		assertNull(InAppVerify.dlgProgress);
		// A failed check does not count as done: pointing back at the server and checking again
		// loads the params.
		NetworkResponse.strServer = "http://127.0.0.1:" + server.port() + "/";
		InAppVerify.checkVersion(activity, true);
		waitFor(InAppVerify::isAppParamReady);
	}

	@Test
	public void requestBillingReachesOnReadyAndThrowsWhenIncomplete() throws Exception {
		Purchase cb = new Purchase();
		// Three calls must throw: no setParam yet, a null callback, and a null game type.
		InAppVerify noPID = new InAppVerify(NetworkResponse.GameType.CLOSING, activity, false);
		assertThrows(RuntimeException.class, () -> noPID.requestBilling(cb));
		noPID.setParam("coins100", "100 Coins", 100, true);
		assertThrows(RuntimeException.class, () -> noPID.requestBilling(null));
		InAppVerify noType = new InAppVerify(null, activity, false);
		noType.setParam("coins100", "100 Coins", 100, true);
		assertThrows(RuntimeException.class, () -> noType.requestBilling(cb));
		// With all three present, billing_ready's 0 reaches onReady and the wait dialog is left
		// showing.
		noPID.requestBilling(cb);
		waitFor(() -> cb.ready);
		assertTrue(InAppVerify.dlgProgress.isShowing());
	}

	Purchase buyAndVerify() throws InterruptedException {
		Purchase cb = new Purchase();
		InAppVerify handler = new InAppVerify(NetworkResponse.GameType.CLOSING, activity, true);
		handler.setParam("coins100", "100 Coins", 100, true);
		handler.requestBilling(cb);
		// The receipt and signature are hex-encoded into purchase_verify, which the server answers
		// 6 unless setPaid was called.
		handler.onItemPurchaseComplete("{\"orderId\":\"1\"}", "c2ln");
		waitFor(() -> cb.result != null);
		return cb;
	}

	@Test
	public void paidPurchaseThanksAndSucceeds() throws Exception {
		server.setPaid();
		Purchase cb = buyAndVerify();
		assertTrue(cb.result);
		// Code 0 thanks the buyer, naming the item set by setParam, under the app title.
		assertAlert(activity.getString(R.string.InAppResult0, "100 Coins"), "Closing");
	}

	@Test
	public void unpaidPurchaseFailsAndHidesTheSpinner() throws Exception {
		Purchase cb = buyAndVerify();
		// An unpaid answer gives false and, once the looper runs, removes the wait dialog.
		assertFalse(cb.result);
		ShadowLooper.idleMainLooper();
		assertNull(InAppVerify.dlgProgress);
	}

	@Test
	public void reportErrorReachesTheServer() throws Exception {
		InAppVerify.reportError(activity, "crash at level 3");
		waitFor(() -> !server.reports.isEmpty());
		// The report body is the prefix, the package name, then the message, each line ended by
		// CRLF.
		assertEquals("Error_Report:velnerel.game.closing\r\ncrash at level 3\r\n", server.reports.get(0));
	}

	@Test
	public void errorDialogsShowTheirOwnMessages() {
		new InAppVerify(NetworkResponse.GameType.CLOSING, activity, true)
				.setParam("coins100", "100 Coins", 100, true);
		// Code 0 uses the item name from the latest setParam; codes 1 to 4 map to InAppResult1 to
		// 4 under the platform's generic alert title.
		InAppVerify.showErrorDialog(0);
		assertAlert(activity.getString(R.string.InAppResult0, "100 Coins"), "Closing");
		int[] messages = { R.string.InAppResult1, R.string.InAppResult2, R.string.InAppResult3,
				R.string.InAppResult4 };
		for (int n = 1; n <= 4; n++) {
			InAppVerify.showErrorDialog(n);
			assertAlert(activity.getString(messages[n - 1]),
					activity.getString(android.R.string.dialog_alert_title));
		}
	}

	@Test
	public void reviewDialogOpensTheMarketOrWaits() {
		Boolean[] result = new Boolean[1];
		new InAppVerify(NetworkResponse.GameType.CLOSING, activity, false);
		InAppVerify.showReviewDialog("velnerel.game.closing", b -> result[0] = b);
		assertAlert(activity.getString(R.string.Review), "Closing");
		// Positive opens the package's market page and passes true to the callback; negative
		// passes false and starts nothing.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(result[0]);
		InAppVerify.showReviewDialog("velnerel.game.closing", b -> result[0] = b);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(result[0]);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void progressAndWaitShowAndHide() {
		new InAppVerify(NetworkResponse.GameType.CLOSING, activity, false);
		InAppVerify.showProgress(true, "Loading", 0, 10);
		// A second call while showing updates only the progress: the max stays 10, not 20.
		InAppVerify.showProgress(true, "Loading", 3, 20);
		ShadowLooper.idleMainLooper();
		ProgressDialog progress = InAppVerify.dlgProgressBar;
		assertTrue(progress.isShowing());
		assertEquals(3, progress.getProgress());
		assertEquals(10, progress.getMax());
		InAppVerify.showProgress(false, null, 0, 0);
		InAppVerify.showWait(true);
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		Dialog wait = InAppVerify.dlgProgress;
		assertTrue(wait.isShowing());
		InAppVerify.showWait(false);
		ShadowLooper.idleMainLooper();
		assertFalse(wait.isShowing());
	}

	@Test
	public void iabResultFallsBackToTheCodesDescription() {
		// A blank message falls back to the code's description; otherwise that description is
		// appended in parentheses, and 12 lies past the table.
		assertEquals("1:User canceled", new IabResult(1, " ").getMessage());
		assertEquals("Bad SKU (response: 5:Developer error)", new IabResult(5, "Bad SKU").getMessage());
		assertEquals("12:Unknown response code", new IabResult(12, null).getMessage());
	}
}
