package unnamed;

/**
 * The app's one service worker controller holder (like androidx.webkit's lazy holder of the
 * service worker controller).
 */
public final class ServiceWorkerFeature {
    public static final ServiceWorkerHolder holder = new ServiceWorkerHolder();
}
