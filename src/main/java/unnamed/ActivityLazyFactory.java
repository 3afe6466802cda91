/*
 * A Supplier that MainActivity's lazy holders call to build a helper on first use; one class
 * serves all three helpers, chosen by the int.
 */
package unnamed;

import com.valbeza.app.AppUpdateChecker;
import com.valbeza.app.MainActivity;
import com.valbeza.app.NativeCast;
import com.valbeza.app.TransferNotifications;

import java.util.function.Supplier;

/**
 * Builds MainActivity's lazily made helpers; the int picks which: 0 the Cast helper (sending its
 * events through the activity's shell), 1 the transfer notifications, 2 the app update checker.
 */
public final class ActivityLazyFactory implements Supplier<Object> {
    public final MainActivity activity;
    public final int which;

    public ActivityLazyFactory(MainActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public final Object get() {
        switch (which) {
            case 0:
                // The Cast helper gets a JsBridge over the same activity to send its events to the
                // page.
                return new NativeCast(activity, new JsBridge(activity));
            case 1:
                return new TransferNotifications(activity);
            // Any value other than 0 and 1 builds the update checker.
            default:
                return new AppUpdateChecker(activity);
        }
    }
}
