/*
 * The enabled flag and its change listener are how the host knows whether a callback wants back at
 * all.
 */
package unnamed;

import androidx.activity.BackEventCompat;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A back callback as the activity's back dispatcher sees it. The dispatcher calls
 * {@link #handleOnBackStarted} when a back gesture starts, {@link #handleOnBackProgressed} on its
 * progress, {@link #handleOnBackPressed} on back (a key press or a committed gesture) and
 * {@link #handleOnBackCancelled} when the gesture is cancelled, but only while {@link #enabled}.
 * Each registration with a dispatcher is kept in {@link #cancellables}; cancelling one unregisters it.
 */
public abstract class BackCallbackRegistry {

    /**
     * Read by ActivityHost's topBackCallback. Set it through setEnabled so the host's window
     * registration follows the change.
     */
    public boolean enabled;

    /** The registrations of this callback; {@link CancelHandle#cancel()} removes one. */
    public final CopyOnWriteArrayList<CancelHandle> cancellables = new CopyOnWriteArrayList<>();

    /** Run after {@link #setEnabled} changes {@link #enabled}, so the dispatcher can follow; may be null. */
    public Runnable enabledChanged;

    public BackCallbackRegistry(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setEnabled(boolean enabled) {
        // Compared before the assignment, so the listener runs only on a real change;
        // setEnabled(true) on an enabled callback does nothing.
        boolean changed = this.enabled != enabled;
        this.enabled = enabled;
        // Read once into a local, so the null check and the call see the same listener.
        Runnable listener = enabledChanged;
        if (changed && listener != null) {
            listener.run();
        }
    }

    /** The back gesture was cancelled. */
    public abstract void handleOnBackCancelled();

    /** Back was pressed, or a back gesture was committed. */
    public abstract void handleOnBackPressed();

    /** The back gesture moved. */
    public abstract void handleOnBackProgressed(BackEventCompat event);

    /** A back gesture started. */
    public abstract void handleOnBackStarted(BackEventCompat event);
}
