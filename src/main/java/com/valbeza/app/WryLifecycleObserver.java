package com.valbeza.app;

import unnamed.fx;
import unnamed.yg;

/**
 * Stateless singleton; only one of the callbacks does any work.
 */
public final class WryLifecycleObserver implements yg {

    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void a(fx owner) {
    }

    @Override
    public final void b(fx owner) {
    }

    @Override
    public final void c(fx owner) {
    }

    @Override
    public final void d(fx owner) {
    }

    @Override
    public final void e(fx owner) {
    }

    @Override
    public final void f(fx owner) {
        // Both hooks run on this one callback, in this order.
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
