/*
 * Runs the factory under the object's lock on the first read, caches its result and lets go of the
 * factory.
 */
package unnamed;

import java.util.function.Supplier;

/**
 * Builds its value once, on first use, from the factory; the factory is then dropped.
 */
public final class LazyValue {
    private Supplier<?> factory;
    private Object value;

    public LazyValue(Supplier<?> factory) {
        this.factory = factory;
    }

    public synchronized Object getValue() {
        if (factory != null) {
            // A factory that throws is never cleared, so the next read tries it again; a null
            // result still counts as built.
            value = factory.get();
            factory = null;
        }
        return value;
    }

    public Object get() {
        return getValue();
    }
}
