/*
 * Sets a partial Custom Tab's touch pass-through by reflection, rethrowing whatever the call or
 * the lookup throws.
 */
package unnamed;

import android.app.ActivityOptions;

/**
 * API 36 launch options for a Custom Tab. The method is newer than the Android this app compiles
 * against (35), so it is looked up at run time; callers check the level first.
 */
public final class ActivityOptionsApi36 {
    /**
     * Whether touches outside a partial Custom Tab pass through to this app's window
     * (ActivityOptions.setAllowPassThroughOnTouchOutside).
     */
    public static void setBackgroundInteraction(ActivityOptions options, boolean allowed) {
        try {
            // The method is looked up by name on every call. Where it does not exist, the
            // NoSuchMethodException reaches the caller unchecked.
            ActivityOptions.class.getMethod("setAllowPassThroughOnTouchOutside", boolean.class).invoke(options, allowed);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the caller sees the exception the method itself
            // threw.
            throw sneakyThrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Lookup and access failures are rethrown as they are.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
