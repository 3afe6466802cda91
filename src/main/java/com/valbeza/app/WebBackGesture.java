package com.valbeza.app;

import android.webkit.WebView;

import org.json.JSONObject;

import unnamed.MathUtils;
import androidx.activity.BackEventCompat;
import unnamed.EventSink;

/**
 * Forwards Android back gesture events to the web view as JSON messages.
 */
public final class WebBackGesture {
    public final WebView webView;
    public final EventSink eventSink;
    public Gesture gesture;
    public boolean progressEnabled;
    
    public double viewportWidth;
    public String target;
    public long lastGestureId;
    
    public WebBackGesture(RustWebView webView, EventSink eventSink) {
        this.webView = (WebView)webView;
        this.eventSink = eventSink;
        this.target = "";
    }
    
    public final void emitGestureEvent(String phase, Gesture gesture) {
        try {
            int[] location = new int[2];
            WebView webview = webView;
            
            webview.getLocationOnScreen(location);
            // Screen pixels become web units. The divisor is view width over viewportWidth when
            // both are positive, otherwise display density. For example, 1080 px wide at 400 units
            // gives 2.7, so a touch 540 px right of the view reports 200.
            double unitsPerPixel = viewportWidth > 0 && webview.getWidth() > 0 ? 
                    webview.getWidth() / viewportWidth :
                    webview.getResources().getDisplayMetrics().density;
            JSONObject json = new JSONObject()
                .put("phase", phase)
                .put("target", gesture.target)
                .put("gestureId", Long.valueOf(gesture.gestureId))
                .put("progress", Float.valueOf(MathUtils.clamp(gesture.swipe.getProgress(), 0f, 1f)))
                .put("edge", gesture.swipe.getSwipeEdge() == 0 ? "left" : "right")
                .put("touchX", (gesture.swipe.getTouchX() - location[0]) /unitsPerPixel)
                .put("touchY", (gesture.swipe.getTouchY() - location[1]) /unitsPerPixel);
            
            eventSink.send(json);
        } catch (Throwable thrown) {
            // A JSONException from put is rethrown unchanged, without being declared.
            throw sneakyThrow(thrown);
        }
   }
    
   /**
    * Returns false when no gesture is tracked. Otherwise the gesture is always cleared and marked
    * finished.
    */
   public static boolean cancelGesture(WebBackGesture receiver) {
        Gesture g = receiver.gesture;
        if (g == null) return false;
        
        // A cancel event is sent only if the gesture had not already finished, so each gesture
        // ends once.
        if (!g.finished) receiver.emitGestureEvent("cancel", g);
        g.finished = true;
        receiver.gesture = null;
        return true;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
   }
   
    /**
     * A tracked back gesture: its target, id, latest back event and whether it has finished.
     */
    public static final class Gesture {
        public boolean finished;
        public BackEventCompat swipe;
        public final long gestureId;
        public final String target;
        
        public Gesture(String target, long gestureId, BackEventCompat swipe) {
            this.target = target;
            this.gestureId = gestureId;
            this.swipe = swipe;
        }
    }
}
