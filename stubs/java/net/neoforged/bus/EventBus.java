// Stand-in for NeoForge's EventBus (not on Maven Central): a working event bus: listeners by event type (subclasses included) and priority, cancellation.
package net.neoforged.bus;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
    private record Listener(EventPriority priority, Class<?> type, Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Adds the static @SubscribeEvent methods of the given class. */
    @Override
    public void register(Object target) {
        // The target is cast to Class, so an object with instance listeners, which NeoForge
        // accepts, throws ClassCastException here.
        Class<?> type = (Class<?>) target;
        int found = 0;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but is not a static method taking one Event");
            }
            method.setAccessible(true);
            add(subscribe.priority(), method.getParameterTypes()[0], event -> {
                try {
                    method.invoke(null, event);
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
        add(EventPriority.NORMAL, eventTypeOfNewListener(), listener);
    }

    /** Keeps the listeners by priority, in the order they came within one priority (the sort is stable). */
    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, Class<?> type, Consumer<?> handler) {
        synchronized (listeners) {
            List<Listener> sorted = new ArrayList<>(listeners);
            sorted.add(new Listener(priority, type, (Consumer<Event>) handler));
            sorted.sort(Comparator.comparing(Listener::priority));
            listeners.clear();
            listeners.addAll(sorted);
        }
    }

    /** Calls every listener of the event's type or a supertype, highest priority first; once cancelled, the rest are skipped. */
    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            // A cancelled event always skips the remaining listeners here, whereas NeoForge lets a
            // listener opt in to receiving cancelled events.
            if (listener.type().isInstance(event) && !(event instanceof ICancellableEvent cancellable && cancellable.isCanceled())) {
                listener.handler().accept(event);
            }
        }
        return event;
    }

    /** The event type of the lambda or method reference being added: its parameter type, read from the caller's invokedynamic. */
    private static Class<?> eventTypeOfNewListener() {
        // NeoForge gets the type from the listener object; this reads the calling method's
        // bytecode instead, so the Consumer must be created on the line the caller's frame
        // reports, or the listener is rejected or takes the type of another lambda on that line.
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
