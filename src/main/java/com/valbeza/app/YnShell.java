/*
 * Connects a web page running in the activity's web view to native Android features. Versioned
 * JSON commands arrive through handleBridgeMessage, which answers each one by request id; native
 * changes go back to the page through sendEvent. The class manages fullscreen and orientation,
 * picture-in-picture, system bar colours, cutout and insets, external and in-app links, and a
 * predictive back gesture drawn from captured page bitmaps. The back gesture runs as a BackPhase
 * state machine: requestBackNavigation and commitBack move it forward, and resetBackGesture
 * returns it to IDLE. The counters gestureId, captureGeneration and viewportGeneration tag delayed
 * tasks and visual-state callbacks, so work started for an older gesture or capture can be
 * recognised and ignored. Most back and event behaviour assumes the page has sent "hello", because
 * that sets bridgeResponder; until then, back uses the web view's own history and events are
 * dropped.
 */
package com.valbeza.app;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.webkit.ServiceWorkerController;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import unnamed.ActivityOptionsApi34;
import unnamed.ActivityOptionsApi36;
import unnamed.BackAnimationUpdateListener;
import unnamed.BackCallbackRegistry;
import androidx.activity.BackEventCompat;
import unnamed.BackRequestTimeout;
import unnamed.BooleanHolder;
import unnamed.BridgeCallback;
import unnamed.CancelHandle;
import unnamed.CaptureTimeout;
import android.graphics.Color;
import unnamed.DisplayCutoutCompat;
import unnamed.ErrorLog;
import unnamed.Failure;
import unnamed.GestureRunnable;
import unnamed.IndexedRunnable;
import unnamed.Intrinsics;
import androidx.core.graphics.Insets;
import unnamed.LazyValue;
import unnamed.LegacyInsetsController;
import unnamed.StringLists;
import unnamed.MathUtils;
import unnamed.ModernInsetsController;
import unnamed.PipParamsApi31;
import unnamed.PixelCopyListener;
import unnamed.ReplyChannel;
import unnamed.ValueHandler;
import unnamed.ServiceWorkerFeature;
import unnamed.ServiceWorkerHolder;

import unnamed.ShadeFadeUpdate;
import unnamed.ShellAction;
import unnamed.ShellRunnable;
import unnamed.StringUtils;
import unnamed.SystemBarsController;
import unnamed.TextCharsets;
import unnamed.Thunk;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import unnamed.WebFeatureFlags;
import unnamed.WebViewCompatHelper;
import androidx.core.view.SoftwareKeyboardControllerCompat;

public final class YnShell {
    public static final Set allowedOrigins = StringLists.setOf(new String[]{"https://app-host.example", "https://app-mirror.example"});
    public int backDepth;
    /**
     * Null until a "hello" payload carries a systemUi object. Once set, it takes precedence over
     * the fullscreen and navigationInsets rules in applySystemBars, applySystemUiPolicy and
     * applyWindowInsets, and the "system_ui" command is refused while it is null.
     */
    public SystemUiPolicy systemUiPolicy;
    /**
     * Set by "hello". Without a policy, applyWindowInsets leaves the bottom edge unpadded for the
     * page to handle, unless opaqueNavigationBar is also set.
     */
    public boolean navigationInsets;
    public boolean opaqueNavigationBar;
    /**
     * When set and no policy exists, fullscreen drops all padding and asks for a cutout mode that
     * lets content reach the cutout.
     */
    public boolean fullscreenInsets;
    public boolean appUpdatesEnabled;
    /**
     * Supplied from outside this class and may be null; every use here checks for null before
     * touching it.
     */
    public BackContentLayout backContentLayout;
    /**
     * The preview currently shown by the back gesture. recyclePreview will not recycle a bitmap
     * while this field, pendingPreview or the previews map still refers to it.
     */
    public Preview currentPreview;
    public Bitmap backBitmap;
    /**
     * A preview kept on screen after its gesture ended, until the page reports it released or the
     * 750 ms fallback posted by resetBackGesture runs.
     */
    public Preview pendingPreview;
    /**
     * At most one back animation runs at a time; animateBack cancels the previous animator before
     * starting a new one.
     */
    public ValueAnimator backAnimator;
    /**
     * Set when commitBack arrives while another back is still in progress; resetBackGesture clears
     * it.
     */
    public boolean deferredBackCommit;
    /**
     * Vertical touch position used as the origin for the vertical drift in applyBackProgress.
     */
    public float dragStartY;
    public BackEventCompat backProgress;
    /**
     * From "hello". When false, navigation_state finishes the back preview itself instead of
     * waiting for a "navigation_ready" command.
     */
    public boolean navigationReady;
    public boolean predictiveBackLive;
    /**
     * Only true when predictiveBackLive is also true, because "hello" combines the two.
     */
    public boolean predictiveBackWeb;
    /**
     * Set once by onDestroy. It stops copyPixels and keeps resetBackGesture from holding a preview
     * on screen.
     */
    public boolean destroyed;
    public RustWebView webView;
    /**
     * While true, the back callback stays enabled. It is cleared when entering fullscreen and by
     * releasePlayer.
     */
    public boolean pendingOrientationReset;
    /**
     * Generation of the back gesture. Each resetBackGesture increments it, and delayed tasks,
     * animators and visual-state callbacks are given the value current when they were created.
     */
    public long gestureId;
    /**
     * Reply channel captured from "hello". It is cleared by loadOfflinePage, onDestroy and a
     * failed sendEvent. While it is null, events are dropped and back navigation uses the web
     * view's own history.
     */
    public ReplyChannel bridgeResponder;
    /**
     * Incremented by onDestroy. A pending capture compares it in isCaptureCurrent and is discarded
     * once it changes.
     */
    public long captureGeneration;
    public boolean fullscreen;
    /**
     * Incremented by each capture, by "clear_previews" and by onDestroy, so an older in-flight
     * capture stops matching in isCaptureCurrent.
     */
    public long viewportGeneration;
    public boolean playing;
    public boolean miniPlayer;
    public boolean hasVideo;
    /**
     * True from a picture-in-picture request until it is known to have failed. Any failing bridge
     * command also clears it.
     */
    public boolean pipRequested;
    /**
     * Incremented by each requestBackNavigation. The "back_result" and "navigation_ready" commands
     * must echo it to be accepted.
     */
    public int requestId;
    public boolean backRequestPending;
    public boolean receiverRegistered;
    /**
     * Page-reported state. Either overlay or localBack blocks the back preview and keeps the back
     * callback enabled.
     */
    public boolean overlay;
    public boolean localBack;
    /**
     * Set when a back swipe starts on the mini player; that swipe only restores the mini player.
     */
    public boolean miniPlayerBack;
    public ShellBackCallback backCallback;
    /**
     * History state reported by the page. When a bridge exists, it is used instead of the web
     * view's canGoBack.
     */
    public boolean canGoBack;
    public final MainActivity activity;
    public final Handler handler;
    public final NativeHaptics haptics;
    /**
     * In fullscreen without a policy, decides whether the status bar stays visible. Entering
     * fullscreen resets it to true.
     */
    public boolean fullscreenControlsVisible;
    /**
     * The video aspect ratio used for picture-in-picture. It defaults to 16:9, and "playback"
     * clamps each side to 1..16384.
     */
    public int videoWidthRatio;
    public int videoHeightRatio;
    /**
     * The orientation requested before entering fullscreen, restored when fullscreen ends.
     */
    public int savedOrientation;
    /**
     * Used by loadOfflinePage as the retry target.
     */
    public String currentUrl;
    /**
     * The page's history index as reported by "navigation_state"; -1 means not yet known.
     */
    public int backIndex;
    public int fullscreenOrientation;
    /**
     * Bar colours are kept opaque; every writer either ORs in a full alpha byte or takes the value
     * from a policy.
     */
    public int systemBarBackground;
    public int statusBarColor;
    public int navigationBarColor;
    /**
     * The window's own cutout mode, read once at construction. applySystemUiPolicy falls back to
     * it when no rule overrides. Below API 28 it is 0, because the attribute does not exist there.
     */
    public final int cutoutMode;
    /**
     * The padding last applied by applyWindowInsets. It is compared on each inset pass to detect
     * changes.
     */
    public Insets lastInsets;
    /**
     * The web view size last reported to the page; -1 forces the first inset pass to notify the
     * page.
     */
    public int lastLayoutWidth;
    public int lastLayoutHeight;
    public final BarBackgroundDrawable barBackground;
    /**
     * The page's content area in view pixels, computed by updateViewport from page coordinates.
     */
    public Rect viewportRect;
    /**
     * Captured page bitmaps keyed by history index. capturePage removes entries above the current
     * index when asked to truncate forward history.
     */
    public final LinkedHashMap<Integer, Preview> previews;
    public BackPhase backPhase;
    /**
     * The gesture whose preview is being held as pendingPreview; -1 when none is held.
     */
    public long backPreviewGestureId;
    public final LazyValue backGestureHolder;
    public final LazyValue miniPlayerHolder;
    /**
     * The id of the page's current history entry. An empty id passed to isCaptureCurrent matches
     * any entry.
     */
    public String currentEntryId;
    /**
     * A snapshot taken by requestBackNavigation. "back_preview_ready" must match it, together with
     * gestureId, to prepare a frame.
     */
    public int backStartIndex;
    public String backStartEntryId;
    /**
     * The index the page should land on after going back, which is one less than the starting
     * index.
     */
    public int expectedIndex;
    /**
     * When non-empty, the destination entry must have exactly this id; resetBackGesture clears it
     * to "".
     */
    public String pendingEntryId;
    /**
     * Page state cleared when a page starts loading; nothing else reads it.
     */
    public boolean firstPaint;
    public boolean hasMediaSession;
    public boolean hasOrientationLock;
    public List mediaQueue;
    public int queueIndex;
    public boolean pageInteracted;
    /**
     * Unregistered by onDestroy only when receiverRegistered says it was registered.
     */
    public final MediaActionReceiver mediaReceiver;

