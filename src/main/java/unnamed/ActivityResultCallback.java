/*
 * The callback a ResultLauncher calls with its contract's parsed answer; it is typed Object
 * because the contracts differ.
 */
package unnamed;

/**
 * Receives what an activity result launcher's contract made of the answer (like androidx's
 * ActivityResultCallback).
 */
public interface ActivityResultCallback {
    void onActivityResult(Object result);
}
