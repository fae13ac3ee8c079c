// Stand-in for the mod loader's transforming class loader: defines every game and mod class itself, after the Mixin transformer.
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TransformingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.objectweb.asm.",
            "org.spongepowered.", "com.llamalad7.mixinextras.", "host.mixin.");

    private final List<String> parentFirst = new ArrayList<>(PARENT_FIRST);
    private final Map<String, byte[]> transformed = new LinkedHashMap<>();

    public TransformingClassLoader(ClassLoader parent, List<String> extraParentFirst) {
        super("transforming", parent);
        parentFirst.addAll(extraParentFirst);
    }

    private boolean leftToParent(String name) {
        for (String prefix : parentFirst) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The classes the transformer changed, by name in load order, with the bytes that were defined. */
    public Map<String, byte[]> transformedClasses() {
        synchronized (transformed) {
            return new LinkedHashMap<>(transformed);
        }
    }

    byte[] readClassBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (leftToParent(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = readClassBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        if (HostMixinService.transformer != null) {
            byte[] original = bytes;
            bytes = HostMixinService.transformer.transformClassBytes(name, name, bytes);
            if (!Arrays.equals(original, bytes)) {
                synchronized (transformed) {
                    transformed.put(name, bytes);
                }
            }
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
