/*
 * Moves an activity result off the delivering thread onto the image saver's executor, so the copy
 * to the picked document runs there; any kind other than 2 ignores the result.
 */
package unnamed;

import androidx.activity.result.ActivityResult;

import com.valbeza.app.DispatchRunnable;
import com.valbeza.app.NativeImageSaver;

/**
 * Kind 2: the saver's document-picker result (an {@link ActivityResult}), handed to the saver's executor,
 * where DispatchRunnable copies the file to the picked document and answers the pending request.
 */
public final class IndexedCallback implements ActivityResultCallback {
    public final int kind;
    public final NativeImageSaver saver;

    public IndexedCallback(int kind, NativeImageSaver saver) {
        this.kind = kind;
        this.saver = saver;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 2:
                // The result goes on unparsed; DispatchRunnable body 1 reads it.
                saver.executor.execute(new DispatchRunnable(1, saver, result));
                break;
        }
    }
}
