/*
 * Holds one API 34 call, reached only by callers that have checked the level.
 */
package unnamed;

import android.app.ActivityOptions;

/**
 * API 34 launch options for a Custom Tab.
 */
public final class ActivityOptionsApi34 {
    /**
     * The browser is not told which app opened the tab: sharing the caller's identity stays off,
     * the Custom Tabs default.
     */
    public static void configure(ActivityOptions options) {
        options.setShareIdentityEnabled(false);
    }
}
