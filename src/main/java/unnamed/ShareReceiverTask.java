/*
 * Deletes the whole shares folder and, unlike the saver's cleanup, does not recreate it; kinds
 * other than 0 do nothing.
 */
package unnamed;

import com.valbeza.app.NativeShareReceiver;

/**
 * Kind 0, queued first on the receiver's executor: clears what an earlier run left in
 * incoming-shares (its shares were kept in memory only and are gone).
 */
public final class ShareReceiverTask implements Runnable {
    public final NativeShareReceiver receiver;
    public final int kind;

    public ShareReceiverTask(NativeShareReceiver receiver, int kind) {
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                FileUtils.deleteRecursively(receiver.sharesDir);
                break;
        }
    }
}
