/*
 * The first call to controller fetches the platform instance and stores it in the static holder;
 * later calls return the stored one, cast back from Object.
 */
package unnamed;

import android.webkit.ServiceWorkerController;

/**
 * The app's one service worker controller holder (like androidx.webkit's lazy holder of the
 * service worker controller).
 */
public final class ServiceWorkerFeature {
    public static final ServiceWorkerHolder holder = new ServiceWorkerHolder();

    /** The framework's controller, asked for once and then kept in the holder. */
    public static ServiceWorkerController controller() {
        if (holder.controller == null) {
            holder.controller = ServiceWorkerController.getInstance();
        }
        return (ServiceWorkerController) holder.controller;
    }
}
