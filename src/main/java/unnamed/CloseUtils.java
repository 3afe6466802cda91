/*
 * A helper for finally blocks that closes one stream and keeps the block's own error.
 */
package unnamed;

import java.io.Closeable;

/**
 * Closes a stream at the end of a block: with no pending error a close failure is thrown; with
 * one, the close failure is added to it as suppressed so the pending error stays the one thrown.
 */
public final class CloseUtils {
    public static void closeFinally(Closeable closeable, Throwable cause) {
        // null closes nothing, so callers can pass a stream that was never opened.
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            try {
                closeable.close();
            } catch (Throwable thrown) {
                // An IOException from close leaves this method unwrapped, even though it is not
                // declared.
                throw sneakyThrow(thrown);
            }
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // The close failure is kept but not thrown here, so cause stays the error that
            // propagates.
            cause.addSuppressed(closeError);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