    /**
     * Sets the defaults: 16:9 video, unspecified orientations, opaque black bars, and -1 or "" for
     * every index and entry id, meaning unknown. The handler is bound to the main looper, so
     * everything posted here runs on the UI thread.
     */
    public YnShell(MainActivity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
        haptics = new NativeHaptics(activity);
        fullscreenControlsVisible = true;
        videoWidthRatio = 16;
        videoHeightRatio = 9;
        savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        currentUrl = "https://app-host.example/";
        backIndex = -1;
        fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        systemBarBackground = 0xFF000000;
        statusBarColor = 0xFF000000;
        navigationBarColor = 0xFF000000;
        // Reading layoutInDisplayCutoutMode needs API 28; older devices keep mode 0.
        cutoutMode = Build.VERSION.SDK_INT >= 28 ? activity.getWindow().getAttributes().layoutInDisplayCutoutMode : 0;
        lastInsets = Insets.NONE;
        lastLayoutWidth = -1;
        lastLayoutHeight = -1;
        barBackground = new BarBackgroundDrawable(this);
        viewportRect = new Rect();
        previews = new LinkedHashMap<>();
        backPhase = BackPhase.IDLE;
        backPreviewGestureId = -1L;
        backGestureHolder = new LazyValue(new ShellAction(this, 2));
        miniPlayerHolder = new LazyValue(new ShellAction(this, 3));
        currentEntryId = "";
        backStartIndex = -1;
        backStartEntryId = "";
        expectedIndex = -1;
        pendingEntryId = "";
        mediaReceiver = new MediaActionReceiver(this);
    }

    /**
     * Decides whether a capture started earlier still describes what is on screen. No generation
     * may have changed; the page must still be on the same index, and on the same entry unless
     * entryId is empty; bounds and view size must be unchanged; and the view must not be
     * fullscreen, under an overlay or in picture-in-picture. It is static and takes the shell
     * explicitly so that callback objects can call it.
     */
    public static final boolean isCaptureCurrent(long expectedCaptureGeneration, YnShell shell, long expectedViewportGeneration,
            int index, String entryId, Rect bounds, int width, int height) {
        return expectedCaptureGeneration == shell.captureGeneration
                && expectedViewportGeneration == shell.viewportGeneration
                && index == shell.backIndex
                && (entryId.length() == 0 || entryId.equals(shell.currentEntryId))
                && bounds.equals(shell.viewportRect)
                && width == shell.webView.getWidth()
                && height == shell.webView.getHeight()
                && !shell.fullscreen
                && !shell.overlay
                && !shell.activity.isInPictureInPictureMode();
    }

