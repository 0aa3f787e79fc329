/*
 * Runs a server-checked in-app purchase and an app version check, and provides shared dialog
 * helpers. A caller builds an instance with a game type, calls setParam, then requestBilling. The
 * server's readiness reply calls the callback's onReady. The purchase receipt then goes to
 * onItemPurchaseComplete for server verification, which ends in onResult with true or false.
 * checkVersion runs one version request whose reply can show an update dialog and fills the static
 * key/value parameter map. Every constructor overwrites the static context, which all dialog
 * helpers cast to Activity, so the latest context must be an Activity.
 */
package velnerel.game.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import velnerel.game.closing.R;

public class InAppVerify {
	public interface SimpleCallBack {
		public void onResult(boolean bResult);
	}

	public interface InAppProcess {
		public void onReady();

		public void onResult(InAppVerify handler, boolean bResult);
	}

	public String strPID;
	/**
	 * Replaced by a fresh random UUID on every setParam call.
	 */
	public String strPayload = "";
	public boolean bConsumable = true;
	private int nPrice;
	private boolean bShowThanks = false;
	private NetworkResponse.GameType target;
	InAppProcess cb;

	/**
	 * Static and shared by all instances, so it always holds the context passed to the most recent
	 * constructor.
	 */
	private static Context context;

