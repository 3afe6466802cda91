/*
 * Owns the bitmap until the copy ends: on success it passes to the callback, otherwise it is
 * recycled here before null is reported, so a failed copy's bitmap is never passed on.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.PixelCopy;

/**
 * Hands the copied bitmap to the callback, or recycles it and hands null when the copy failed.
 */
public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final ValueHandler callback;
    public final Bitmap bitmap;

    public PixelCopyListener(ValueHandler callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        if (result == PixelCopy.SUCCESS) {
            callback.invoke(bitmap);
            return;
        }
        bitmap.recycle();
        callback.invoke(null);
    }
}
