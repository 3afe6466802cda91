/*
 * Runs one of two housekeeping bodies for the image saver, chosen by the kind fixed at
 * construction; any other kind does nothing. Both bodies touch only the saver's cache folder or
 * its transfer.
 */
package unnamed;

import com.valbeza.app.NativeImageSaver;

/**
 * Housekeeping on the saver's executor. Kind 1 (queued first) empties the save folder of what an
 * earlier run left and makes sure it exists; kind 0 (queued at destroy, after pending saves) drops
 * the open transfer and its partial file.
 */
public final class ImageSaverTask implements Runnable {
    public final NativeImageSaver saver;
    public final int kind;

    public ImageSaverTask(NativeImageSaver saver, int kind) {
        this.saver = saver;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                saver.cancelTransfer();
                break;
            case 1:
                // Deleting and then recreating leaves an empty folder that exists, even when
                // nothing was there before.
                FileUtils.deleteRecursively(saver.imageCacheDir);
                saver.imageCacheDir.mkdirs();
                break;
        }
    }
}
