/*
 * Implementations must accept completion off the main thread, for example from the saver's
 * executor.
 */
package unnamed;

/**
 * Receives the outcome of a command that answers later, from any thread.
 */
public interface ReplyCallback {
    void complete(CommandResult result);
}