	public static void showWait(boolean bShow) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An existing spinner is reused. Dismissing clears the field, so the next show
				// builds a new dialog against the current context.
				if (bShow) {
					if (dlgProgress == null)
						dlgProgress = TransparentProgressDialog.show(context);
					else
						dlgProgress.show();
				} else {
					if (dlgProgress != null) {
						dlgProgress.dismiss();
						dlgProgress = null;
					}
				}
			}
		});
	}

	public static void showProgress(final boolean bShow, final String strText,
			final int n, final int max) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bShow) {
					// The maximum is applied only when the dialog is created. Example: a first
					// call with max 100 then a call with max 50 still shows out of 100 until the
					// dialog is dismissed.
					if (dlgProgressBar == null) {
						dlgProgressBar = new ProgressDialog(context);
						dlgProgressBar
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dlgProgressBar.setCancelable(false);
						dlgProgressBar.setMax(max);
					}
					dlgProgressBar.setMessage(strText);
					dlgProgressBar.setProgress(n);
					dlgProgressBar.show();
				} else {
					if (dlgProgressBar != null) {
						dlgProgressBar.dismiss();
						dlgProgressBar = null;
					}
				}
			}
		});
	}

	public static void showErrorDialog(final int nError) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// error messages are the string resources following InAppResult0
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setMessage(
								nError == 0 ? context.getString(
										R.string.InAppResult0, strItemName)
										: context
												.getString(R.string.InAppResult0
														+ nError))
						.setPositiveButton(android.R.string.ok, null)
						.setIcon(
								nError == 0 ? context.getApplicationInfo().icon
										: android.R.drawable.ic_dialog_alert)
						.setTitle(
								nError == 0 ? context.getApplicationInfo().labelRes
										: android.R.string.dialog_alert_title)
						.setCancelable(false);
				builder.show();
			}
		});
	}

	public static void showMessageDialog(final String strMessage) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setMessage(strMessage)
						.setPositiveButton(android.R.string.ok, null)
						.setIcon(context.getApplicationInfo().icon)
						.setTitle(context.getApplicationInfo().labelRes)
						.setCancelable(false);
				builder.show();
			}
		});
	}

	public static void showReviewDialog(final String strPID,
			final SimpleCallBack cb) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setMessage(context.getString(R.string.Review))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The callback gets true only when starting the store
										// activity succeeds. On an exception the user sees a toast
										// and the callback is not called.
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri
													.parse("market://details?id="
															+ strPID));
											context.startActivity(intent);
											if (cb != null)
												cb.onResult(true);
										} catch (Exception e) {
											Toast.makeText(
													context.getApplicationContext(),
													"Google play error", Toast.LENGTH_LONG)
													.show();
										}
									}
								})
						.setNegativeButton(R.string.Update_Later,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (cb != null) {
											cb.onResult(false);
										}
									}
								})
						.setIcon(context.getApplicationInfo().icon)
						.setTitle(context.getApplicationInfo().labelRes)
						.setCancelable(false);
				builder.show();
			}
		});
	}

	/**
	 * A forced update leaves the activity on either button, while an optional one can be put off.
	 * Uses this instance's strPID as the store package id.
	 */
	protected void showUpdateDialog(final boolean bForce) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setMessage(bForce ? R.string.UpdateForce
								: R.string.Update)
						.setPositiveButton(R.string.Update_Now,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setData(Uri
													.parse("market://details?id="
															+ strPID));
											context.startActivity(intent);
											((Activity) context).finish();
										} catch (Exception e) {
											Toast.makeText(
													context.getApplicationContext(),
													"Google play error", Toast.LENGTH_LONG)
													.show();
										}
									}
								})
						.setNegativeButton(
								bForce ? R.string.mcl_Quit
										: R.string.Update_Later,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (bForce) {
											((Activity) context).finish();
										}
									}
								})
						.setIcon(context.getApplicationInfo().icon)
						.setTitle(context.getApplicationInfo().labelRes)
						.setCancelable(false);
				builder.show();
			}
		});
	}

	/**
	 * Set only after a reply with no error. The version check guard keeps it from being repeated
	 * once it has succeeded.
	 */
	static boolean bVersionChecked = false;
	static boolean bBlockUI = true;
	static TransparentProgressDialog dlgProgress;
	static ProgressDialog dlgProgressBar;
	static Map<String, String> AppParams = new HashMap<String, String>();

	public static boolean isAppParamReady() {
		return bVersionChecked;
	}

	public static String getAppParam(String strKey, String strDefault) {
		return AppParams.containsKey(strKey) ? AppParams.get(strKey)
				: strDefault;
	}

	public static int getAppParam(String strKey, int nDefault) {
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException,
		// and the default is not used.
		return AppParams.containsKey(strKey) ? Integer.parseInt(AppParams
				.get(strKey)) : nDefault;
	}

	public static void checkVersion(Context context, boolean bBlockUI) {
		// The in-flight instance blocks a second concurrent request. Because it is cleared when a
		// reply arrives, a failed check can be started again.
		if (!bVersionChecked && versionChecking == null) {
			InAppVerify.bBlockUI = bBlockUI;
			versionChecking = new InAppVerify(context);
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					versionChecking.requestVersionCheck();
				}
			});
		}
	}

	static InAppVerify versionChecking = null;

	static class TransparentProgressDialog extends Dialog {

		/**
		 * Shows a large spinner inside a non-cancelable dialog styled with the transparent theme,
		 * already visible on return.
		 */
		public static TransparentProgressDialog show(Context context) {
			TransparentProgressDialog dialog = new TransparentProgressDialog(
					context);
			ProgressBar pb = new ProgressBar(context, null,
					android.R.attr.progressBarStyleLarge);
			dialog.addContentView(pb, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			dialog.setCancelable(false);
			dialog.show();
			return dialog;
		}

		public TransparentProgressDialog(Context context) {
			super(context, R.style.TransparentDialog);
		}
	}

	@SuppressWarnings("static-method")
	String getVersionCode() {
		if (context == null) {
			return "";
		}
		String versionCode = "not Found";
		PackageInfo pInfo = null;
		try {
			pInfo = context.getApplicationContext().getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return versionCode;
		}
		return Integer.toString(pInfo.versionCode);
	}

	void requestVersionCheck() {
		strPID = context.getPackageName();
		if (bBlockUI) {
			showWait(true);
		}
		// The package name and version code are hex-encoded before being placed in the query
		// string.
		String strURL = "InApp/version_verify.asp?PID="
				+ NetworkResponse.HexEncode(strPID) + "&VC="
				+ NetworkResponse.HexEncode(getVersionCode());
		new NetworkResponse(strURL) {
			@Override
			public void onResult(String strResponse, int nError) {
				if (bBlockUI) {
					showWait(false);
				}
				if (nError == 0) {
					bVersionChecked = true;
					// "true" offers an optional update, "false" forces one
					if (strResponse.startsWith("true")) {
						showUpdateDialog(false);
					} else if (strResponse.startsWith("false")) {
						showUpdateDialog(true);
					}
					// Each reply line of the form key=value becomes a parameter. Example: "ads=1"
					// stores "ads"→"1", while "true" or "a=b=c" does not split into exactly two
					// parts and is skipped. Earlier parameters are cleared first.
					AppParams.clear();
					String[] params = strResponse.split("\n");
					for (String s : params) {
						String[] v = s.split("=");
						if (v.length == 2)
							AppParams.put(v[0], v[1]);
					}
				}
				// Runs whether or not the request failed, so checkVersion can retry.
				versionChecking = null;
			}
		};
	}

	private static String strItemName = "";

	private InAppVerify(Context c) {
		context = c;
	}

	public InAppVerify(NetworkResponse.GameType g, Context c, boolean bThanks) {
		target = g;
		context = c;
		bShowThanks = bThanks;
	}

	public static void reportError(final Context context,
			final String strErrorDetail) {
		new AsyncTask<Void, Void, Integer>() {
			// The private constructor also replaces the static context with the one passed in.
			InAppVerify reporting = new InAppVerify(context);

			@Override
			protected Integer doInBackground(Void... params) {
				// The report is a single string: the prefix and package name, then the detail,
				// each followed by CRLF. Its reply is ignored.
				final String strURL = "Error_Report:" + context.getPackageName()
						+ "\r\n" + strErrorDetail + "\r\n";
				new NetworkResponse(strURL) {
					@Override
					public void onResult(String strResponse, int nError) {
						reporting = null;
					}
				};
				return 0;
			}
		}.execute();
	}

	public void setParam(String PID, String strItemName, int nPrice,
			boolean bConsumable) {
		strPID = PID;
		// The item name is static, so the thank-you dialog shows whatever name the latest setParam
		// call stored.
		InAppVerify.strItemName = strItemName;
		this.nPrice = nPrice;
		this.bConsumable = bConsumable;
		strPayload = UUID.randomUUID().toString();
	}

	public void requestBilling(InAppProcess cb) {
		// target is set only by the public constructor, and strPID normally by setParam, so
		// setParam must come before this call.
		if (target == null) {
			throw new RuntimeException("Game Type must be specified");
		}
		if (strPID == null || strPID.length() == 0) {
			throw new RuntimeException("Empty PID");
		} else if (cb == null) {
			throw new RuntimeException("No CallBack");
		}
		this.cb = cb;
		showWait(true);
		// A readiness error goes through onError, which dismisses the spinner and reports false.
		// On success the callback's onReady starts the purchase.
		new NetworkResponse() {
			@Override
			public void onReady(int nError) {
				if (nError == 0) {
					InAppVerify.this.cb.onReady();
				} else {
					InAppVerify.this.onError(nError);
				}
			}
		};
	}

	public void onItemPurchaseComplete(String receipt, String signature) {
		showWait(true);
		// The server verifies the receipt and signature against the game type and price. A result
		// of 0 counts as verified.
		new NetworkResponse(target, nPrice, receipt, signature) {
			@Override
			public void onVerified(int res) {
				showWait(false);
				if (res == 0) {
					if (bShowThanks) {
						showErrorDialog(0);
					}
					// cb is set only by requestBilling, so a purchase completed without it
					// produces no callback.
					if (cb != null) {
						cb.onResult(InAppVerify.this, true);
					}
				} else {
					InAppVerify.this.onError(res);
				}
			}
		};
	}

	public void onError(int nError) {
		showWait(false);
		// Only codes 1 to 4 get a dialog. Zero, negative or larger codes fail without one, but the
		// callback still gets false.
		if (nError > 0 && nError <= 4) {
			showErrorDialog(nError);
		}
		if (cb != null)
			cb.onResult(this, false);
	}
}
