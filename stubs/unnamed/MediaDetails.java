// Stand-in for the Play services Cast framework (not served here): media metadata.
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A media item's metadata: its type (1 movie), values by key, and images.
 */
public final class MediaDetails {
	public final int mediaType;

	public final Bundle bundle = new Bundle();

	public final List<ImageRef> images = new ArrayList<>();

	public MediaDetails(int mediaType) {
		this.mediaType = mediaType;
	}

	public static void checkKey(String key) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("null and empty keys are not allowed");
		}
	}
}
