package com.valbeza.app;

import android.text.TextUtils;

public final class Logger {
	public static final class Companion {
		/**
		 * Empty input returns early. Otherwise the paths are joined with "/".
		 */
		public static void joinPaths(String... strings) {
			if (strings.length == 0) {
				return;
			}
			// The joined result is not used.
			TextUtils.join("/", strings);
		}
	}
}
