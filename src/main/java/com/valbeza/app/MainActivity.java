/*
 * Hosts the app's web shell inside a Tauri activity and forwards Android lifecycle events to it.
 * attachWebView builds a YnShell around each new web view and destroys any previous one. The
 * lifecycle callbacks then resume or pause that view, push the system palette to the page and set
 * the picture-in-picture orientation. Besides the shell, the activity owns a share receiver, an
 * image saver, and a cast controller and an update checker that are fetched through LazyValue
 * wrappers. The checker's checking flag and delayed bridge callback are set in onResume and
 * cleared in onPause and onDestroy, while permission state lives in the "yn-app" preferences and
 * is reported as JSON.
 */
package com.valbeza.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SystemBarsApi30;
import unnamed.ParcelUtils;
import unnamed.StringLists;
import unnamed.NotificationPermissions;
import unnamed.BinderProxy;
import unnamed.WebMessageListenerAdapter;
import unnamed.Intrinsics;
import unnamed.WebViewCompatHelper;
import unnamed.LazyValue;
import unnamed.NotificationHelper;
import unnamed.DarkModeDetector;
import unnamed.BarStyle;
import unnamed.WebFeatureFlags;
import unnamed.ProviderAdapter;
import unnamed.TaskRunnable;
import unnamed.SessionListenerBinder;
import unnamed.ResultContract;
import androidx.core.content.ContextCompat;
import unnamed.MediaClient;
import unnamed.MediaClientCallback;
import unnamed.SessionListener;
import unnamed.ShellTask;
import unnamed.ShellMessageListener;
import unnamed.SessionManagerInterface;
import unnamed.DefaultScrims;
import unnamed.ImageSaverTask;
import unnamed.SessionTracker;
import unnamed.SystemBars;
import unnamed.ResultLauncher;
import unnamed.CastHub;
import unnamed.SystemBarsApi28;
import unnamed.ActivityLazyFactory;
import unnamed.ErrorLog;
import unnamed.InvocationBridge;
import unnamed.SystemBarsApi29;

public final class MainActivity extends TauriActivity {
    public static final int REQUEST_CODE = 0;

    /**
     * Null until attachWebView runs and again after onDestroy, so every callback checks it before
     * use.
     */
    public YnShell shell;
    public NativeShareReceiver shareReceiver;
    public NativeImageSaver imageSaver;
    /**
     * Each LazyValue uses the same factory type with a different index; getCast reads index 0 as a
     * NativeCast and the lifecycle methods read index 2 as an AppUpdateChecker.
     */
    public final LazyValue castLazy = new LazyValue(new ActivityLazyFactory(this, 0));
    public final LazyValue auxLazy = new LazyValue(new ActivityLazyFactory(this, 1));
    public final LazyValue updateCheckerLazy = new LazyValue(new ActivityLazyFactory(this, 2));
    /**
     * Registered during field initialisation, before onCreate, and used by markPermissionsReviewed
     * to ask for the notification permission.
     */
    public final ResultLauncher permissionLauncher = registerForResult(new ErrorLog(17), new ResultContract(1));

