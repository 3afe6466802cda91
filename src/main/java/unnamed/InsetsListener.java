/*
 * Passes the view's inset callback straight to the shell and returns the shell's insets unchanged
 * as this listener's result, so all inset handling lives in the shell.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

import com.valbeza.app.YnShell;

/**
 * The window-insets listener the shell installs on the layout that holds its web view; each
 * dispatch (also one asked for by requestApplyInsets) goes to {@link YnShell#applyWindowInsets}.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final YnShell shell;

    public InsetsListener(YnShell shell) {
        this.shell = shell;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return shell.applyWindowInsets(view, insets);
    }
}
