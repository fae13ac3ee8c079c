// Stand-in for Architectury's EventFactory (not on Maven Central): builds events whose invoker calls each listener in turn.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {
    }

    /** Listeners run in order until one returns a result that stops evaluation; the invoker returns it, or pass(). */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> Event<T> createEventResult(T... typeGetter) {
        Class<?> type = typeGetter.getClass().getComponentType();
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            for (T listener : listeners) {
                // A null or non-EventResult return counts as pass here; Architectury's invoker
                // throws NullPointerException on a null result.
                if (call(method, listener, args) instanceof EventResult result && result.interruptsFurtherEvaluation()) {
                    return result;
                }
            }
            return EventResult.pass();
        });
        return new Event<>() {
            public T invoker() {
                return invoker;
            }

            public void register(T listener) {
                listeners.add(listener);
            }
        };
    }

    private static Object call(Method method, Object listener, Object[] args) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(listener, args);
        } catch (InvocationTargetException thrown) {
            throw thrown.getCause();
        }
    }
}
