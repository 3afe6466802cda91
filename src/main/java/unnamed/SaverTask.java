/*
 * Holds two unrelated saver steps, and the thread each runs on depends only on where it is posted,
 * so the kind must match that thread: kind 2 shows a Toast and needs the UI thread.
 */
package unnamed;

import android.widget.Toast;

import com.valbeza.app.NativeImageSaver;

/**
 * Saver steps posted elsewhere: kind 2 runs on the UI thread after a file was published to the
 * media store and tells the user; kind 3 is the two-minute expiry of an idle save, run on the
 * saver's executor, which drops the open transfer.
 */
public final class SaverTask implements Runnable {
    public final NativeImageSaver saver;
    public final int kind;

    public SaverTask(NativeImageSaver saver, int kind) {
        this.saver = saver;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                Toast.makeText(saver.activity, "Saved", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // The same cancelTransfer the destroy-time cleanup calls.
                saver.cancelTransfer();
                break;
        }
    }
}
