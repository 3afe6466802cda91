// Stand-in for the Play services Cast framework (not served here): a web image.
package unnamed;

import android.net.Uri;

/**
 * An image by URL, with its size (0 when unknown).
 */
public final class ImageRef {
	public final Uri url;
	public final int width;
	public final int height;

	public ImageRef(Uri url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}
}
