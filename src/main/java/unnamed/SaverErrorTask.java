/*
 * Runs on the saver's executor so its changes to saver state keep their order with the saver's
 * other work; kinds other than 2 do nothing.
 */
package unnamed;

import com.valbeza.app.NativeImageSaver;

/**
 * Kind 2: the document picker could not be launched. Run on the saver's executor, it releases the
 * pending reply, drops the transfer and answers the request with the launch error.
 */
public final class SaverErrorTask implements Runnable {
    public final NativeImageSaver saver;
    public final ReplyCallback reply;
    public final Throwable error;
    public final int kind;

    public SaverErrorTask(NativeImageSaver saver, ReplyCallback reply, Throwable error, int kind) {
        this.saver = saver;
        this.reply = reply;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                // The pending callback and the transfer are cleared before the reply is sent, so
                // by the time the requester learns of the failure, the saver holds no pending
                // request.
                saver.resultCallback = null;
                saver.cancelTransfer();
                reply.complete(new CommandResult(new Failure(error)));
                break;
        }
    }
}