    /**
     * Stores the review flag first, so it is saved even when no request follows. If notifications
     * are wanted but reported off, API 33 and later without the permission get the runtime prompt.
     * Otherwise, for example when the permission is granted but notifications are switched off,
     * the system notification settings page for this package opens.
     */
    public final void markPermissionsReviewed(boolean requestNotifications) throws JSONException {
        getSharedPreferences("yn-app", MODE_PRIVATE).edit().putBoolean("permissions-reviewed-v1", true).apply();
        if (requestNotifications && !buildPermissionState().optBoolean("notifications")) {
            // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the permission is
            // not yet granted.
            if (Build.VERSION.SDK_INT >= 33
                    && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
                permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                return;
            }
            startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // Fails fast with a NullPointerException on a null argument.
        configuration.getClass();
        super.onConfigurationChanged(configuration);
        YnShell shell = this.shell;
        if (shell != null) {
            // The palette is sent only when a shell exists and buildPalette returns a value.
            JSONObject palette = SystemPaletteKt.buildPalette(shell.activity);
            if (palette != null) {
                shell.sendEvent("system_palette", palette);
            }
        }
    }

    /**
     * Sets up the system bars before super.onCreate, so the window changes are in place before the
     * base class runs. A share intent is handled only on a fresh start; when a saved-state bundle
     * exists, the launch intent is not processed again.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        this.shareReceiver = new NativeShareReceiver(this);
        this.imageSaver = new NativeImageSaver(this);
        int scrim = DefaultScrims.lightScrim;
        DarkModeDetector detector = DarkModeDetector.INSTANCE;
        // The status bar gets 0 for both scrims, while the navigation bar gets the default light
        // and dark scrims; both share the same detector.
        BarStyle statusBarStyle = new BarStyle(0, 0, detector);
        int lightScrim = DefaultScrims.lightScrim;
        int darkScrim = DefaultScrims.darkScrim;
        BarStyle navigationBarStyle = new BarStyle(lightScrim, darkScrim, detector);
        View view = this.getWindow().getDecorView();
        view.getClass();
        Resources resources = view.getResources();
        resources.getClass();
        // The detector is applied to the decor view's resources to get each bar's dark flag.
        boolean statusBarDark = ((Boolean) detector.invoke(resources)).booleanValue();
        resources = view.getResources();
        resources.getClass();
        boolean navigationBarDark = ((Boolean) detector.invoke(resources)).booleanValue();
        SystemBars systemBars;
        Window window;
        int sdk = Build.VERSION.SDK_INT;
        // Picks the SystemBars implementation for the running API level: one for 30 and up, one
        // for 29, one for 28, and the base class below 28.
        if (sdk >= 30) {
            systemBars = new SystemBarsApi30();
        } else {
            if (sdk >= 29) {
                systemBars = new SystemBarsApi29();
            } else {
                if (sdk >= 28) {
                    systemBars = new SystemBarsApi28();
                } else {
                    systemBars = new SystemBars();
                }
            }
        }
        window = this.getWindow();
        window.getClass();
        systemBars.setUp(statusBarStyle, navigationBarStyle, window, view, statusBarDark, navigationBarDark);
        window = this.getWindow();
        window.getClass();
        systemBars.adjustWindow(window);
        super.onCreate(bundle);
        if (bundle == null) {
            NativeShareReceiver receiver = this.getShareReceiver();
            Intent intent = this.getIntent();
            intent.getClass();
            receiver.handleShareIntent(intent);
        }
    }

    /**
     * Tears down in order: the shell, the share and image executors, the update checker, then
     * every cast listener and the route view. super.onDestroy runs last.
     */
    @Override
    public final void onDestroy() {
        YnShell shell = this.shell;
        if (shell != null) {
            shell.onDestroy();
        }
        // Cleared so that later callbacks on this instance see no shell.
        this.shell = null;
        this.getShareReceiver().executor.shutdown();
        NativeImageSaver saver = imageSaver;
        if (saver == null) {
            Intrinsics.throwUninitializedPropertyAccessException("images");
            throw null;
        }
        // A final ImageSaverTask is queued before shutdown, and shutdown still lets already
        // submitted tasks, including this one, run.
        saver.executor.execute(new ImageSaverTask(saver, 0));
        saver.executor.shutdown();
        LazyValue checkerLazy = updateCheckerLazy;
        AppUpdateChecker checker = (AppUpdateChecker) checkerLazy.getValue();
        // Sets downloading, clears checking and removes the pending bridge callback; shutdownNow
        // then drops queued checker work and interrupts running tasks.
        checker.downloading = true;
        checker.checking = false;
        checker.mainHandler.removeCallbacks(checker.bridge);
        checker.executor.shutdownNow();
        NativeCast cast = this.getCast();
        cast.stateSuppressed = true;
        MediaClient remoteMediaClient = cast.remoteMediaClient;
        if (remoteMediaClient != null) {
            MediaClientCallback callback = cast.mediaCallback;
            StringLists.checkMainThread();
            if (callback != null) {
                remoteMediaClient.callbacks.remove(callback);
            }
        }
        MediaClient mediaClient = cast.remoteMediaClient;
        if (mediaClient != null) {
            mediaClient.removeProgressListener(cast.progressListener);
        }
        // The session listener is removed through the session tracker's binder. It is wrapped,
        // written into a parcel and sent with transaction code 3, and a RemoteException is only
        // logged so the rest of the teardown still runs.
        CastHub castContext = cast.castContext;
        if (castContext != null) {
            StringLists.checkMainThread();
            SessionTracker sessionManager = castContext.sessions;
            if (sessionManager != null) {
                SessionListener listener = cast.sessionListener;
                StringLists.checkMainThread();
                if (listener != null) {
                    try {
                        BinderProxy binder = sessionManager.binder;
                        SessionListenerBinder listenerBinder = new SessionListenerBinder(listener);
                        Parcel parcel = binder.obtainParcel();
                        ParcelUtils.writeBinder(parcel, listenerBinder);
                        binder.transact(parcel, 3);
                    } catch (RemoteException e) {
                        SessionTracker.LOGGER.warn(e, "Unable to call %s on %s.", "removeSessionManagerListener",
                                SessionManagerInterface.class.getSimpleName());
                    }
                }
            }
        }
        // The route view is detached only when its parent is a ViewGroup.
        View routeView = cast.routeView;
        if (routeView != null) {
            ViewParent parent = routeView.getParent();
            ViewGroup group = null;
            if (parent instanceof ViewGroup) {
                group = (ViewGroup) parent;
            }
            if (group != null) {
                group.removeView(routeView);
            }
        }
        // The client and session references are dropped only after their listeners are removed.
        cast.remoteMediaClient = null;
        cast.castSession = null;
        super.onDestroy();
    }

    /**
     * Makes the new intent the current one, then either consumes it as a share or, when
     * handleShareIntent returns false and a shell exists, passes its data URI, which may be null,
     * to openAppLink.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        setIntent(intent);
        if (this.getShareReceiver().handleShareIntent(intent)) {
            return;
        }
        YnShell shell = this.shell;
        if (shell != null) {
            Uri data = intent.getData();
            shell.openAppLink(data);
        }
    }

    /**
     * Clears checking and the pending bridge callback before super.onPause. The picture-in-picture
     * branch runs after super.onPause, so its webView.onResume is the last call made.
     */
    @Override
    public final void onPause() {
        LazyValue checkerLazy = updateCheckerLazy;
        AppUpdateChecker checker = (AppUpdateChecker) checkerLazy.getValue();
        checker.checking = false;
        checker.mainHandler.removeCallbacks(checker.bridge);
        super.onPause();
        // Keep the page running while in picture-in-picture or while a request to enter it is
        // under way.
        if (isInPictureInPictureMode() || (this.shell != null && this.shell.pipRequested)) {
            YnShell shell = this.shell;
            if (shell != null) {
                WebView webView = shell.webView;
                if (webView != null) {
                    webView.onResume();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            }
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration configuration) {
        configuration.getClass();
        super.onPictureInPictureModeChanged(inPictureInPicture, configuration);
        YnShell shell = this.shell;
        if (shell != null) {
            Activity activity = shell.activity;
            if (inPictureInPicture) {
                shell.miniPlayerBack = false;
                shell.getMiniPlayerGestureExclusion().clearExclusions();
            }
            WebBackGesture.cancelGesture(shell.getWebBackGesture());
            shell.resetBackGesture();
            shell.pipRequested = false;
            if (inPictureInPicture) {
                activity.setRequestedOrientation(-1);
                WebView webView = shell.webView;
                if (webView != null) {
                    webView.onResume();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            } else {
                activity.setRequestedOrientation(shell.fullscreen ? shell.fullscreenOrientation : shell.savedOrientation);
            }
            shell.applySystemUiPolicy();
            JSONObject palette = (JSONObject) SystemPaletteKt.buildPalette(activity);
            if (palette != null) {
                shell.sendEvent("system_palette", palette);
            }
            shell.notifyLayout();
        }
    }

    @Override
    public final boolean onPictureInPictureRequested() {
        boolean entered = false;
        YnShell shell = this.shell;
        if (shell != null) {
            entered = shell.tryEnterPip();
        }
        return entered;
    }

    /**
     * Resumes the web view and refreshes system UI, palette and layout. It then sets checking and
     * reschedules the bridge 2000 ms ahead; removeCallbacks runs first, so repeated resumes leave
     * at most one pending bridge on that handler.
     */
    @Override
    public final void onResume() {
        super.onResume();
        YnShell shell = this.shell;
        if (shell != null) {
            WebView webView = shell.webView;
            if (webView != null) {
                webView.onResume();
                shell.applySystemUiPolicy();
                Activity activity = shell.activity;
                JSONObject palette = (JSONObject) SystemPaletteKt.buildPalette(activity);
                if (palette != null) {
                    shell.sendEvent("system_palette", palette);
                }
                shell.notifyLayout();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
        }
        LazyValue checkerLazy = updateCheckerLazy;
        AppUpdateChecker checker = (AppUpdateChecker) checkerLazy.getValue();
        checker.checking = true;
        checker.mainHandler.removeCallbacks(checker.bridge);
        checker.mainHandler.postDelayed(checker.bridge, 2000L);
        // prompted is set before the task is queued, so later resumes skip this step. For example,
        // at elapsedRealtime 5000 with lastCheckTime 8000 nothing starts, and it starts at 8000 or
        // later.
        if (!checker.prompted) {
            long now = SystemClock.elapsedRealtime();
            if (now >= checker.lastCheckTime) {
                checker.prompted = true;
                checker.executor.execute(new TaskRunnable(1, checker));
            }
        }
    }

    /**
     * Before super.onStop, clears the mini-player exclusions and any back gesture and sends the
     * page a media_action event of {"action":"pause"}. It then marks playback stopped, pauses the
     * web view and flushes cookies to persistent storage.
     */
    @Override
    public final void onStop() {
        YnShell shell = this.shell;
        if (shell != null) {
            shell.miniPlayerBack = false;
            shell.getMiniPlayerGestureExclusion().clearExclusions();
            WebBackGesture.cancelGesture(shell.getWebBackGesture());
            // Bumped on every stop, so captures scheduled before the stop go stale.
            shell.captureGeneration++;
            shell.resetBackGesture();
            JSONObject json;
            try {
                json = new JSONObject().put("action", "pause");
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
            json.getClass();
            shell.sendEvent("media_action", json);
            shell.playing = false;
            shell.pipRequested = false;
            shell.updatePlaybackState();
            WebView webView = shell.webView;
            if (webView != null) {
                webView.onPause();
                CookieManager.getInstance().flush();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
        }
        super.onStop();
    }

    @Override
    public final void onUserLeaveHint() {
        // Runs when the user leaves by their own action, such as pressing Home; the
        // picture-in-picture result is ignored here.
        super.onUserLeaveHint();
        YnShell shell = this.shell;
        if (shell != null) {
            shell.tryEnterPip();
        }
    }

    /**
     * Destroys any previous shell, builds a new one around the view and sets cookie, file, content
     * and media-gesture options. A ShellTask is queued on the new shell's handler instead of
     * running here, and the field is assigned last.
     */
    @Override
    public final void attachWebView(RustWebView webView) {
        YnShell shell = this.shell;
        if (shell != null) {
            shell.onDestroy();
        }
        YnShell newShell = new YnShell(this);
        newShell.webView = webView;
        CookieManager.getInstance().setAcceptCookie(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        // Both checks must pass: the first skips the listener when the feature is not reported,
        // and the second throws UnsupportedOperationException if the installed WebView cannot
        // support it.
        if (WebFeatureFlags.isSupported("WEB_MESSAGE_LISTENER")) {
            Set origins = YnShell.allowedOrigins;
            ShellMessageListener listener = new ShellMessageListener(newShell);
            boolean enabled = WebViewCompatHelper.enabled;
            if (!WebFeatureFlags.webMessageListener.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            ProviderAdapter adapter = WebViewCompatHelper.getProvider(webView);
            // The origin set is copied into an array because the boundary call takes one.
            String[] allowedOrigins = (String[]) origins.toArray(new String[0]);
            WebViewProviderBoundaryInterface boundary = adapter.boundaryInterface;
            WebMessageListenerAdapter messageListener = new WebMessageListenerAdapter(0, listener);
            // The native bridge object is exposed only to pages from allowedOrigins.
            boundary.addWebMessageListener("YapNationNative", allowedOrigins, new InvocationBridge(messageListener));
        }
        Handler handler = newShell.handler;
        handler.post(new ShellTask(newShell, 3));
        this.shell = newShell;
    }

    public final NativeCast getCast() {
        return (NativeCast) this.castLazy.getValue();
    }

    /**
     * Throws an uninitialised-property error if called before onCreate assigns the receiver.
     */
    public final NativeShareReceiver getShareReceiver() {
        NativeShareReceiver shares = this.shareReceiver;
        if (shares != null) {
            return shares;
        }
        Intrinsics.throwUninitializedPropertyAccessException("shares");
        throw null;
    }

    /**
     * Returns notifications, whether the notification manager reports them enabled, and reviewed,
     * whether markPermissionsReviewed has stored its flag; reviewed is false when the key is
     * absent.
     */
    public final JSONObject buildPermissionState() throws JSONException {
        NotificationHelper helper = new NotificationHelper(this);
        boolean notificationsEnabled = NotificationPermissions.areEnabled(helper.manager);
        SharedPreferences preferences = this.getSharedPreferences("yn-app", MODE_PRIVATE);
        boolean reviewed = preferences.getBoolean("permissions-reviewed-v1", false);
        return new JSONObject().put("notifications", notificationsEnabled).put("reviewed", reviewed);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
