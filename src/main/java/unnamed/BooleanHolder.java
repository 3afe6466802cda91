/*
 * A mutable boolean captured by all the runnables of one page capture; it starts false.
 */
package unnamed;

/**
 * A boolean shared by the parties of one capture, so that only the first of them replies.
 */
public final class BooleanHolder {
    public boolean value;
}