    /**
     * Answers a capture_page request at most once. The BooleanHolder is shared between the timeout
     * task and the visual-state callback, so whichever finishes first replies and the other does
     * nothing. Only the status "captured" reports captured true; "ineligible" and any other status
     * report false.
     */
    public static final void resolveCapture(BooleanHolder resolved, YnShell shell, ReplyChannel responder, int requestId,
            String status) {
        try {
            if (!resolved.value) {
                resolved.value = true;
                try {
                    responder.postMessage(new JSONObject().put("v", 1).put("id", requestId).put("ok", true)
                            .put("result", new JSONObject().put("captured", status.equals("captured"))).toString());
                } catch (IllegalStateException ignored) {
                    // The reply channel is no longer usable.
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends one frame of the native back animation to a page that draws its own preview.
     * Transforms are converted from view pixels to page units by dividing by view width over page
     * viewport width. For example, a 1080 px view and a 360-unit viewport give scale 3, so a 30 px
     * translation is sent as x = 10.
     */
    public final void sendBackPreviewFrame() {
        try {
            if (predictiveBackWeb) {
                BackContentLayout layout = backContentLayout;
                if (layout != null) {
                    BackContentLayout.Preview preview = layout.getPreview();
                    if (preview != null) {
                        Rect bounds = preview.bounds;
                        // A viewport width of zero or less means updateViewport never accepted
                        // one; dividing by it is skipped.
                        if (getWebBackGesture().viewportWidth > 0.0) {
                            double scale = webView.getWidth() / getWebBackGesture().viewportWidth;
                            // The scale can still be 0 while the web view has no width, which
                            // would turn the divisions into infinities.
                            if (!(scale <= 0.0)) {
                                JSONObject frame = new JSONObject().put("phase", "frame").put("gestureId", gestureId)
                                        .put("scale", Float.valueOf(layout.getContentScale()))
                                        .put("x", layout.getContentTranslationX() / scale)
                                        .put("y", layout.getContentTranslationY() / scale)
                                        .put("originX", bounds.exactCenterX() / scale)
                                        .put("originY", bounds.exactCenterY() / scale)
                                        .put("opacity", Float.valueOf(layout.getForegroundAlpha()));
                                sendEvent("back_preview", frame);
                            }
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reports fullscreen and picture-in-picture state to the page as a "presentation" event.
     */
    public final void sendPresentation() {
        try {
            JSONObject presentation = new JSONObject().put("fullscreen", fullscreen)
                    .put("pip", activity.isInPictureInPictureMode());
            sendEvent("presentation", presentation);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Handles a versioned command from the web bridge and replies with its result or error.
    public final void handleBridgeMessage(String value, ReplyChannel replyChannel) {
        try {
            // Stays null until the id has been parsed, so a message that fails before that point
            // gets no reply at all.
            Integer requestNumber = null;
            try {
                JSONObject request = new JSONObject(value);
                if (request.getInt("v") != 1) {
                    throw new IllegalArgumentException("Unsupported bridge version");
                }
                int id = request.getInt("id");
                requestNumber = id;
                // payload is optional; commands that read nothing from it still get an empty
                // object.
                JSONObject payload = request.optJSONObject("payload");
                if (payload == null) {
                    payload = new JSONObject();
                }
                String command = request.getString("command");
                if (command == null) {
                    throw new IllegalStateException("Unsupported native command");
                }
                JSONObject result;
                switch (command) {
                    case "fullscreen_controls": {
                        // Only redraws bars when already fullscreen; otherwise the flag waits for
                        // the next setFullscreen.
                        fullscreenControlsVisible = payload.getBoolean("visible");
                        if (fullscreen) {
                            applySystemUiPolicy();
                        }
                        result = new JSONObject();
                        break;
                    }
                    case "permissions_review": {
                        activity.markPermissionsReviewed(payload.optBoolean("request"));
                        result = new JSONObject();
                        break;
                    }
                    case "update_action": {
                        if (!appUpdatesEnabled) {
                            throw new IllegalArgumentException("Update prompts are unavailable");
                        }
                        // Commands are refused unless "hello" enabled app updates.
                        AppUpdateChecker checker = (AppUpdateChecker) activity.updateCheckerLazy.getValue();
                        String action = payload.getString("action");
                        checker.handleUpdateAction(payload.getInt("versionCode"), action);
                        result = new JSONObject();
                        break;
                    }
                    case "mini_player_gesture_exclusion": {
                        // Exclusion areas only make sense in the windowed page. In fullscreen or
                        // picture-in-picture they are cleared, and the back callback is
                        // re-evaluated either way because exclusions keep it enabled.
                        if (!activity.isInPictureInPictureMode() && !fullscreen) {
                            getMiniPlayerGestureExclusion().updateFromViewport(payload);
                        } else {
                            getMiniPlayerGestureExclusion().clearExclusions();
                        }
                        updateBackCallbackEnabled();
                        result = new JSONObject();
                        break;
                    }
                    case "share_text": {
                        String text = payload.getString("text");
                        // Rejects blank text and text longer than 65536 characters before opening
                        // the system share chooser.
                        if (StringUtils.isBlank(text) || text.length() > 65536) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                        activity.startActivity(Intent.createChooser(intent, null));
                        result = new JSONObject();
                        break;
                    }
                    case "back_preview_ready": {
                        if (!predictiveBackLive) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // Ignores readiness from a stale gesture: the gesture id, starting index
                        // and entry id must all match what requestBackNavigation recorded.
                        if (payload.optLong("gestureId", -1L) == gestureId
                                && payload.optInt("index", -1) == backStartIndex
                                && Intrinsics.areEqual(payload.optString("entryId"), backStartEntryId)) {
                            prepareBackFrame(gestureId);
                        }
                        result = new JSONObject();
                        break;
                    }
                    case "permissions_get": {
                        result = activity.buildPermissionState();
                        break;
                    }
                    case "share_get": {
                        NativeShareReceiver receiver = activity.getShareReceiver();
                        result = receiver.getShare(payload.getString("id"));
                        break;
                    }
                    case "system_bars": {
                        // "background" falls back to "top". ORing in 0xff000000 forces full
                        // opacity, so a page colour of 0x123456 is stored as 0xFF123456.
                        systemBarBackground = payload.optInt("background", payload.getInt("top")) | 0xff000000;
                        statusBarColor = payload.getInt("top") | 0xff000000;
                        navigationBarColor = payload.getInt("bottom") | 0xff000000;
                        applySystemBars();
                        result = new JSONObject();
                        break;
                    }
                    case "file_save_begin":
                    case "image_save_begin":
                    case "image_save_chunk":
                    case "image_save_cancel":
                    case "image_save_finish": {
                        NativeImageSaver saver = activity.imageSaver;
                        // These commands answer asynchronously through the BridgeCallback, so the
                        // case returns before the shared success reply below.
                        saver.handleCommand(request.getString("command"), payload,
                                new BridgeCallback(this, replyChannel, requestNumber, 1));
                        return;
                    }
                    case "haptic": {
                        JSONObject target = new JSONObject();
                        result = target.put("feedback", haptics.playEffect(payload.getString("effect")));
                        break;
                    }
                    case "back_result": {
                        // Only the answer to the current back request counts, and only while
                        // waiting for a destination. "handled" means the page dealt with back
                        // itself; otherwise, if the request is still pending, native back handling
                        // runs.
                        if (payload.optInt("requestId") == requestId && backPhase == BackPhase.AWAITING_DESTINATION) {
                            if (payload.optBoolean("handled")) {
                                resetBackGesture();
                            } else if (backRequestPending) {
                                backRequestPending = false;
                                handleBackPressed();
                            }
                        }
                        result = new JSONObject();
                        break;
                    }
                    case "enter_pip": {
                        // Refuses if the platform or user disallows picture-in-picture or there is
                        // no video. The back gesture is reset first, and a false result from the
                        // system becomes an error reply; the catch below then clears pipRequested.
                        if (!isPipAvailable()) {
                            throw new IllegalArgumentException("Picture-in-picture is unavailable or disabled");
                        }
                        if (!hasVideo) {
                            throw new IllegalArgumentException("No video is available");
                        }
                        resetBackGesture();
                        pipRequested = true;
                        if (!activity.enterPictureInPictureMode(buildPipParams())) {
                            throw new IllegalArgumentException("Cannot enter picture-in-picture");
                        }
                        result = new JSONObject();
                        break;
                    }
                    case "diagnostics": {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    case "share_complete": {
                        NativeShareReceiver receiver = activity.getShareReceiver();
                        receiver.removeShare(payload.getString("id"));
                        result = new JSONObject();
                        break;
                    }
                    case "clear_previews": {
                        // Bumping the generation invalidates any capture in flight before the
                        // stored bitmaps are dropped.
                        viewportGeneration += 1L;
                        resetBackGesture();
                        for (Preview preview : previews.values()) {
                            // A preview kept on screen as pending is recycled when it is released.
                            if (preview != pendingPreview) {
                                preview.getBitmap().recycle();
                            }
                        }
                        previews.clear();
                        result = new JSONObject();
                        break;
                    }
                    case "cast_state": {
                        result = activity.getCast().buildState();
                        break;
                    }
                    case "hello": {
                        JSONObject systemUiObject = payload.optJSONObject("systemUi");
                        // Negotiates features. The page's flags are stored, its reply channel
                        // becomes bridgeResponder, and the optional systemUi policy is applied at
                        // once. The reply lists the native capabilities; picture-in-picture,
                        // casting, mini-player exclusion (API 29+) and dynamic colours (API 31+)
                        // depend on the device.
                        SystemUiPolicy policy = systemUiObject != null ? SystemUiPolicy.Companion.parse(systemUiObject) : null;
                        navigationReady = payload.optBoolean("navigationReady");
                        predictiveBackLive = payload.optBoolean("predictiveBackLive");
                        boolean webRendered = predictiveBackLive && payload.optBoolean("predictiveBackWeb");
                        predictiveBackWeb = webRendered;
                        BackContentLayout layout = backContentLayout;
                        if (layout != null) {
                            layout.setWebRendered(webRendered);
                        }
                        // The web view is transparent when the page renders the preview itself,
                        // and uses the bar background colour otherwise.
                        webView.setBackgroundColor(predictiveBackWeb ? 0 : systemBarBackground);
                        getWebBackGesture().progressEnabled = payload.optBoolean("predictiveBackProgress");
                        navigationInsets = payload.optBoolean("navigationInsets");
                        opaqueNavigationBar = payload.optBoolean("opaqueNavigationBar");
                        fullscreenInsets = payload.optBoolean("fullscreenInsets");
                        appUpdatesEnabled = payload.optBoolean("appUpdates");
                        // From here on, events go to this channel and back navigation trusts the
                        // page-reported canGoBack.
                        bridgeResponder = replyChannel;
                        if (policy != null) {
                            systemUiPolicy = policy;
                            systemBarBackground = policy.background;
                            statusBarColor = policy.statusBar.color;
                            navigationBarColor = policy.navigationBar.color;
                            applySystemUiPolicy();
                        }
                        handler.post(new ShellRunnable(this, 1));
                        JSONObject target = new JSONObject()
                                .put("protocol", 1)
                                .put("fullscreen", true)
                                .put("fullscreenControls", true)
                                .put("pip", isPipAvailable())
                                .put("chromecast", activity.getCast().castContext != null)
                                .put("externalBrowser", true);
                        int sdk = Build.VERSION.SDK_INT;
                        result = target.put("miniPlayerGestureExclusion", sdk >= 29)
                                .put("predictiveBack", true)
                                .put("predictiveBackReady", true)
                                .put("predictiveBackLive", true)
                                .put("predictiveBackWeb", true)
                                .put("predictiveBackProgress", true)
                                .put("localBack", true)
                                .put("navigationInsets", true)
                                .put("opaqueNavigationBar", true)
                                .put("fullscreenInsets", true)
                                .put("systemBars", true)
                                .put("systemUi", true)
                                .put("appUpdates", true)
                                .put("buildInfo", true)
                                .put("builtAt", "2026-10-30T16:54:35.126665706Z")
                                .put("haptics", true)
                                .put("hapticEffects", true)
                                .put("saveImage", true)
                                .put("saveFile", true)
                                .put("shareImage", true)
                                .put("shareText", true)
                                .put("shareTarget", true)
                                .put("permissions", true)
                                .put("transferNotifications", true)
                                .put("materialYou", sdk >= 31)
                                .put("materialColors", SystemPaletteKt.buildPalette(activity));
                        break;
                    }
                    case "transfer_notification": {
                        ((TransferNotifications) activity.auxLazy.getValue()).onTransferUpdate(payload);
                        result = new JSONObject();
                        break;
                    }
                    case "cast_control": {
                        activity.getCast().control(payload);
                        result = new JSONObject();
                        break;
                    }
                    case "open_external": {
                        Uri url = Uri.parse(payload.getString("url"));
                        // Links that isAppLink accepts are refused here, so they stay inside the
                        // app. Opening failures show a toast and are rethrown, so the page also
                        // gets an error reply.
                        if (Companion.isAppLink(url)) {
                            throw new IllegalArgumentException("Example links belong in the app.");
                        }
                        try {
                            openExternal(url);
                        } catch (Exception e) {
                            Toast.makeText(activity, "No app can open this link.", Toast.LENGTH_SHORT).show();
                            throw e;
                        }
                        result = new JSONObject();
                        break;
                    }
                    case "capture_page": {
                        // capture_page replies asynchronously through resolveCapture, so it skips
                        // the shared reply.
                        capturePage(request.getInt("id"), payload, replyChannel);
                        return;
                    }
                    case "release_player": {
                        // Releasing the player also leaves fullscreen and restores the saved
                        // orientation.
                        releasePlayer();
                        setFullscreen("unspecified", false);
                        result = new JSONObject();
                        break;
                    }
                    case "cast_load": {
                        activity.getCast().load(payload);
                        result = new JSONObject();
                        break;
                    }
                    case "cast_show": {
                        activity.getCast().requestCast(payload);
                        result = new JSONObject();
                        break;
                    }
                    case "system_ui": {
                        // A policy can only be replaced after "hello" negotiated one; the new
                        // policy also overwrites the three stored bar colours.
                        if (systemUiPolicy == null) {
                            throw new IllegalArgumentException("Negotiate systemUi in hello first");
                        }
                        SystemUiPolicy policy = SystemUiPolicy.Companion.parse(payload);
                        systemUiPolicy = policy;
                        systemBarBackground = policy.background;
                        statusBarColor = policy.statusBar.color;
                        navigationBarColor = policy.navigationBar.color;
                        applySystemUiPolicy();
                        result = new JSONObject().put("applied", true);
                        break;
                    }
                    case "back_preview_released": {
                        if (!predictiveBackWeb) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        long releasedGestureId = payload.optLong("gestureId", -1L);
                        // Only the gesture whose preview is being held may release it. The release
                        // waits for a web view visual-state callback, which fires once the page's
                        // current content can be drawn.
                        if (releasedGestureId == backPreviewGestureId) {
                            webView.postVisualStateCallback(releasedGestureId, new PreviewReleaseVisualStateCallback(this));
                        }
                        result = new JSONObject();
                        break;
                    }
                    case "set_fullscreen": {
                        boolean enabled = payload.getBoolean("enabled");
                        String orientation = payload.optString("orientation", "unspecified");
                        setFullscreen(orientation, enabled);
                        result = new JSONObject();
                        break;
                    }
                    case "navigation_ready": {
                        boolean accepted;
                        // Without live predictive back, the request id is not checked;
                        // finishBackPreview decides whether the destination is accepted, and the
                        // reply reports that.
                        if (!predictiveBackLive || payload.optInt("requestId", -1) == requestId) {
                            int index = payload.optInt("index", -1);
                            String entryId = payload.optString("entryId");
                            accepted = finishBackPreview(index, entryId);
                        } else {
                            accepted = false;
                        }
                        result = new JSONObject().put("accepted", accepted);
                        break;
                    }
                    case "navigation_state": {
                        boolean opaque = payload.optBoolean("opaqueNavigationBar");
                        // Without a policy, a change of opaqueNavigationBar changes the bottom
                        // padding, so insets are requested again.
                        if (systemUiPolicy == null && opaqueNavigationBar != opaque) {
                            opaqueNavigationBar = opaque;
                            ViewCompat.requestApplyInsets(webView);
                        }
                        WebBackGesture webBackGesture = getWebBackGesture();
                        // The target is cut to 128 characters. If it differs from the previous
                        // target, an unfinished web gesture is cancelled and marked finished, so
                        // it cannot act on the new target.
                        String target = StringUtils.take(128, payload.optString("backGestureTarget"));
                        if (!webBackGesture.target.equals(target)) {
                            WebBackGesture.Gesture active = webBackGesture.gesture;
                            if (active != null) {
                                if (!active.finished) {
                                    webBackGesture.emitGestureEvent("cancel", active);
                                }
                                active.finished = true;
                            }
                        }
                        webBackGesture.target = target;
                        overlay = payload.optBoolean("overlay");
                        localBack = payload.optBoolean("localBack");
                        canGoBack = payload.optBoolean("canGoBack");
                        int index = payload.optInt("index", -1);
                        String entryId = payload.optString("entryId");
                        // True when either the history index or the entry id differs from the last
                        // state.
                        boolean entryChanged = !(index == backIndex && Intrinsics.areEqual(entryId, currentEntryId));
                        backIndex = index;
                        currentEntryId = entryId;
                        // A copy of the old rectangle, because updateViewport replaces
                        // viewportRect and the two must be compared.
                        Rect previousRect = new Rect(viewportRect);
                        updateViewport(payload);
                        BackPhase phase = backPhase;
                        // During a tracked, cancelling or committing gesture, any change of entry,
                        // viewport, overlay or localBack makes the preview wrong, so the gesture
                        // is reset. A gesture that was already committing has a follow-up posted
                        // to run after the reset.
                        if (phase == BackPhase.TRACKING || phase == BackPhase.CANCELLING || phase == BackPhase.COMMITTING) {
                            if (entryChanged || !Intrinsics.areEqual(previousRect, viewportRect) || overlay || localBack) {
                                boolean committing = backPhase == BackPhase.COMMITTING;
                                resetBackGesture();
                                if (committing) {
                                    handler.post(new ShellRunnable(this, 2));
                                }
                            }
                        } else if (phase == BackPhase.AWAITING_DESTINATION && entryChanged) {
                            if (index != expectedIndex) {
                                resetBackGesture();
                            } else if (pendingEntryId.length() > 0 && !Intrinsics.areEqual(entryId, pendingEntryId)) {
                                resetBackGesture();
                            } else {
                                BackContentLayout layout = backContentLayout;
                                BackContentLayout.Preview preview = layout != null ? layout.getPreview() : null;
                                if (!navigationReady || (!predictiveBackLive && preview == null)) {
                                    finishBackPreview(index, entryId);
                                }
                            }
                        }
                        updateBackCallbackEnabled();
                        result = new JSONObject();
                        break;
                    }
                    case "haptic_tick": {
                        result = new JSONObject().put("feedback", haptics.playEffect("tick"));
                        break;
                    }
                    case "playback": {
                        // A video exists only when both reported sides are positive. playing and
                        // miniPlayer are forced false without one. A missing width falls back to
                        // 16, but a reported 0 is clamped up to 1.
                        hasVideo = payload.optInt("width", 0) > 0 && payload.optInt("height", 0) > 0;
                        playing = hasVideo && payload.getBoolean("playing");
                        miniPlayer = hasVideo && payload.optBoolean("miniPlayer", false);
                        videoWidthRatio = MathUtils.clamp(payload.optInt("width", 16), 1, 16384);
                        videoHeightRatio = MathUtils.clamp(payload.optInt("height", 9), 1, 16384);
                        updatePlaybackState();
                        result = new JSONObject();
                        break;
                    }
                    default:
                        throw new IllegalStateException("Unsupported native command");
                }
                // Every synchronous command replies with the same envelope: v, the request id, ok
                // and result.
                replyChannel.postMessage(new JSONObject().put("v", 1).put("id", id).put("ok", true).put("result", result)
                        .toString());
            } catch (Exception e) {
                // Any failure cancels a picture-in-picture request that may have been started by
                // this command.
                pipRequested = false;
                if (requestNumber != null) {
                    String message = e.getMessage();
                    // A missing exception message is replaced by a generic error text.
                    replyChannel.postMessage(new JSONObject().put("v", 1).put("id", requestNumber.intValue()).put("ok", false)
                            .put("error", message == null ? "Native operation failed" : message).toString());
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked JSON exceptions without declaring them; exceptions caught above
            // never reach this point.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Releases a preview held after its gesture ended. pendingPreview is cleared before
     * recyclePreview, so the bitmap is recycled unless it is still currentPreview or stored in
     * previews.
     */
    public final void clearPreview() {
        Preview preview = pendingPreview;
        if (preview == null) {
            return;
        }
        pendingPreview = null;
        backPreviewGestureId = -1L;
        BackContentLayout layout = backContentLayout;
        if (layout != null) {
            layout.setPreview(null);
            layout.invalidate();
        }
        recyclePreview(preview);
    }

    /**
     * Recycles a preview's bitmap only when nothing else refers to it: not currentPreview, not
     * pendingPreview and not a value in previews. The map check is by identity, so an equal but
     * separate Preview does not block recycling.
     */
    public final void recyclePreview(Preview preview) {
        if (preview != null && preview != currentPreview && preview != pendingPreview) {
            for (Preview stored : previews.values()) {
                if (stored == preview) {
                    return;
                }
            }
            preview.bitmap.recycle();
        }
    }

    /**
     * Changes fullscreen state for an orientation of "landscape", "portrait" or "unspecified".
     * Entering fullscreen clears mini-player exclusions and resets the back gesture before the
     * orientation is checked. An unknown orientation is only reported, leaving the fullscreen
     * state unchanged.
     */
    public final void setFullscreen(String orientation, boolean mode) {
        if (mode) {
            pendingOrientationReset = false;
            getMiniPlayerGestureExclusion().clearExclusions();
            resetBackGesture();
        }
        if (StringLists.setOf(new String[]{"landscape", "portrait", "unspecified"}).contains(orientation)) {
            // The orientation is saved only on the transition into fullscreen, so a repeated enter
            // call does not overwrite it with the fullscreen orientation.
            if (mode && !fullscreen) {
                savedOrientation = activity.getRequestedOrientation();
            }
            if (mode && !fullscreen) {
                fullscreenControlsVisible = true;
            }
            fullscreen = mode;
            updateBackCallbackEnabled();
            if (mode) {
                // Landscape and portrait map to their sensor variants; "unspecified" maps to full
                // sensor, so any rotation is allowed.
                fullscreenOrientation = orientation.equals("landscape")
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : orientation.equals("portrait")
                                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            }
            // Picture-in-picture always gets an unspecified orientation; otherwise the fullscreen
            // or saved orientation is requested.
            activity.setRequestedOrientation(activity.isInPictureInPictureMode()
                    ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : mode ? fullscreenOrientation : savedOrientation);
            applySystemUiPolicy();
            sendPresentation();
            return;
        }
        ErrorLog.report("Invalid orientation");
    }

    /**
     * Replaces the page with a bundled offline page. The bridge is dropped first, so no events
     * reach the offline page. The retry placeholder is filled with the HTML-escaped current URL,
     * so characters such as & and quotes cannot break the markup. Failures to read the asset are
     * rethrown unchecked.
     */
    public final void loadOfflinePage() {
        try {
            bridgeResponder = null;
            releasePlayer();
            InputStream stream = activity.getAssets().open("offline.html");
            String htmlTemplate;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, TextCharsets.DEFAULT), 8192)) {
                htmlTemplate = SystemBarsController.readText(reader);
            }
            String escapedUrl = TextUtils.htmlEncode(currentUrl);
            String html = htmlTemplate.replace("RETRY_URL", escapedUrl);
            webView.loadDataWithBaseURL("https://offline.invalid/", html, "text/html", "UTF-8", null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Keeps the screen on only while playing. Picture-in-picture parameters are refreshed, so the
     * play or pause action and auto-enter match the new state.
     */
    public final void updatePlaybackState() {
        if (playing) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        updateBackCallbackEnabled();
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            activity.setPictureInPictureParams(buildPipParams());
        }
    }

    /**
     * The back callback stays enabled whenever something local must take the back event: a pending
     * orientation reset, mini-player exclusions, a back already in progress, fullscreen, an
     * overlay, a web gesture target with progress enabled, an active web gesture, or localBack.
     * Otherwise it is enabled only if history can go back or picture-in-picture could be entered.
     */
    public final void updateBackCallbackEnabled() {
        BackCallbackRegistry callback = backCallback;
        if (callback != null) {
            boolean enabled;
            if (!pendingOrientationReset && getMiniPlayerGestureExclusion().exclusionRects.isEmpty() && !isBackInProgress()
                    && !fullscreen && !overlay) {
                WebBackGesture webBackGesture = getWebBackGesture();
                if ((!webBackGesture.progressEnabled || webBackGesture.target.length() <= 0)
                        && getWebBackGesture().gesture == null && !localBack) {
                    boolean canGoBackNow;
                    if (bridgeResponder != null) {
                        canGoBackNow = canGoBack;
                    } else {
                        canGoBackNow = webView.canGoBack();
                    }
                    enabled = canGoBackNow || (isPipEligible() && isPipAvailable());
                } else {
                    enabled = true;
                }
            } else {
                enabled = true;
            }
            callback.setEnabled(enabled);
        }
    }

    /**
     * Shrinks and shifts the preview with back progress. For example, progress 0.5 gives scale
     * 0.95. On a 1000 px wide preview at density 2, the margin is 8 and the horizontal shift is
     * 1000 × 0.05 / 2 − 8 = 17 px. The shade alpha becomes 1 − 0.5 × 0.25 = 0.875.
     */
    public final void applyBackProgress(BackEventCompat event) {
        BackContentLayout layout = backContentLayout;
        if (layout != null) {
            BackContentLayout.Preview preview = layout.getPreview();
            if (preview != null) {
                Rect bounds = preview.bounds;
                float progress = MathUtils.clamp(event.getProgress(), 0.0F, 1.0F);
                float scaledProgress = 1.0F - progress * 0.1F;
                // Edge 0 is the left edge in BackEventCompat, so a swipe from the left moves the
                // content right and a swipe from the right moves it left.
                float direction = event.getSwipeEdge() == 0 ? 1.0F : -1.0F;
                float margin = 8.0F * webView.getResources().getDisplayMetrics().density * progress;
                float shrink = 1.0F - scaledProgress;
                float horizontalLimit = bounds.width() * shrink / 2.0F - margin;
                if (horizontalLimit < 0.0F) {
                    horizontalLimit = 0.0F;
                }
                // The vertical drift is bounded by the room the shrink leaves above and below,
                // minus the margin, and never goes below 0.
                float verticalLimit = 0.0F;
                float verticalRoom = bounds.height() * shrink / 2.0F - margin;
                if (!(verticalRoom < 0.0F)) {
                    verticalLimit = verticalRoom;
                }
                layout.setContentScale(scaledProgress);
                layout.setContentTranslationX(direction * horizontalLimit);
                // The vertical drift is one tenth of the finger's travel since dragStartY, scaled
                // by progress.
                layout.setContentTranslationY(MathUtils.clamp((event.getTouchY() - dragStartY) * progress * 0.1F, -verticalLimit,
                        verticalLimit));
                layout.setShadeAlpha(1.0F - 0.5F * progress * progress);
                sendBackPreviewFrame();
                layout.invalidate();
            }
        }
    }

    /**
     * Converts the page's "content" rectangle from page units to view pixels. Non-finite and
     * non-positive viewport widths are rejected, because the first test is false for NaN and
     * infinities. For example, a 1080 × 2000 view, viewport 360 and content x 0, y 50, width 360,
     * height 200 give scale 3 and the rect (0, 150, 1080, 750).
     */
    public final void updateViewport(JSONObject metadata) {
        JSONObject content = metadata.optJSONObject("content");
        if (content != null) {
            double contentWidth = content.optDouble("viewportWidth", 0.0);
            if (Math.abs(contentWidth) <= Double.MAX_VALUE && !(contentWidth <= 0.0)) {
                double scale = webView.getWidth() / contentWidth;
                getWebBackGesture().viewportWidth = contentWidth;
                int left = MathUtils.clamp((int) (content.optDouble("x", 0.0) * scale), 0, webView.getWidth());
                int top = MathUtils.clamp((int) (content.optDouble("y", 0.0) * scale), 0, webView.getHeight());
                // Right and bottom are clamped to at least left and top, so the rectangle can be
                // empty but never inverted.
                int right = MathUtils.clamp((int) (content.optDouble("width", 0.0) * scale + left), left, webView.getWidth());
                int bottom = MathUtils.clamp((int) (content.optDouble("height", 0.0) * scale + top), top, webView.getHeight());
                viewportRect = new Rect(left, top, right, bottom);
            }
        }
    }

    /**
     * Runs a 0 to 1 animation for the back gesture. A running one is cancelled first. Both
     * listeners get the gesture id current when the animation starts, and the curve starts quickly
     * and eases into its end.
     */
    public final void animateBack(long duration, ValueHandler onUpdate, Thunk onEnd) {
        long generation = gestureId;
        ValueAnimator previous = backAnimator;
        if (previous != null) {
            previous.cancel();
        }
        ValueAnimator animation = ValueAnimator.ofFloat(0.0F, 1.0F);
        animation.setDuration(duration);
        animation.setInterpolator(new PathInterpolator(0.2F, 0.0F, 0.0F, 1.0F));
        animation.addUpdateListener(new BackAnimationUpdateListener(this, generation, onUpdate));
        animation.addListener(new BackAnimationEndListener(this, generation, onEnd));
        animation.start();
        backAnimator = animation;
    }

    /**
     * Re-derives bar icon appearance. An explicit policy value of "dark" or "light" wins.
     * Otherwise light-bar appearance follows luminance above 0.5, except in fullscreen without a
     * policy, where it is off. For example, a white status bar (luminance 1) outside fullscreen
     * requests light-bar appearance.
     */
    public final void applySystemBars() {
        barBackground.invalidateSelf();
        Window window = activity.getWindow();
        SoftwareKeyboardControllerCompat wrapper = new SoftwareKeyboardControllerCompat(webView);
        SystemBarsController insetsController;
        if (Build.VERSION.SDK_INT >= 30) {
            insetsController = new ModernInsetsController(window, wrapper);
        } else {
            insetsController = new LegacyInsetsController(window, wrapper);
        }
        SystemUiPolicy policy = systemUiPolicy;
        String statusAppearance = policy != null ? policy.statusBar.icons : null;
        insetsController.setLightStatusBars(Intrinsics.areEqual(statusAppearance, "dark")
                || !Intrinsics.areEqual(statusAppearance, "light") && (systemUiPolicy != null || !fullscreen)
                && Color.luminance(statusBarColor) > 0.5);
        SystemUiPolicy policy1 = systemUiPolicy;
        String navigationAppearance = policy1 != null ? policy1.navigationBar.icons : null;
        insetsController.setLightNavigationBars(Intrinsics.areEqual(navigationAppearance, "dark")
                || !Intrinsics.areEqual(navigationAppearance, "light") && (systemUiPolicy != null || !fullscreen)
                && Color.luminance(navigationBarColor) > 0.5);
    }

    /**
     * Applies the cutout mode, bar behaviour and bar visibility. A policy cutout of "always" uses
     * mode 3 on API 30+, where that mode exists, and mode 1 below. "short-edges" uses mode 1, and
     * other values keep the window's original mode. Without a policy, fullscreen with
     * fullscreenInsets takes the same path as "always". Window attributes are rewritten only when
     * the mode differs.
     */
    public final void applySystemUiPolicy() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            SystemUiPolicy policy = systemUiPolicy;
            int mode = cutoutMode;
            if (policy != null) {
                String cutout = policy.cutout;
                if (!Intrinsics.areEqual(cutout, "always")) {
                    if (Intrinsics.areEqual(cutout, "short-edges")) {
                        mode = 1;
                    }
                } else if (sdk < 30) {
                    mode = 1;
                } else {
                    mode = 3;
                }
            } else if (fullscreen && fullscreenInsets) {
                if (sdk < 30) {
                    mode = 1;
                } else {
                    mode = 3;
                }
            }
            if (attributes.layoutInDisplayCutoutMode != mode) {
                DisplayCutoutCompat.setCutoutMode(attributes, mode);
                activity.getWindow().setAttributes(attributes);
            }
        }
        applySystemBars();
        ViewCompat.requestApplyInsets(webView);
        Window window = activity.getWindow();
        SoftwareKeyboardControllerCompat wrapper = new SoftwareKeyboardControllerCompat(webView);
        SystemBarsController insetsController;
        if (Build.VERSION.SDK_INT >= 30) {
            insetsController = new ModernInsetsController(window, wrapper);
        } else {
            insetsController = new LegacyInsetsController(window, wrapper);
        }
        SystemUiPolicy policy = systemUiPolicy;
        // Only the policy behaviour "default" selects 1; no policy, or any other value, selects 2.
        insetsController.setBehavior(Intrinsics.areEqual(policy != null ? policy.behavior : null, "default") ? 1 : 2);
        SystemUiPolicy policy1 = systemUiPolicy;
        // The policy's per-bar visibility applies only outside picture-in-picture.
        if (policy1 != null && !activity.isInPictureInPictureMode()) {
            if (policy1.statusBar.visible) {
                insetsController.show(1);
            } else {
                insetsController.hide(1);
            }
            if (policy1.navigationBar.visible) {
                insetsController.show(2);
                return;
            }
            insetsController.hide(2);
            return;
        }
        // Fullscreen without a policy hides the navigation bar and shows the status bar only while
        // the page wants controls visible.
        if (fullscreen && !activity.isInPictureInPictureMode()) {
            insetsController.hide(2);
            if (fullscreenControlsVisible) {
                insetsController.show(1);
                return;
            }
            insetsController.hide(1);
            return;
        }
        // Outside fullscreen, with no policy or in picture-in-picture, mask 7 is shown; it covers
        // the status (1) and navigation (2) bits used above.
        insetsController.show(7);
    }

    /**
     * Tells the page that its layout changed: called on resume, after a picture-in-picture change
     * and by the window-insets listener. The page gets the presentation event; the view size it
     * was told about is kept for the listener.
     */
    public final void notifyLayout() {
        lastLayoutWidth = webView.getWidth();
        lastLayoutHeight = webView.getHeight();
        sendPresentation();
    }

    /**
     * The window-insets listener (InsetsListener, installed on the layout that holds the web view):
     * pads that layout inside the system bars and cutouts the page does not draw under, which
     * barBackground paints, and tells the page when the padding or the view size changed since it
     * was last told. Nothing is padded in picture-in-picture, nor in fullscreen with
     * fullscreenInsets and no policy. With a policy an "overlay" bar leaves its edges unpadded;
     * without one, navigationInsets leaves the bottom to the page unless opaqueNavigationBar. The
     * insets pass on to the view unconsumed.
     */
    public final WindowInsets applyWindowInsets(View view, WindowInsets windowInsets) {
        Insets bars = WindowInsetsCompat.toWindowInsetsCompat(windowInsets, view)
                .getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        SystemUiPolicy policy = systemUiPolicy;
        Insets applied;
        if (activity.isInPictureInPictureMode() || policy == null && fullscreen && fullscreenInsets) {
            applied = Insets.NONE;
        } else if (policy != null) {
            boolean statusInset = policy.statusBar.layout.equals("inset");
            boolean navigationInset = policy.navigationBar.layout.equals("inset");
            applied = Insets.of(navigationInset ? bars.left : 0, statusInset ? bars.top : 0,
                    navigationInset ? bars.right : 0, navigationInset ? bars.bottom : 0);
        } else {
            // Without a policy, every edge is padded, except that the bottom is left to the page
            // when navigationInsets is on and the bar is not opaque.
            applied = Insets.of(bars.left, bars.top, bars.right, navigationInsets && !opaqueNavigationBar ? 0 : bars.bottom);
        }
        boolean changed = !applied.equals(lastInsets);
        if (changed) {
            lastInsets = applied;
            view.setPadding(applied.left, applied.top, applied.right, applied.bottom);
            barBackground.invalidateSelf();
        }
        // A size change alone also notifies the page, even when the padding did not change.
        if (changed || webView.getWidth() != lastLayoutWidth || webView.getHeight() != lastLayoutHeight) {
            notifyLayout();
        }
        return windowInsets;
    }

    /**
     * Copies the given view-relative rectangle of the web view into a new bitmap. The view must be
     * live, visible, attached and non-empty. The rectangle is shifted by the view's window
     * location, because the window-level copy uses window coordinates. Running out of memory, a
     * refused request and an ineligible view each hand null to the callback here.
     */
    public final void copyPixels(Rect bounds, ValueHandler callback) {
        if (!destroyed && !bounds.isEmpty() && webView.isShown() && webView.getWindowVisibility() == 0
                && webView.isAttachedToWindow() && webView.getWidth() > 0 && webView.getHeight() > 0) {
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                callback.invoke(null);
                return;
            }
            int[] location = new int[2];
            webView.getLocationInWindow(location);
            Rect source = new Rect(bounds);
            source.offset(location[0], location[1]);
            try {
                // The listener gets both the callback and the bitmap, and is called on the
                // main-looper handler.
                PixelCopy.request(activity.getWindow(), source, bitmap, new PixelCopyListener(callback, bitmap), handler);
                return;
            } catch (RuntimeException e) {
                bitmap.recycle();
                callback.invoke(null);
                return;
            }
        }
        callback.invoke(null);
    }

    /**
     * Starts an asynchronous page capture and replies through resolveCapture. Bumping
     * viewportGeneration first makes any older capture in flight fail isCaptureCurrent. The
     * viewport is refreshed only when the payload describes the current entry. A negative index,
     * an empty rectangle or a stale state replies "ineligible" immediately.
     */
    public final void capturePage(int requestId, JSONObject payloadJson, ReplyChannel responder) {
        long currentViewportGeneration = viewportGeneration + 1L;
        viewportGeneration = currentViewportGeneration;
        long currentCaptureGeneration = captureGeneration;
        int index = payloadJson.optInt("index", -1);
        String entryId = payloadJson.optString("entryId");
        if (index == backIndex) {
            if (entryId.length() == 0 || entryId.equals(currentEntryId)) {
                updateViewport(payloadJson);
            }
        }
        Rect bounds = new Rect(viewportRect);
        int width = webView.getWidth();
        int height = webView.getHeight();
        BooleanHolder resolved = new BooleanHolder();
        if (index >= 0 && !bounds.isEmpty() && isCaptureCurrent(currentCaptureGeneration, this, currentViewportGeneration,
                index, entryId, bounds, width, height)) {
            // A capture for a newly reached page may discard previews for all later indices. For
            // example, at index 2, previews stored under 3 and 4 are removed and recycled.
            if (payloadJson.optBoolean("truncateForward")) {
                ArrayList<Integer> forward = new ArrayList<>();
                for (Integer key : previews.keySet()) {
                    if (key.intValue() > index) {
                        forward.add(key);
                    }
                }
                for (Integer key : forward) {
                    recyclePreview(previews.remove(key));
                }
            }
            CaptureTimeout timeoutTask = new CaptureTimeout(resolved, this, responder, requestId);
            // A 150 ms timeout and the visual-state callback race to answer; the shared
            // BooleanHolder makes only the first one reply.
            handler.postDelayed(timeoutTask, 150L);
            webView.postVisualStateCallback(currentViewportGeneration,
                    new CaptureVisualStateCallback(index, width, height, requestId, currentCaptureGeneration,
                            currentViewportGeneration, responder, resolved, timeoutTask, bounds, this, entryId));
            return;
        }
        resolveCapture(resolved, this, responder, requestId, "ineligible");
    }

    /**
     * Returns the back gesture to IDLE and undoes every visual change. It first releases any
     * preview held from an earlier gesture, then increments gestureId, so tasks and listeners tied
     * to the old id can tell they are stale. The old id is kept for the "end" event and the hold
     * timer.
     */
    public final void resetBackGesture() {
        try {
            clearPreview();
            long gesture = gestureId;
            gestureId = gesture + 1L;
            boolean wasActive = backPhase != BackPhase.IDLE;
            ValueAnimator animator = backAnimator;
            if (animator != null) {
                animator.cancel();
            }
            backAnimator = null;
            boolean keepPreview;
            // A web-drawn preview is held after the gesture only if a gesture was active, a
            // preview is on screen, and a live page can report the release; a 750 ms task is
            // posted as a fallback.
            if (wasActive && predictiveBackWeb) {
                BackContentLayout layout = backContentLayout;
                keepPreview = (layout != null ? layout.getPreview() : null) != null && !destroyed && bridgeResponder != null;
            } else {
                keepPreview = false;
            }
            if (keepPreview) {
                // Keep the preview on screen until the page reports it released.
                pendingPreview = currentPreview;
                backPreviewGestureId = gesture;
                handler.postDelayed(new GestureRunnable(0, gesture, this), 750L);
            }
            BackContentLayout layout = backContentLayout;
            if (layout != null) {
                if (!keepPreview) {
                    layout.setPreview(null);
                }
                layout.setContentScale(1.0F);
                layout.setContentTranslationX(0.0F);
                layout.setContentTranslationY(0.0F);
                layout.setForegroundAlpha(1.0F);
                if (!keepPreview) {
                    // When the preview is held, the shade keeps its current alpha so the held
                    // frame looks unchanged.
                    layout.setShadeAlpha(1.0F);
                }
                layout.invalidate();
            }
            Bitmap bitmap = backBitmap;
            if (bitmap != null) {
                bitmap.recycle();
            }
            backBitmap = null;
            Preview preview = currentPreview;
            currentPreview = null;
            recyclePreview(preview);
            backPhase = BackPhase.IDLE;
            deferredBackCommit = false;
            backRequestPending = false;
            backProgress = null;
            pendingEntryId = "";
            // The page is told the gesture ended only if one was active and it runs live
            // predictive back.
            if (wasActive && predictiveBackLive) {
                JSONObject jsonObject = new JSONObject().put("phase", "end").put("gestureId", gesture)
                        .put("requestId", requestId);
                sendEvent("back_preview", jsonObject);
            }
            updateBackCallbackEnabled();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clears all playback state and mini-player exclusions, then refreshes the screen-on flag, the
     * back callback and picture-in-picture parameters.
     */
    public final void releasePlayer() {
        pendingOrientationReset = false;
        getMiniPlayerGestureExclusion().clearExclusions();
        playing = false;
        miniPlayer = false;
        hasVideo = false;
        pipRequested = false;
        updatePlaybackState();
    }

    /**
     * Native back handling in priority order: leave fullscreen, go back in history, try
     * picture-in-picture, and otherwise move the task to the background without finishing the
     * activity.
     */
    public final void handleBackPressed() {
        if (fullscreen) {
            setFullscreen("unspecified", false);
            return;
        }
        boolean canGoBackNow;
        if (bridgeResponder != null) {
            canGoBackNow = canGoBack;
        } else {
            canGoBackNow = webView.canGoBack();
        }
        if (canGoBackNow) {
            webView.goBack();
            return;
        }
        if (!tryEnterPip()) {
            activity.moveTaskToBack(true);
        }
    }

    /**
     * Tears down once; later calls return immediately. The web gesture and the back callbacks are
     * cancelled, the page's message listener is removed, and the generations are bumped so pending
     * captures fail. All bitmaps are recycled, every pending handler task is dropped, and the
     * media receiver and the service worker client are released.
     */
    public final void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        getMiniPlayerGestureExclusion().clearExclusions();
        WebBackGesture webBackGesture = getWebBackGesture();
        WebBackGesture.cancelGesture(webBackGesture);
        if (!webBackGesture.target.equals("")) {
            WebBackGesture.Gesture active = webBackGesture.gesture;
            if (active != null) {
                if (!active.finished) {
                    webBackGesture.emitGestureEvent("cancel", active);
                }
                active.finished = true;
            }
        }
        webBackGesture.target = "";
        webBackGesture.progressEnabled = false;
        BackCallbackRegistry callback = backCallback;
        if (callback != null) {
            for (CancelHandle handle : callback.cancellables) {
                handle.cancel();
            }
        }
        if (WebFeatureFlags.isSupported("WEB_MESSAGE_LISTENER")) {
            // The feature list says the listener API exists, but the web view itself must also
            // support it; otherwise the call is refused with an exception.
            if (!WebFeatureFlags.webMessageListener.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebViewCompatHelper.getProvider(webView).boundaryInterface.removeWebMessageListener("YapNationNative");
        }
        captureGeneration += 1L;
        viewportGeneration += 1L;
        resetBackGesture();
        clearPreview();
        for (Preview preview : previews.values()) {
            preview.bitmap.recycle();
        }
        previews.clear();
        // Removing every callback stops the 750 ms and 7500 ms back timeouts and the capture
        // timeouts from running after destruction.
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) {
            activity.unregisterReceiver(mediaReceiver);
        }
        if (WebFeatureFlags.isSupported("SERVICE_WORKER_BASIC_USAGE")) {
            ServiceWorkerHolder holder = ServiceWorkerFeature.holder;
            ServiceWorkerController controller = (ServiceWorkerController) holder.controller;
            if (controller == null) {
                controller = ServiceWorkerController.getInstance();
                holder.controller = controller;
            }
            controller.setServiceWorkerClient(null);
        }
        bridgeResponder = null;
    }

    /**
     * Asks for a back navigation and waits for the destination. The start index and entry are
     * recorded, the expected destination is one index lower, and a new requestId is issued.
     * Without a bridge, native back runs at once. With one, the page gets a "back" event and a 750
     * ms task is posted for the request. A 7500 ms task tied to the gesture is posted in both
     * cases.
     */
    public final void requestBackNavigation() {
        try {
            int index = backIndex;
            backStartIndex = index;
            backStartEntryId = currentEntryId;
            expectedIndex = index - 1;
            backRequestPending = true;
            backPhase = BackPhase.AWAITING_DESTINATION;
            long gesture = gestureId;
            int request = requestId + 1;
            requestId = request;
            updateBackCallbackEnabled();
            ReplyChannel responder = bridgeResponder;
            if (responder == null) {
                backRequestPending = false;
                handleBackPressed();
            } else {
                BackContentLayout layout = backContentLayout;
                // "predictive" tells the page whether a captured preview is on screen for this
                // back.
                JSONObject event = new JSONObject().put("requestId", request)
                        .put("predictive", (layout != null ? layout.getPreview() : null) != null);
                sendEvent("back", event);
                handler.postDelayed(new BackRequestTimeout(request, gesture, this), 750L);
            }
            handler.postDelayed(new DestinationTimeoutRunnable(this, gesture), 7500L);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Wraps a payload as a versioned event. An IllegalStateException from the channel means the
     * page is gone, so the bridge is dropped and playback state is released.
     */
    public final void sendEvent(String type, JSONObject payload) {
        try {
            try {
                ReplyChannel responder = bridgeResponder;
                if (responder != null) {
                    responder.postMessage(new JSONObject().put("v", 1).put("event", type).put("payload", payload).toString());
                }
            } catch (IllegalStateException e) {
                bridgeResponder = null;
                releasePlayer();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Accepts a destination only while waiting for one and only on the expected index. In live
     * mode, the entry id must also be current and match pendingEntryId when that is set. When
     * accepted, the finish waits for a visual-state callback tied to the current gesture, and true
     * is returned.
     */
    public final boolean finishBackPreview(int index, String entryId) {
        if (backPhase == BackPhase.AWAITING_DESTINATION && index == backIndex && index == expectedIndex
                && (!predictiveBackLive || entryId.equals(currentEntryId)
                && (pendingEntryId.length() <= 0 || entryId.equals(pendingEntryId)))) {
            webView.postVisualStateCallback(gestureId, new DestinationVisualStateCallback(this, index, entryId));
            return true;
        }
        return false;
    }

    /**
     * Picture-in-picture is wanted only with a connected page and a video that is playing or shown
     * in the mini player.
     */
    public final boolean isPipEligible() {
        return bridgeResponder != null && hasVideo && (playing || miniPlayer);
    }

    /**
     * TRACKING is not counted, so a gesture still being dragged does not block a new commit.
     */
    public final boolean isBackInProgress() {
        return backRequestPending || backPhase == BackPhase.COMMITTING || backPhase == BackPhase.AWAITING_DESTINATION;
    }

    public final MiniPlayerGestureExclusion getMiniPlayerGestureExclusion() {
        return (MiniPlayerGestureExclusion) miniPlayerHolder.get();
    }

    public final WebBackGesture getWebBackGesture() {
        return (WebBackGesture) backGestureHolder.get();
    }

    /**
     * Returns true when already in, or already entering, picture-in-picture. Otherwise it tries
     * only if eligible and allowed, telling the page first with "pip_preparing". A thrown error
     * counts as false, and any failure clears pipRequested and re-sends presentation so the page
     * sees picture-in-picture as off.
     */
    public final boolean tryEnterPip() {
        if (!activity.isInPictureInPictureMode() && !pipRequested) {
            if (isPipEligible() && isPipAvailable()) {
                pipRequested = true;
                sendEvent("pip_preparing", new JSONObject());
                Object outcome;
                try {
                    outcome = activity.enterPictureInPictureMode(buildPipParams());
                } catch (Throwable error) {
                    outcome = new Failure(error);
                }
                boolean entered = (Boolean) (outcome instanceof Failure ? Boolean.FALSE : outcome);
                if (!entered) {
                    pipRequested = false;
                    sendPresentation();
                }
                return entered;
            }
            return false;
        }
        return true;
    }

    public final void openAppLink(Uri uri) {
        // Non-app links are ignored; app links are handed to a task posted on the web view.
        if (uri != null && Companion.isAppLink(uri)) {
            View view = webView;
            if (view != null) {
                view.post(new IndexedRunnable(7, this, uri));
            }
        }
    }

    /**
     * Opens a link outside the app. Only https, http, mailto and tel are allowed. Web links need a
     * non-blank host and no user info, and open in a Custom Tab coloured like the app's bars.
     * mailto and tel, and web links that no Custom Tab activity can take, go to a plain browsable
     * VIEW intent. If that also fails, the exception reaches the caller.
     */
    public final void openExternal(Uri uri) {
        if (StringLists.setOf(new String[]{"https", "http", "mailto", "tel"}).contains(uri.getScheme())) {
            boolean isWebLink = StringLists.setOf(new String[]{"https", "http"}).contains(uri.getScheme());
            if (isWebLink) {
                String host = uri.getHost();
                if (host == null || StringUtils.isBlank(host) || uri.getUserInfo() != null) {
                    ErrorLog.report("Invalid web link.");
                    return;
                }
                // Alpha is forced again, so the tab toolbar and navigation bar are opaque.
                int toolbarColor = statusBarColor | 0xff000000;
                int navigationColor = 0xff000000 | navigationBarColor;
                Intent intent = new Intent("android.intent.action.VIEW");
                Bundle colors = new Bundle();
                colors.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);
                colors.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", navigationColor);
                // A dark background (luminance under 0.5) requests scheme 2, otherwise scheme 1.
                intent.putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", Color.luminance(systemBarBackground) < 0.5 ? 2 : 1);
                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
                // An empty session binder is added, so the intent is treated as a Custom Tab even
                // without a connected session.
                if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                    Bundle session = new Bundle();
                    session.putBinder("android.support.customtabs.extra.SESSION", null);
                    intent.putExtras(session);
                }
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                intent.putExtras(new Bundle());
                intent.putExtras(colors);
                intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                // The first preferred locale is sent as an Accept-Language header, unless a header
                // bundle already carries one.
                LocaleList locales = LocaleList.getAdjustedDefault();
                String languageTag;
                if (locales.size() > 0) {
                    languageTag = locales.get(0).toLanguageTag();
                } else {
                    languageTag = null;
                }
                if (!TextUtils.isEmpty(languageTag)) {
                    Bundle headers;
                    if (intent.hasExtra("com.android.browser.headers")) {
                        headers = intent.getBundleExtra("com.android.browser.headers");
                    } else {
                        headers = new Bundle();
                    }
                    if (!headers.containsKey("Accept-Language")) {
                        headers.putString("Accept-Language", languageTag);
                        intent.putExtra("com.android.browser.headers", headers);
                    }
                }
                int sdk = Build.VERSION.SDK_INT;
                ActivityOptions options;
                // API 34 and API 36 each add their own start options; below 34 no options bundle
                // is passed.
                if (sdk >= 34) {
                    options = ActivityOptions.makeBasic();
                    ActivityOptionsApi34.configure(options);
                } else {
                    options = null;
                }
                if (sdk >= 36) {
                    if (options == null) {
                        options = ActivityOptions.makeBasic();
                    }
                    ActivityOptionsApi36.setBackgroundInteraction(options,
                            !intent.getBooleanExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION", false));
                }
                Bundle startOptions = options != null ? options.toBundle() : null;
                // Candidates are the default browser for http links, if one resolves, followed by
                // a fixed fallback package.
                List candidates = StringLists.listOf("com.android.chrome");
                PackageManager packageManager = activity.getPackageManager();
                ResolveInfo defaultBrowser = packageManager.resolveActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("http://")), 0);
                if (defaultBrowser != null) {
                    String packageName = defaultBrowser.activityInfo.packageName;
                    ArrayList withDefault = new ArrayList<>(candidates.size() + 1);
                    withDefault.add(packageName);
                    withDefault.addAll(candidates);
                    candidates = withDefault;
                }
                // Prefer the first candidate that provides a Custom Tabs service.
                Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
                String customTabsPackage = null;
                for (Object candidate : candidates) {
                    String candidatePackage = (String) candidate;
                    serviceIntent.setPackage(candidatePackage);
                    if (packageManager.resolveService(serviceIntent, 0) != null) {
                        customTabsPackage = candidatePackage;
                        break;
                    }
                }
                if (customTabsPackage == null && Build.VERSION.SDK_INT >= 30) {
                    Log.w("CustomTabsClient",
                            "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName.");
                }
                // With no candidate offering the service, the intent is not tied to a package and
                // any matching activity may open it.
                if (customTabsPackage != null) {
                    intent.setPackage(customTabsPackage);
                }
                try {
                    intent.setData(uri);
                    activity.startActivity(intent, startOptions);
                    return;
                } catch (ActivityNotFoundException e) {
                    // Fall back to a plain browsable view intent.
                }
            }
            activity.startActivity(new Intent("android.intent.action.VIEW", uri)
                    .addCategory("android.intent.category.BROWSABLE"));
            return;
        }
        ErrorLog.report("Unsupported link type.");
    }

    /**
     * Requires both the device feature and the user's per-app picture-in-picture permission; a
     * denied app-op makes it unavailable even on capable devices.
     */
    public final boolean isPipAvailable() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                && activity.getSystemService(AppOpsManager.class).checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(), activity.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The aspect ratio is clamped to the bounds in the call and expressed over a denominator of
     * 10000. For example, 16:9 is about 1.7778, so the rational is 17777/10000. The single action
     * shows pause while playing and play otherwise, and broadcasts to this package. Request code 0
     * with update-current reuses one pending intent. On API 31+, auto-enter follows isPipEligible.
     */
    public final PictureInPictureParams buildPipParams() {
        double aspectRatio = MathUtils.clamp((double) videoWidthRatio / videoHeightRatio, 0.41841004184100417, 2.39);
        int iconResource = playing ? R.drawable.pause : R.drawable.play;
        Icon icon = Icon.createWithResource(activity, iconResource);
        boolean isPlaying = playing;
        String label = isPlaying ? "Pause" : "Play";
        String contentDescription = isPlaying ? "Pause video" : "Play video";
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0,
                new Intent("com.valbeza.app.MEDIA_ACTION").setPackage(activity.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteAction action = new RemoteAction(icon, label, contentDescription, pendingIntent);
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational((int) (aspectRatio * 10000.0), 10000)).setActions(StringLists.listOf(action));
        if (Build.VERSION.SDK_INT >= 31) {
            PipParamsApi31.setAutoEnterEnabled(builder, isPipEligible());
            PipParamsApi31.configureSeamlessResize(builder);
        }
        return builder.build();
    }

    /**
     * A frame is prepared only while the same gesture is still being tracked; later gestures or
     * phases ignore the readiness.
     */
    public final void prepareBackFrame(long gesture) {
        if (backPhase == BackPhase.TRACKING && gestureId == gesture) {
            webView.postVisualStateCallback(gesture, new BackFrameVisualStateCallback(this, gesture));
        }
    }

    /**
     * Completes a back gesture. While another back is in progress, the commit is only deferred. A
     * blocked preview is reset. A visible keyboard is dismissed instead of navigating. A tracked
     * gesture with a preview fades its shade for 180 ms before continuing. Every other case resets
     * and then requests navigation.
     */
    public final void commitBack() {
        if (isBackInProgress()) {
            deferredBackCommit = true;
            return;
        }
        if (isBackPreviewBlocked()) {
            resetBackGesture();
        }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView);
        if (insets != null && insets.isVisible(8)) {
            // Dismiss the keyboard instead of navigating back.
            Window window = activity.getWindow();
            SoftwareKeyboardControllerCompat wrapper = new SoftwareKeyboardControllerCompat(webView);
            SystemBarsController insetsController;
            if (Build.VERSION.SDK_INT >= 30) {
                insetsController = new ModernInsetsController(window, wrapper);
            } else {
                insetsController = new LegacyInsetsController(window, wrapper);
            }
            insetsController.hide(8);
            return;
        }
        if (backPhase == BackPhase.CANCELLING) {
            resetBackGesture();
        }
        BackContentLayout layout = backContentLayout;
        if (backPhase == BackPhase.TRACKING && (layout != null ? layout.getPreview() : null) != null) {
            backPhase = BackPhase.COMMITTING;
            float shadeAlpha = layout.getShadeAlpha();
            animateBack(180L, new ShadeFadeUpdate(layout, shadeAlpha), new ShellAction(this, 0));
            return;
        }
        resetBackGesture();
        requestBackNavigation();
    }

    /**
     * Back previews are blocked in fullscreen, under an overlay, with localBack, in
     * picture-in-picture, or while the keyboard is visible.
     */
    public final boolean isBackPreviewBlocked() {
        if (!fullscreen && !overlay && !localBack && !activity.isInPictureInPictureMode()) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView);
            if (insets == null || !insets.isVisible(8)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The unchecked generic cast is erased at runtime, so the original throwable is thrown
     * unchanged without being wrapped or declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Back gesture phases. This class moves to AWAITING_DESTINATION in requestBackNavigation, from
     * TRACKING to COMMITTING in commitBack, and back to IDLE in resetBackGesture.
     */
    public enum BackPhase {
        IDLE,
        TRACKING,
        CANCELLING,
        COMMITTING,
        AWAITING_DESTINATION
    }

    public static final class Companion {
        /**
         * Treats a link as in-app only if it is https, has no user info, has a host in
         * allowedOrigins, and uses the default port (-1) or 443. For example, the same host on
         * port 8443 is not an app link.
         */
        public static boolean isAppLink(Uri link) {
            return link.getUserInfo() == null && Intrinsics.areEqual(link.getScheme(), "https")
                    && YnShell.allowedOrigins.contains("https://" + link.getHost())
                    && StringLists.setOf(new Integer[]{-1, 443}).contains(link.getPort());
        }
    }

    /**
     * A captured page bitmap with its history entry id and size. The bitmap is recycled through
     * recyclePreview, or directly when the previews map is cleared.
     */
    public static final class Preview {
        public final Bitmap bitmap;
        public final String entryId;
        public final int width;
        public final int height;

        public Preview(Bitmap bitmap, String entryId, int width, int height) {
            this.bitmap = bitmap;
            this.entryId = entryId;
            this.width = width;
            this.height = height;
        }

        public final Bitmap getBitmap() {
            return bitmap;
        }
    }
}
