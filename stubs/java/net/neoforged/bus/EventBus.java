// Stand-in for NeoForge's EventBus (not on Maven Central): a working event bus: listeners by event type (subclasses included) and priority, cancellation.
package net.neoforged.bus;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, long order, Class<?> type, boolean receiveCanceled, Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong order = new AtomicLong();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) {
                continue;
            }
            if (Modifier.isStatic(method.getModifiers()) != statics || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but is not a "
                        + (statics ? "static" : "non-static") + " method taking one Event");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(subscribe.priority(), method.getParameterTypes()[0], subscribe.receiveCanceled(), event -> {
                try {
                    method.invoke(receiver, event);
                } catch (InvocationTargetException thrown) {
                    throw thrown.getCause() instanceof RuntimeException runtime ? runtime : new RuntimeException(thrown.getCause());
                } catch (IllegalAccessException denied) {
                    throw new IllegalStateException(denied);
                }
            });
            found++;
        }
        if (found == 0) {
            throw new IllegalArgumentException(type + " has no @SubscribeEvent methods");
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        add(priority, eventTypeOf(listener), false, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, eventType, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener) {
        add(priority, eventType, false, listener);
    }

    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, Class<?> type, boolean receiveCanceled, Consumer<?> handler) {
        synchronized (listeners) {
            List<Listener> sorted = new ArrayList<>(listeners);
            sorted.add(new Listener(priority, order.getAndIncrement(), type, receiveCanceled, (Consumer<Event>) handler));
            sorted.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
            listeners.clear();
            listeners.addAll(sorted);
        }
    }

    /** Calls every listener of the event's type or a supertype, highest priority first; a cancelled event skips the rest. */
    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (!listener.type().isInstance(event)) {
                continue;
            }
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            listener.handler().accept(event);
        }
        return event;
    }

    /** The event type of a listener: its Consumer type argument, or for a lambda or method reference, the type in the caller's invokedynamic. */
    private static Class<?> eventTypeOf(Consumer<?> listener) {
        for (Type type : listener.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType generic && generic.getRawType() == Consumer.class
                    && generic.getActualTypeArguments()[0] instanceof Class<?> eventType) {
                return eventType;
            }
        }
        StackWalker.StackFrame frame = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.filter(f -> !IEventBus.class.isAssignableFrom(f.getDeclaringClass())).findFirst())
                .orElseThrow();
        Class<?> caller = frame.getDeclaringClass();
        ClassLoader loader = caller.getClassLoader() != null ? caller.getClassLoader() : ClassLoader.getSystemClassLoader();
        try (InputStream in = loader.getResourceAsStream(caller.getName().replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
            for (MethodNode method : node.methods) {
                if (method.name.equals(frame.getMethodName()) && method.desc.equals(frame.getDescriptor())) {
                    String name = lambdaParameter(method, frame.getLineNumber());
                    if (name != null) {
                        return Class.forName(name, false, loader);
                    }
                }
            }
        } catch (Exception unreadable) {
            throw new IllegalArgumentException("Cannot read the listener's event type in " + caller.getName(), unreadable);
        }
        throw new IllegalArgumentException("Cannot find the listener's event type at " + frame);
    }

    /** The parameter type of the Consumer lambda made on the given line just before an addListener call. */
    private static String lambdaParameter(MethodNode method, int line) {
        int current = -1;
        String candidate = null;
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof LineNumberNode number) {
                current = number.line;
            } else if (current == line || line < 0) {
                if (insn instanceof InvokeDynamicInsnNode indy
                        && indy.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                        && org.objectweb.asm.Type.getReturnType(indy.desc).getClassName().equals(Consumer.class.getName())) {
                    candidate = ((org.objectweb.asm.Type) indy.bsmArgs[2]).getArgumentTypes()[0].getClassName();
                } else if (insn instanceof MethodInsnNode call && call.name.equals("addListener") && candidate != null) {
                    return candidate;
                }
            }
        }
        return candidate;
    }
}
