/*
 * Links a back callback to the action that undoes one registration of it.
 */
package unnamed;

/**
 * One registration of a {@link BackCallbackRegistry} with a back dispatcher. Created when the
 * dispatcher registers the callback (it joins the callback's {@code cancellables});
 * {@link #cancel()} removes it there and runs the dispatcher's unregistering action.
 */
public final class CancelHandle {

    public final BackCallbackRegistry callback;

    public final Runnable onCancel;

    public CancelHandle(BackCallbackRegistry callback, Runnable onCancel) {
        this.callback = callback;
        this.onCancel = onCancel;
        // Joining the list in the constructor means that creating a handle is what records the
        // registration.
        callback.cancellables.add(this);
    }

    public final void cancel() {
        // Removed from the list before the action runs, so the action sees the callback without
        // this handle.
        callback.cancellables.remove(this);
        if (onCancel != null) {
            onCancel.run();
        }
    }
}
