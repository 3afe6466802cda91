package unnamed;

/**
 * A back gesture event as the back callback receives it (like {@code android.window.BackEvent}):
 * touch position in screen pixels, progress from 0 to 1 and the edge the swipe started from
 * (0 left, 1 right).
 */
public final class TouchPoint {

    public final float touchX;

    public final float touchY;

    public final float progress;

    public final int swipeEdge;

    public TouchPoint(float touchX, float touchY, float progress, int swipeEdge) {
        this.touchX = touchX;
        this.touchY = touchY;
        this.progress = progress;
        this.swipeEdge = swipeEdge;
    }
}
