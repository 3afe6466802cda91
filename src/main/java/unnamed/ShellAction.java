/*
 * One class serves two roles, so the same which value means different things depending on whether
 * invoke or get is called. invoke treats every value but 0 as the reset, and get treats every
 * value but 2 as the gesture exclusion.
 */
package unnamed;

import com.valbeza.app.MiniPlayerGestureExclusion;
import com.valbeza.app.RustWebView;
import com.valbeza.app.WebBackGesture;
import com.valbeza.app.YnShell;

import java.util.function.Supplier;

/**
 * The shell's small lambdas; the int picks the body. As an animation's end callback: 0 asks the
 * page to go back once the commit animation ends, 1 drops the gesture once the cancel animation
 * ends. As a lazy factory: 2 builds the web back gesture, 3 the mini player's gesture exclusion,
 * both on the shell's web view.
 */
public final class ShellAction implements Supplier<Object>, Thunk {
    public final YnShell shell;
    public final int which;

    public ShellAction(YnShell shell, int which) {
        this.shell = shell;
        this.which = which;
    }

    @Override
    public final void invoke() {
        switch (which) {
            case 0:
                shell.requestBackNavigation();
                return;
            default:
                shell.resetBackGesture();
                return;
        }
    }

    @Override
    public final Object get() {
        RustWebView webView = shell.webView;
        // get needs the shell's web view to be set; before that it throws the late-init error, so
        // neither lazy value may be read earlier.
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        switch (which) {
            case 2:
                return new WebBackGesture(webView, new EventSink(shell));
            default:
                return new MiniPlayerGestureExclusion(webView);
        }
    }
}
