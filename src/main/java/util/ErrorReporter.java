/*
 * Groups user messages, error logging and share intents under one log tag. Every visible message
 * goes through runOnUiThread, so worker threads may call toast, showMessage and showError
 * directly. confirm blocks a worker on a latch until the user answers a dialog on the UI thread.
 * findActivity unwraps the context to find an Activity that can host a dialog. The send methods
 * build intents that start launches through a chooser, turning launch failures into an error
 * dialog.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.service.reports.R;

import files.FileUtils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Messages to the user (toasts, message dialogs, posted to the UI thread when called from a
 * worker), silent logging of exceptions, and the e-mail, SMS and text share intents.
 */
public class ErrorReporter {
	private static final String TAG = "ServiceReports";

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Runs inline on the UI thread. From any other thread the runnable is queued to the main
	 * looper, and this call returns before it runs.
	 */
	private static void runOnUiThread(Runnable runnable) {
		if (isMainThread()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/** Writes the exception to the log only. */
	public static void log(Throwable e) {
		Log.e(TAG, Log.getStackTraceString(e));
	}

	/** Silent report of an exception: logged with the name of the screen or component it came from. */
	public static void report(Throwable e, Context context) {
		Log.e(TAG, (context != null ? context.getClass().getSimpleName() + ": " : "") + Log.getStackTraceString(e));
	}

	public static void toast(final Context context, final int resId) {
		// The string is resolved on the calling thread; only showing the toast moves to the UI
		// thread.
		toast(context, context.getString(resId));
	}

	public static void toast(final Context context, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The application context keeps the toast from holding on to an Activity that may
				// be closing.
				Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void toastLong(final Context context, final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showMessage(Context context, int resId) {
		showMessage(context, context.getString(resId));
	}

	/**
	 * A dialog with the message and OK. Without a valid Activity behind the context, a toast.
	 */
	public static void showMessage(final Context context, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Looked up when the runnable runs, so an Activity that finished in the meantime
				// gets the toast instead.
				Activity activity = findActivity(context, true);
				if (activity == null) {
					Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
					return;
				}
				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/** Logs the exception and shows its message in an error dialog. */
	public static void showError(Throwable e, Context context) {
		report(e, context);
		// For example, an exception with no message shows the error title, a colon and its class
		// name, such as "IllegalStateException".
		String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getSimpleName();
		showMessage(context, context.getString(R.string.core_error_title) + ": " + message);
	}

	/**
	 * Asks a yes/no question and waits for the answer. Only a worker thread can wait: on the UI
	 * thread, or without an Activity to show the dialog, the answer is no.
	 */
	public static boolean confirm(Context context, final CharSequence message) {
		final Activity activity = findActivity(context, true);
		// Waiting on the UI thread would block the very thread that must show the dialog, so there
		// the answer is no without asking.
		if (activity == null || isMainThread()) {
			return false;
		}
		// A one-element array lets the click listener set the answer from the UI thread.
		final boolean[] answer = new boolean[1];
		final CountDownLatch latch = new CountDownLatch(1);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the yes button sets true. No, back and an outside tap leave
								// it false, and each one ends in the dismiss that releases the
								// waiting thread.
								answer[0] = true;
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Counting down here also makes the write to answer visible to the
								// waiting thread once await returns.
								latch.countDown();
							}
						}).show();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return answer[0];
	}

	public static boolean isActivityValid(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	/**
	 * The Activity behind the context (unwrapping ContextWrappers), or null. With onlyValid a
	 * finishing or destroyed Activity also gives null.
	 */
	public static Activity findActivity(Context context, boolean onlyValid) {
		// Activity is itself a ContextWrapper, so it is found inside the loop. A context that is
		// not a wrapper ends the search with null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				return !onlyValid || isActivityValid(activity) ? activity : null;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			// Returns an empty string when the package info cannot be read.
			return "";
		}
	}

	private static void start(Context context, Intent intent, int titleRes) {
		Intent chooser = Intent.createChooser(intent, context.getString(titleRes));
		// Starting an activity from a context that is not an Activity needs a new task.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(chooser);
		} catch (Exception e) {
			// A failed launch, such as no app handling the intent, is logged and shown instead of
			// thrown.
			showError(e, context);
		}
	}

	public static void sendEmail(Context context, String subject, String body) {
		// ACTION_SENDTO with a bare mailto: URI limits the choice to e-mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		start(context, intent, R.string.core_send_email);
	}

	/** An e-mail to one address with one attachment; the chooser is titled titleRes. */
	public static void sendEmail(Context context, int titleRes, String subject, String body, Uri attachment, String address) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 asks for apps that handle e-mail; a null address leaves the recipient
		// open.
		intent.setType("message/rfc822");
		if (address != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, FileUtils.toShareableUri(context, attachment));
			// Lets the chosen app read the attachment URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		start(context, intent, titleRes);
	}

	public static void sendEmailWithAttachments(Context context, String subject, String body, ArrayList<Uri> attachments, String address) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");
		if (address != null && !address.isEmpty()) {
			// For example, "a; b,c" splits into "a", "b" and "c"; spaces before a separator are
			// kept.
			intent.putExtra(Intent.EXTRA_EMAIL, address.split("[,;]\\s*"));
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachments != null && !attachments.isEmpty()) {
			ArrayList<Uri> shared = new ArrayList<Uri>();
			for (Uri uri : attachments) {
				shared.add(FileUtils.toShareableUri(context, uri));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		start(context, intent, R.string.core_send_email);
	}

	public static void sendSms(Context context, String number, String text) {
		// A null number gives "smsto:" with no recipient, which the user then fills in.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number != null ? number : "")));
		intent.putExtra("sms_body", text);
		// There is no chooser here, so the SMS intent starts directly and needs the same new-task
		// flag outside an Activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			showError(e, context);
		}
	}

	public static void shareText(Context context, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		start(context, intent, R.string.core_share);
	}
}
