/*
 * Paints the window background behind the system bars: first the whole bounds in the status bar
 * color, then a bottom strip, as tall as the last bottom inset, in the navigation bar color. Both
 * colors become black when the shell is fullscreen and has no system UI policy.
 */
package com.valbeza.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public final class BarBackgroundDrawable extends Drawable {

    public final Paint paint;

    public final YnShell shell;

    public BarBackgroundDrawable(YnShell shell) {
        super();
        this.shell = shell;
        this.paint = new Paint();
    }

    @Override
    public final int getOpacity() {
        // -1 is PixelFormat.OPAQUE: every pixel in the bounds is painted.
        return -1;
    }

    @Override
    public final void draw(Canvas canvas) {
        YnShell shell = this.shell;
        // In fullscreen with no UI policy, both bar and divider are opaque black.
        int color = shell.fullscreen && shell.systemUiPolicy == null ? Color.BLACK : shell.statusBarColor;
        Paint paint = this.paint;
        paint.setColor(color);
        // This rect fills the whole bounds. The strip drawn next, for a bottom bound of 2400 and
        // an inset of 48, spans y 2352 to 2400, and it has zero height when the inset is 0.
        canvas.drawRect(getBounds(), paint);
        // Navigation bar strip along the bottom edge.
        paint.setColor(!shell.fullscreen || shell.systemUiPolicy != null ? shell.navigationBarColor : Color.BLACK);
        // The strip starts at x = 0, not bounds.left, and is as tall as the bottom inset.
        canvas.drawRect(0.0F, getBounds().bottom - shell.lastInsets.bottom, getBounds().right, getBounds().bottom, paint);
    }

    @Override
    public final void setAlpha(int i) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
