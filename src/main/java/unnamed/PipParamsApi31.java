/*
 * Static wrappers for two API 31 builder setters. Both only change the given builder, and nothing
 * takes effect until the parameters are built and applied to the activity.
 */
package unnamed;

import android.app.PictureInPictureParams;

/**
 * API 31 picture-in-picture parameters.
 */
public final class PipParamsApi31 {
    /**
     * With auto-enter the system enters picture-in-picture itself when the user leaves the app.
     */
    public static void setAutoEnterEnabled(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setAutoEnterEnabled(enabled);
    }

    /**
     * The window shows video, which the system may resize seamlessly without a cross-fade.
     */
    public static void configureSeamlessResize(PictureInPictureParams.Builder builder) {
        builder.setSeamlessResizeEnabled(true);
    }
}
