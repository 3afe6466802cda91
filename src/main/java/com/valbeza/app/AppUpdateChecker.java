/*
 * Fetches a JSON release description from the update server, validates it, and picks the APK
 * download that matches the device's preferred CPU ABI. The static handleChecking does all the
 * network and parsing work and gives back an Update or null. The instance keeps the offered update
 * in pendingUpdate. When the user answers, handleUpdateAction either records the skipped version
 * code in private preferences or opens the download link.
 */
package com.valbeza.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CollectionUtils;
import unnamed.ErrorLog;
import unnamed.SteppedIntIterator;
import unnamed.SteppedIntRange;
import unnamed.CloseUtils;
import unnamed.TextCharsets;

public final class AppUpdateChecker {
	/**
	 * Immutable description of one offered update. equals and hashCode compare all three fields,
	 * so version and download must be non-null.
	 */
	public static final class Update {
		public final int code;
		public final String download;
		public final String version;
		public Update(int code, String version, String download) {
			this.version = version;
			this.code = code;
			this.download = download;
		}
		@Override
		public final boolean equals(Object o) {
			// The same instance is always equal. Any other object is equal only if it is an Update
			// with the same version, code and download.
			if (this != o) {
			if (o instanceof Update) {
			Update update = (Update) o;
			if (this.version.equals(update.version) && this.code == update.code && this.download.equals(update.download))
			return true;
			}
			return false;
			}
			return true;
		}
		@Override
		public final int hashCode() {
			// Standard 31-multiplier combination: 31 * (31 * hash(version) + code) +
			// hash(download).
			return (((this.version.hashCode() * 31) + Integer.hashCode(this.code)) * 31) + this.download.hashCode();
		}
		@Override
		public final String toString() {
			return "Update(version=" + this.version + ", code=" + this.code + ", download=" + this.download + ')';
		}
	}

	public static final class Companion {
	}

	public long lastCheckTime;
	public final SharedPreferences preferences;
	public final Handler mainHandler;
	public final ExecutorService executor;
	public final MainActivity activity;
	public final UpdatePromptRunnable bridge;
	public boolean checking;
	public boolean ready;
	public boolean prompted;
	public Update pendingUpdate;
	public boolean downloading;
	public AppUpdateChecker(MainActivity activity) {
		this.activity = activity;
		// Preferences live in the app-private "app-updates" file, which handleUpdateAction uses
		// for the skipped version code.
		this.preferences = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.executor = Executors.newSingleThreadExecutor();
		this.bridge = new UpdatePromptRunnable(this);
	}
	/**
	 * Blocking network call, so it must run off the main thread. It returns null when there is
	 * nothing installable to offer. Any failure, checked or not, reaches the caller unchanged
	 * through rethrow.
	 */
	public static Update handleChecking() throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
		try {
			URLConnection connection = new URL("https://app.vendor.example/download/latest.json").openConnection();
			HttpURLConnection c = (HttpURLConnection) connection;
			try {
				// Both timeouts are 8 seconds. Redirects are not followed, so a 3xx answer fails
				// the 200 check and throws.
				c.setConnectTimeout(8000);
				c.setReadTimeout(8000);
				c.setUseCaches(false);
				c.setInstanceFollowRedirects(false);
				c.setRequestProperty("Accept", "application/json");
				if (c.getResponseCode() != 200) {
					throw new IllegalStateException("Check failed.");
				}
				// One byte beyond the limit is read so that oversized responses are detected.
				byte[] buffer = new byte[65537];
				InputStream stream = c.getInputStream();
				int l = 0;
				try {
					// Reads until end of stream or until the buffer is full. A 65536-byte body
					// passes. A 70000-byte body stops at 65537 bytes and then fails the size check
					// below.
					while (l < 65537) {
						int read = stream.read(buffer, l, 65537 - l);
						if (read < 0) {
							break;
						}
						l += read;
					}
				} catch (Throwable t) {
					// Closes the stream while a read failure is still propagating, then rethrows
					// it.
					CloseUtils.closeFinally(stream, t);
					throw t;
				}
				CloseUtils.closeFinally(stream, null);
				if (l > 65536) {
					throw new IllegalStateException("Check failed.");
				}
				JSONObject fetch = new JSONObject(new String(buffer, 0, l, TextCharsets.DEFAULT));
				// A missing versionCode becomes 0, which the next check turns into null.
				int code = fetch.optInt("versionCode", 0);

				// Only version codes above 15 count, and only if minSdk is no higher than the
				// device's API level. A missing minSdk throws JSONException.
				if (code <= 15 || fetch.getInt("minSdk") > Build.VERSION.SDK_INT) {
					return null;
				}
				String v = fetch.getString("version");
				// The version must be exactly three dot-separated numbers: "1.4.2" passes, while
				// "1.4" or "1.4.2-beta" throws.
				Pattern p = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
				if (!p.matcher(v).matches()) {
					throw new IllegalStateException("Check failed.");
				}
				JSONArray artifacts = fetch.getJSONArray("artifacts");
				int length = artifacts.length();
				SteppedIntRange range = length <= Integer.MIN_VALUE ? SteppedIntRange.EMPTY : new SteppedIntRange(0, length - 1, 1);
				// Collects each artifact's abi string in array order. An artifact without "abi"
				// throws.
				ArrayList<String> supported = new ArrayList<>(CollectionUtils.sizeHint(range));
				SteppedIntIterator iterator = (SteppedIntIterator) range.iterator();
				while (iterator.hasMore) {
					supported.add(artifacts.getJSONObject(iterator.nextInt()).getString("abi"));
				}
				// SUPPORTED_ABIS lists the device's ABIs from most to least preferred.
				String[] supportedAbis = Build.SUPPORTED_ABIS;
				// First device ABI, in order of preference, that has a published artifact.
				String arch = null;
				for (String abi : supportedAbis) {
					if (supported.contains(abi)) {
						arch = abi;
						break;
					}
				}
				if (arch == null) {
					return null;
				}
				String file;
				// Only three ABIs map to a file, and any other match returns null. Example: a
				// device listing [arm64-v8a, armeabi-v7a] with only an armeabi-v7a artifact gives
				// android-armv7.apk.
				switch (arch) {
					case "x86_64":
						file = "android-x86_64.apk";
						break;
					case "armeabi-v7a":
						file = "android-armv7.apk";
						break;
					case "arm64-v8a":
						file = "android.apk";
						break;
					default:
						return null;
				}
				return new Update(code, v, "https://app.vendor.example/download/" + file);
			} finally {
				// Runs on every exit, including the early null returns and thrown errors.
				c.disconnect();
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {throw (T)throwable;}
	/**
	 * The code must match the pending update, so an answer to an older prompt is only logged. An
	 * unknown action logs an error and keeps pendingUpdate. Otherwise pendingUpdate is cleared, so
	 * the same update cannot be acted on twice.
	 */
	public final void handleUpdateAction(int code, String action) {
		Update update = this.pendingUpdate;
		if (update == null || update.code != code) {
			ErrorLog.warn("Update is no longer available");
		}
		else {
			if (action.equals("skip")) {
				this.preferences.edit().putInt("skipped-version", update.code).apply();
			} else if (action.equals("download")) {
				this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(update.download)));
			} else {
				ErrorLog.error("Unknown update action");
				return;
			}
			this.pendingUpdate = null;
		}
	}
}
