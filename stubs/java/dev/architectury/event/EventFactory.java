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
    public static <T> Event<T> createEventResult(T... typeGetter) {
        return create(typeGetter.getClass().getComponentType(), true);
    }

    /** Every listener runs. */
    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) {
        return create(typeGetter.getClass().getComponentType(), false);
    }

    @SuppressWarnings("unchecked")
    private static <T> Event<T> create(Class<?> type, boolean result) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getName() + " invoker";
                };
            }
            for (T listener : listeners) {
                Object value = call(method, listener, args);
                if (result && value instanceof EventResult outcome && outcome.interruptsFurtherEvaluation()) {
                    return outcome;
                }
            }
            return result ? EventResult.pass() : null;
        });
        return new Event<>() {
            public T invoker() {
                return invoker;
            }

            public void register(T listener) {
                listeners.add(listener);
            }

            public void unregister(T listener) {
                listeners.remove(listener);
            }

            public boolean isRegistered(T listener) {
                return listeners.contains(listener);
            }

            public void clearListeners() {
                listeners.clear();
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
