/*
 * Takes each animation frame's fraction as a Float, interpolates linearly from the stored start
 * values, then invalidates the layout so the frame is redrawn. The constructor used fixes the
 * mode; the commit constructor stores scale 1 and zero offsets, which its branch never reads.
 */
package unnamed;

import com.valbeza.app.BackContentLayout;

/**
 * One step of a back animation on the layout, from the values it had when the animation started.
 * A commit (layout, shade) fades the shade and the content out, revealing the preview; a cancel
 * (layout, scale, x, y, shade) eases the content back to rest, full size and fully shaded.
 */
public final class ShadeFadeUpdate implements ValueHandler {
    public final BackContentLayout layout;
    public final boolean restore;
    public final float scale;
    public final float x;
    public final float y;
    public final float shade;

    public ShadeFadeUpdate(BackContentLayout layout, float shade) {
        this.layout = layout;
        this.restore = false;
        this.scale = 1.0F;
        this.x = 0.0F;
        this.y = 0.0F;
        this.shade = shade;
    }

    public ShadeFadeUpdate(BackContentLayout layout, float scale, float x, float y, float shade) {
        this.layout = layout;
        this.restore = true;
        this.scale = scale;
        this.x = x;
        this.y = y;
        this.shade = shade;
    }

    @Override
    public final Object invoke(Object value) {
        float fraction = ((Float) value).floatValue();
        if (restore) {
            // At fraction 0.5, with start scale 0.9, x 40 and shade 0.6, this gives scale 0.95, x
            // 20 and shade 0.8.
            layout.setContentScale(scale + (1.0F - scale) * fraction);
            layout.setContentTranslationX(x * (1.0F - fraction));
            layout.setContentTranslationY(y * (1.0F - fraction));
            layout.setShadeAlpha(shade + (1.0F - shade) * fraction);
        } else {
            // Both reach 0 at fraction 1; a shade of 0.6 at fraction 0.25 gives 0.45.
            layout.setShadeAlpha(shade * (1.0F - fraction));
            layout.setForegroundAlpha(1.0F - fraction);
        }
        layout.invalidate();
        return Done.INSTANCE;
    }
}
