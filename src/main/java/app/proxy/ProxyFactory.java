/*
 * Builds a JDK dynamic proxy for one interface, sending every call on it to the given handler.
 */
package app.proxy;

import android.annotation.SuppressLint;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

@SuppressLint("BanTargetApiAnnotation")
public class ProxyFactory {

    public static <T> T createProxy(Class<T> clazz, InvocationHandler invocationHandler) {
        // With no handler, null is returned instead of a proxy.
        if (invocationHandler == null)
            return null;
        // clazz must be an interface visible to this class's loader, or newProxyInstance throws.
        return clazz.cast(Proxy.newProxyInstance(ProxyFactory.class.getClassLoader(), new Class[]{clazz}, invocationHandler));
    }
}
