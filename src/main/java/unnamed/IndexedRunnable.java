/*
 * Runs one shell step, chosen by the number fixed at construction, on whatever thread it is posted
 * to; numbers other than 7 do nothing.
 */
package unnamed;

import android.net.Uri;

import com.valbeza.app.YnShell;

/**
 * A shell step posted to its web view; the int picks the body. 7 loads an app link in the view
 * (the shell's openAppLink posts it).
 */
public final class IndexedRunnable implements Runnable {
    public final int which;
    public final YnShell shell;
    public final Uri uri;

    public IndexedRunnable(int which, YnShell shell, Uri uri) {
        this.which = which;
        this.shell = shell;
        this.uri = uri;
    }

    @Override
    public final void run() {
        switch (which) {
            case 7:
                // Step 7 needs a non-null uri, since its string form is read here.
                shell.webView.loadUrl(uri.toString());
                break;
        }
    }
}
