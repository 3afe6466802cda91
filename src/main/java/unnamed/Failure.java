/*
 * Keeps a thrown error as a value so that it can travel in a CommandResult.
 */
package unnamed;

/**
 * A failed outcome, holding what was thrown.
 */
public final class Failure {
    public final Throwable error;

    public Failure(Throwable error) {
        this.error = error;
    }
}
