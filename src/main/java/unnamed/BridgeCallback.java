/*
 * Takes the result of a command that finishes later on some thread, keeps it, and replies to the
 * page from the shell's handler. complete stores the result, then run builds and posts the JSON
 * reply.
 */
package unnamed;

import com.valbeza.app.YnShell;

import org.json.JSONObject;

/**
 * Answers a bridge request whose command finishes later (kind 1: the image saver). complete may
 * run on any thread; the reply is posted to the page on the main thread in the form
 * handleBridgeMessage uses: ok with the result, or not ok with the error's message.
 */
public final class BridgeCallback implements ReplyCallback, Runnable {
    public final YnShell shell;
    public final ReplyChannel replyChannel;
    public final int requestId;
    public final int kind;
    /**
     * volatile because complete writes it on the calling thread and run reads it on the handler's
     * thread.
     */
    public volatile CommandResult result;

    public BridgeCallback(YnShell shell, ReplyChannel replyChannel, int requestId, int kind) {
        this.shell = shell;
        this.replyChannel = replyChannel;
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public void complete(CommandResult result) {
        // Only kind 1 stores the result and posts this object.
        switch (kind) {
            case 1:
                this.result = result;
                shell.handler.post(this);
                break;
        }
    }

    /** Sends the stored result on the main thread. */
    @Override
    public void run() {
        try {
            Object value = result.value;
            // The request id ties this reply to the page's request; v is set to 1 in every reply.
            JSONObject reply = new JSONObject().put("v", 1).put("id", requestId);
            if (value instanceof Failure) {
                String message = ((Failure) value).error.getMessage();
                // An error without a message still gives the page a string to show.
                reply.put("ok", false).put("error", message == null ? "Native operation failed" : message);
            } else {
                // On success, result.value goes in unchanged, for example
                // {"v":1,"id":7,"ok":true,"result":...}.
                reply.put("ok", true).put("result", value);
            }
            replyChannel.postMessage(reply.toString());
        } catch (Throwable thrown) {
            // JSONException is a checked exception; it leaves run without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
