// Stand-in for the Play services Cast framework (not served here): its logger.
package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * Writes the framework's warnings to the log under its tag.
 */
public final class CastLogger {
	public final String tag;

	public CastLogger(String tag) {
		this.tag = tag;
	}

	public void warn(Throwable thrown, String format, Object... args) {
		Log.w(tag, String.format(Locale.ROOT, format, args), thrown);
	}
}
