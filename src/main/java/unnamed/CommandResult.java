/*
 * Holds either a result value or a Failure; readers tell the two apart with instanceof Failure.
 */
package unnamed;

/**
 * A command's outcome handed to a {@link ReplyCallback}: the result JSON on success, or a
 * {@link Failure} holding what was thrown.
 */
public final class CommandResult {
    public final Object value;

    public CommandResult(Object value) {
        this.value = value;
    }
}
