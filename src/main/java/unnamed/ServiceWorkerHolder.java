/*
 * Typed as Object; ServiceWorkerFeature casts it back on each read.
 */
package unnamed;

/**
 * Holds the framework's ServiceWorkerController once it was first asked for; null until then.
 */
public final class ServiceWorkerHolder {
    public Object controller;
}
