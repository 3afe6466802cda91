/*
 * A single shared value returned where work completes without a result.
 */
package unnamed;

/**
 * The outcome of work that returns nothing.
 */
public final class Done {
    public static final Done INSTANCE = new Done();
}
