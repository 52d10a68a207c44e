/*
 * Keeps each uncaught throwable's stack trace as a text file in the app's files directory, and
 * posts those files to the given URL the next time register runs. register first records the
 * package, version, device model, Android release and URL, because submit and the installed
 * handler read them later. It then sends the earlier files on a background thread and finally puts
 * a TraceKeeper in front of whatever default handler was there before.
 */
package com.fenrenia.trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

/**
 * Keeps the stack trace of every uncaught exception in the app's files, and posts the kept traces
 * to the collector at the next {@link #register(Context, String)}.
 */
public class ExceptionHandler {
	private static final String TAG = "ExceptionHandler";
	private static final String SUFFIX = ".stacktrace";

	/**
	 * Fills {@link G}, sends the traces kept so far (in a background thread) and installs the
	 * handler that keeps new ones.
	 */
	public static void register(Context context, String url) {
		G.FILES_PATH = context.getFilesDir().getAbsolutePath();
		G.APP_PACKAGE = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(G.APP_PACKAGE, 0);
			G.APP_VERSION = info.versionName;
		} catch (Exception e) {
			Log.e(TAG, "no package info", e);
		}
		G.PHONE_MODEL = Build.MODEL;
		G.ANDROID_VERSION = Build.VERSION.RELEASE;
		G.URL = url;

		// listFiles returns null when the directory cannot be read, so both null and an empty
		// array mean there is nothing to send.
		final File[] traces = new File(G.FILES_PATH).listFiles((dir, name) -> name.endsWith(SUFFIX));
		if (traces != null && traces.length > 0) {
			new Thread() {
				@Override
				public void run() {
					for (File trace : traces) {
						// A file is deleted only after submit reports success, so a trace whose
						// post fails stays on disk and is sent again at the next register.
						if (submit(trace)) trace.delete();
					}
				}
			}.start();
		}

		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check, calling register again would stack a second TraceKeeper on the
		// first, and each crash would then be written twice.
		if (previous instanceof TraceKeeper) return;
		Thread.setDefaultUncaughtExceptionHandler(new TraceKeeper(previous));
	}

	/**
	 * Reads the whole file, ending every line with '\n', and URL-encodes it with the recorded app
	 * and device fields into one form body sent by POST. Returns true only on an HTTP 200. Any
	 * exception from reading, encoding or connecting is logged and counts as a failure.
	 */
	private static boolean submit(File trace) {
		try {
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new FileReader(trace));
			String line;
			while ((line = reader.readLine()) != null) text.append(line).append('\n');
			reader.close();

			String body = "package_name=" + URLEncoder.encode(G.APP_PACKAGE, "UTF-8")
					+ "&package_version=" + URLEncoder.encode(G.APP_VERSION, "UTF-8")
					+ "&phone_model=" + URLEncoder.encode(G.PHONE_MODEL, "UTF-8")
					+ "&android_version=" + URLEncoder.encode(G.ANDROID_VERSION, "UTF-8")
					+ "&trace_version=" + URLEncoder.encode(G.TraceVersion, "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(text.toString(), "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(G.URL).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			connection.disconnect();
			return status == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.e(TAG, "could not post " + trace, e);
			return false;
		}
	}

	/** Writes the trace to a file under G.FILES_PATH, then lets the previous handler run. */
	private static class TraceKeeper implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		TraceKeeper(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		public void uncaughtException(Thread thread, Throwable e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			try {
				// The file is named by the crash time in milliseconds plus the suffix, for example
				// 12345.stacktrace, which is the ending register's filter looks for.
				FileWriter writer = new FileWriter(new File(G.FILES_PATH, System.currentTimeMillis() + SUFFIX));
				writer.write(trace.toString());
				writer.close();
			} catch (Exception io) {
				Log.e(TAG, "could not keep the trace", io);
			}
			// Because the file is written first, the trace is already on disk whatever the
			// previous handler does next. With no earlier handler, nothing more runs.
			if (previous != null) previous.uncaughtException(thread, e);
		}
	}
}
