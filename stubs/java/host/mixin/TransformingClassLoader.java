// Stand-in for the mod loader's transforming class loader: defines every game and mod class itself, after the Mixin transformer.
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class TransformingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.objectweb.asm.",
            "org.spongepowered.", "com.llamalad7.mixinextras.", "host.mixin.");

    private final List<String> parentFirst = new ArrayList<>(PARENT_FIRST);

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

    public boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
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
            bytes = HostMixinService.transformer.transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
