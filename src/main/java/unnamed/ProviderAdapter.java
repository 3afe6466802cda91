/*
 * A plain holder with no methods of its own; its single field is its only state, fixed when it is
 * constructed.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * One web view's engine side as the support library holds it (like androidx.webkit's
 * WebViewProviderAdapter); callers talk to the boundary object directly.
 */
public final class ProviderAdapter {
    public final WebViewProviderBoundaryInterface boundaryInterface;

    public ProviderAdapter(WebViewProviderBoundaryInterface boundaryInterface) {
        this.boundaryInterface = boundaryInterface;
    }
}
