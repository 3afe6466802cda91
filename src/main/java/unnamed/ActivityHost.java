/*
 * Maps Android's several back paths and result delivery onto app-level callbacks, and mirrors the
 * platform lifecycle into a LifecycleRegistry. Result launchers are matched by request code, both
 * in onActivityResult and in onRequestPermissionsResult; permission answers are repackaged into an
 * Intent, so every launcher sees results in one shape. Back callbacks sit in a list whose last
 * enabled entry wins. Adding, removing or toggling one re-runs updateWindowBackCallback, which
 * keeps one window callback registered while any entry is enabled. backInProgress pins a started
 * gesture to its callback, so the later progress, commit and cancel reach that same callback even
 * if the top changes.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.BackEventCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;

/**
 * The activity base (like androidx's ComponentActivity). It registers result contracts with their
 * callbacks ({@link #registerForResult}) and answers them from the activity's results; it feeds
 * the registered back callbacks ({@link #addBackCallback}) from Android's back dispatch: while one
 * is enabled an OnBackAnimationCallback (API 34+, with the gesture's start, progress and cancel;
 * a plain OnBackInvokedCallback on API 33) is registered with the window, and
 * {@link #onBackPressed} covers a back that arrives the older way. It also drives its own
 * lifecycle for lifecycle observers ({@link #lifecycle}): created, started and resumed after the
 * platform's callback, paused, stopped and destroyed when its callback arrives here.
 */
public abstract class ActivityHost extends Activity implements LifecycleOwner {
    /** This activity's lifecycle, for lifecycle observers. */
    public final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    /**
     * Launchers are kept in registration order. A launcher's request code is its index plus one,
     * so the first launcher gets code 1.
     */
    public final ArrayList<ResultLauncher> resultLaunchers = new ArrayList<>();

    /** The back callbacks, in the order added; the last enabled one gets back. */
    public final ArrayList<BackCallbackRegistry> backCallbacks = new ArrayList<>();

    /** The callback the back gesture now in progress started on; it gets that gesture's events. */
    public BackCallbackRegistry backInProgress;

    /** The callback registered with the window's back dispatcher while any back callback is enabled. */
    public OnBackInvokedCallback windowBackCallback;

    /**
     * Whether windowBackCallback is registered with the dispatcher now. It is compared with the
     * wanted state, so register and unregister are each called only on a change.
     */
    public boolean windowBackRegistered;

    /**
     * Registers a result contract with its callback. The request code is the launcher's place in
     * registration order, so a recreated activity, registering in the same order, gets the same codes.
     */
    public final ResultLauncher registerForResult(ActivityResultCallback callback, ResultContract contract) {
        // The size is read before the add: with two launchers already registered, this one gets
        // request code 3.
        ResultLauncher launcher = new ResultLauncher(this, resultLaunchers.size() + 1, contract, callback);
        resultLaunchers.add(launcher);
        return launcher;
    }

    /**
     * Adds a back callback on top of those already added. Its {@link CancelHandle} removes it
     * again; one removed during its gesture is told the gesture was cancelled.
     */
    public final void addBackCallback(BackCallbackRegistry callback) {
        backCallbacks.add(callback);
        // The handle adds itself to the callback's cancellables, and its action undoes everything
        // this method sets up.
        new CancelHandle(callback, new Runnable() {
            @Override
            public void run() {
                backCallbacks.remove(callback);
                // Without this, a callback removed mid-gesture would never hear that the gesture
                // ended, and later events would still be routed to it.
                if (backInProgress == callback) {
                    backInProgress = null;
                    callback.handleOnBackCancelled();
                }
                // Detaches the listener, so a later setEnabled on the removed callback no longer
                // touches this activity's window registration.
                callback.enabledChanged = null;
                // The removed callback may have been the only enabled one, in which case the
                // window callback must be unregistered.
                updateWindowBackCallback();
            }
        });
        // Toggling enabled can change whether any callback is enabled, and that decides the window
        // registration.
        callback.enabledChanged = new Runnable() {
            @Override
            public void run() {
                updateWindowBackCallback();
            }
        };
        // A callback added already enabled may be the first enabled one, and then the window
        // callback must be registered now.
        updateWindowBackCallback();
    }

