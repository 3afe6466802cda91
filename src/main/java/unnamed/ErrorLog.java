/*
 * Throwing helpers used to fail a bridge command, plus one result callback.
 */
package unnamed;

/**
 * Each static method throws with the given message, so the bridge replies ok:false with it. An
 * instance is also a merged result callback; the int picks the body: 17 takes the answer to the
 * notification permission request, which needs nothing more (the page reads the new state with
 * permissions_get).
 */
public final class ErrorLog implements ActivityResultCallback {
    public final int which;

    public ErrorLog(int which) {
        this.which = which;
    }

    @Override
    public final void onActivityResult(Object result) {
        // No body but case 17; any other value also does nothing.
        switch (which) {
            case 17:
                break;
        }
    }

    public static void fail(String message) {
        // Every helper throws without condition, so a call never returns. The helpers differ only
        // in whether they throw IllegalArgumentException or IllegalStateException.
        throw new IllegalArgumentException(message);
    }

    public static void argumentError(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void nullArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void stateError(String message) {
        throw new IllegalStateException(message);
    }

    public static void warn(String message) {
        throw new IllegalStateException(message);
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }
}
