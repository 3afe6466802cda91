/*
 * Each proxied call is looked up anew, by name and parameter types, among the delegate's methods
 * and run by reflection, so the delegate never has to implement the proxied interface.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands an object to the WebView engine across the support-library boundary (like androidx.webkit's
 * BoundaryInterfaceReflectionUtil handler): each call the engine makes is run on the delegate's
 * method of the same name and parameter types, and what that method throws is thrown as is.
 */
public final class InvocationBridge implements InvocationHandler {
    public final Object delegate;

    public InvocationBridge(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // getMethod finds only public methods, inherited ones included; when no match exists,
            // the NoSuchMethodException goes out to the caller.
            return delegate.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
