/*
 * Works out which parts of the web view should be kept from system edge gestures, using left- or
 * right-side rectangles the page reports, and applies them on API 29 and later. updateFromViewport
 * converts page units to view pixels by the ratio of view width to viewport width. It narrows each
 * rect to a strip at its side and a capped, centred band, and stores the uncapped band in
 * fullRects. exclusionRects remembers the list last applied, so unchanged results skip the system
 * call; clearExclusions empties both.
 */
package com.valbeza.app;

import android.graphics.Rect;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.MathUtils;
import unnamed.StringLists;
import unnamed.EmptyListImpl;
import unnamed.Intrinsics;

public final class MiniPlayerGestureExclusion {
    public final WebView webView;
    /**
     * fullRects keeps each rect with its full scaled height, not the capped band that is applied.
     */
    public List fullRects = EmptyListImpl.INSTANCE;
    public List exclusionRects;

    public MiniPlayerGestureExclusion(RustWebView webView) {
        webView.getClass();
        this.webView = webView;
        this.exclusionRects = EmptyListImpl.INSTANCE;
    }

    public final void clearExclusions() {
        List empty = EmptyListImpl.INSTANCE;
        fullRects = empty;
        // fullRects is reset first, then the method returns early if nothing is applied, so
        // repeated clears make at most one system call.
        if (exclusionRects.equals(empty)) {
            return;
        }
        exclusionRects = empty;
        if (Build.VERSION.SDK_INT >= 29) {
            ViewCompat.setSystemGestureExclusionRects(webView, empty);
        }
    }

    public final void updateFromViewport(JSONObject viewport) {
        // Below API 29 nothing is stored or applied, not even fullRects.
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        double viewportWidth = viewport.optDouble("viewportWidth", 0.0);
        boolean finite = Math.abs(viewportWidth) <= Double.MAX_VALUE;
        // A missing, NaN, infinite, zero or negative viewport width, or a view with no width yet,
        // clears all exclusions.
        if (!finite || viewportWidth <= 0.0 || webView.getWidth() <= 0) {
            clearExclusions();
            return;
        }
        // Example: a view 1080 px wide and a viewport width of 360 give a scale of 3.0.
        double scale = webView.getWidth() / viewportWidth;
        float density = webView.getResources().getDisplayMetrics().density;
        // At density 2.75 the height cap is floor(550) = 550 px and the strip width is ceil(176) =
        // 176 px, and each is kept at least 1.
        int maxHeight = (int) (float) Math.floor(200.0F * density);
        int edgeWidth = (int) (float) Math.ceil(64.0F * density);
        if (maxHeight < 1) maxHeight = 1;
        if (edgeWidth < 1) edgeWidth = 1;
        // Keyed by side, so each side keeps one rect: a later entry replaces an earlier one and
        // insertion order is kept.
        LinkedHashMap rectsBySide = new LinkedHashMap();
        LinkedHashMap fullRectsBySide = new LinkedHashMap();
        JSONArray rects = viewport.optJSONArray("rects");
        if (rects != null) {
            int length = Math.min(2, rects.length());
            for (int i = 0; i < length; i++) {
                JSONObject rect = rects.optJSONObject(i);
                if (rect == null) continue;
                String side = rect.optString("side");
                if (!StringLists.listOf(new String[]{"left", "right"}).contains(side)) continue;
                double x = rect.optDouble("x", Double.NaN);
                double y = rect.optDouble("y", Double.NaN);
                double width = rect.optDouble("width", Double.NaN);
                double height = rect.optDouble("height", Double.NaN);
                Double[] elem = new Double[4];
                elem[0] = x;
                elem[1] = y;
                elem[2] = width;
                elem[3] = height;
                List values = StringLists.listOf(elem);
                finite = true;
                if (!values.isEmpty()) {
                    Iterator iterator = values.iterator();
                    while (iterator.hasNext()) {
                        double aDouble = ((Number) iterator.next()).doubleValue();
                        finite = Math.abs(aDouble) <= Double.MAX_VALUE;
                        if (!finite) {
                            break;
                        }
                    }
                }
                // Entries with a missing or non-finite value, or a non-positive width or height,
                // are skipped.
                if (!finite || width <= 0.0 || height <= 0.0) continue;
                // Example at scale 3 and density 1: y 100 and height 80 give 300..540, a 240 band
                // capped to 200, and the centred top is floor((300+540-200)/2) = 320.
                double scaledTop = MathUtils.clamp(y * scale, 0.0, webView.getHeight());
                double scaledBottom = MathUtils.clamp((y + height) * scale, scaledTop, webView.getHeight());
                int bandHeight = (int) Math.floor(scaledBottom - scaledTop);
                if (bandHeight > maxHeight) bandHeight = maxHeight;
                if (bandHeight <= 0) continue;
                // Centre the capped band vertically inside the reported rect.
                int top = (int) Math.floor((scaledTop + scaledBottom - bandHeight) / 2.0);
                // Example: a right-side rect with x 300 and width 60 at scale 3 spans 900..1080,
                // so a 176 px strip becomes 904..1080.
                int left = (int) Math.floor(x * scale);
                int clampedLeft = MathUtils.clamp(left, 0, webView.getWidth());
                int right = MathUtils.clamp((int) Math.ceil((x + width) * scale), clampedLeft, webView.getWidth());
                // Only a strip of edgeWidth along the requested side is excluded.
                int rectLeft = Intrinsics.areEqual(side, "left") ? clampedLeft : Math.max(clampedLeft, right - edgeWidth);
                int rectRight = Intrinsics.areEqual(side, "right") ? right : Math.min(right, clampedLeft + edgeWidth);
                // Drops empty strips, such as a rect that lies wholly past the view's right edge,
                // where both edges clamp to the view width.
                if (rectRight <= rectLeft) continue;
                rectsBySide.put(side, new Rect(rectLeft, top, rectRight, bandHeight + top));
                fullRectsBySide.put(side, new Rect(rectLeft, (int) Math.floor(scaledTop), rectRight, (int) Math.ceil(scaledBottom)));
            }
        }
        this.fullRects = new ArrayList(fullRectsBySide.values());
        List newRects = new ArrayList(rectsBySide.values());
        // Rect compares by coordinates, so an unchanged layout skips the system call, while
        // fullRects has already been updated.
        if (exclusionRects.equals(newRects)) {
            return;
        }
        exclusionRects = newRects;
        if (Build.VERSION.SDK_INT >= 29) {
            ViewCompat.setSystemGestureExclusionRects(webView, newRects);
        }
    }
}