    /** The last added enabled back callback, or null. */
    public final BackCallbackRegistry topBackCallback() {
        // Walks from the end, so the most recently added enabled callback wins. With [A enabled, B
        // disabled, C enabled] it returns C; if C is disabled, it returns A.
        for (int i = backCallbacks.size() - 1; i >= 0; i--) {
            BackCallbackRegistry callback = backCallbacks.get(i);
            if (callback.enabled) {
                return callback;
            }
        }
        return null;
    }

    /** Registers the window's back callback while any back callback is enabled, and only then. */
    public final void updateWindowBackCallback() {
        // Below API 33 there is no OnBackInvokedDispatcher, so back arrives only through
        // onBackPressed.
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        boolean wanted = topBackCallback() != null;
        // Nothing to do when the registration already matches what is wanted.
        if (wanted == windowBackRegistered) {
            return;
        }
        // Created once and reused, so unregister gets the same object that was registered.
        if (windowBackCallback == null) {
            // Chosen by level because the animation callback's start, progress and cancel methods
            // exist only from API 34.
            windowBackCallback = Build.VERSION.SDK_INT >= 34 ? new WindowBackAnimationCallback() : new WindowBackCallback();
        }
        if (wanted) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, windowBackCallback);
        } else {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(windowBackCallback);
        }
        windowBackRegistered = wanted;
    }

    /**
     * Back goes to the callback whose gesture is in progress, else to the top enabled one; with
     * none, the activity's own back runs.
     */
    @Override
    public void onBackPressed() {
        // A gesture that started on one callback finishes on it, even if another callback became
        // top in the meantime.
        BackCallbackRegistry callback = backInProgress != null ? backInProgress : topBackCallback();
        // Cleared before dispatch, so the gesture counts as over whether or not a callback takes
        // it.
        backInProgress = null;
        if (callback != null) {
            callback.handleOnBackPressed();
            return;
        }
        // Reached only when no gesture is pinned and no callback is enabled.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first launcher whose code matches gets the result, and the search stops there.
        for (ResultLauncher launcher : resultLaunchers) {
            if (launcher.requestCode == requestCode) {
                launcher.dispatchResult(resultCode, data);
                return;
            }
        }
        // Request codes that no launcher owns go to the platform's handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission answers arrive through this separate callback. Wrapping them in an Intent
        // with the permissions action and extras lets the launcher's contract parse them like any
        // other result.
        for (ResultLauncher launcher : resultLaunchers) {
            if (launcher.requestCode == requestCode) {
                // -1 is Activity.RESULT_OK.
                launcher.dispatchResult(-1, new Intent(ResultContract.ACTION_REQUEST_PERMISSIONS)
                        .putExtra(ResultContract.EXTRA_PERMISSIONS, permissions)
                        .putExtra(ResultContract.EXTRA_PERMISSION_GRANT_RESULTS, grantResults));
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Upward events are sent after super and downward ones before super. Observers therefore
        // see created, started and resumed only once the platform step is done, and see pause,
        // stop and destroy while the activity is still in that state.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    /** API 33: the window tells only that back was invoked. */
    private final class WindowBackCallback implements OnBackInvokedCallback {
        @Override
        public void onBackInvoked() {
            // API 33 reports no start or progress, so callbacks only ever get handleOnBackPressed
            // here.
            onBackPressed();
        }
    }

    /** API 34+: the window also tells the gesture's start, progress and cancellation. */
    private final class WindowBackAnimationCallback implements OnBackAnimationCallback {
        @Override
        public void onBackStarted(BackEvent event) {
            // Pins whatever callback is top when the gesture starts. With none enabled this stores
            // null, which also clears any earlier pin.
            BackCallbackRegistry callback = topBackCallback();
            backInProgress = callback;
            if (callback != null) {
                callback.handleOnBackStarted(new BackEventCompat(event));
            }
        }

        @Override
        public void onBackProgressed(BackEvent event) {
            // Falls back to the top callback when no start was seen or the pinned callback was
            // removed.
            BackCallbackRegistry callback = backInProgress != null ? backInProgress : topBackCallback();
            if (callback != null) {
                callback.handleOnBackProgressed(new BackEventCompat(event));
            }
        }

        @Override
        public void onBackInvoked() {
            // A committed gesture goes through onBackPressed, which uses the pinned callback and
            // clears the pin.
            onBackPressed();
        }

        @Override
        public void onBackCancelled() {
            BackCallbackRegistry callback = backInProgress != null ? backInProgress : topBackCallback();
            // Cleared so the next gesture starts unpinned.
            backInProgress = null;
            if (callback != null) {
                callback.handleOnBackCancelled();
            }
        }
    }
}
