// Stand-in for Minecraft's Language (not on Maven Central): the en_us strings of every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static volatile Language instance;
    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        Language loaded = instance;
        if (loaded == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = new Language(load());
                }
                loaded = instance;
            }
        }
        return loaded;
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }

    /** Resolves the key and fills in its %s and %n$s placeholders as the game does; a broken pattern is shown as it stands. */
    public String format(String key, Object... args) {
        String pattern = getOrDefault(key);
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(pattern);
        int next = 0;
        int last = 0;
        try {
            while (matcher.find()) {
                out.append(pattern, last, matcher.start());
                last = matcher.end();
                String type = matcher.group(2);
                if (type.equals("%")) {
                    out.append('%');
                } else if (type.equals("s")) {
                    int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                    Object arg = args[index];
                    out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
                } else {
                    return pattern;
                }
            }
        } catch (RuntimeException badIndex) {
            return pattern;
        }
        return out.append(pattern.substring(last)).toString();
    }

    private static Map<String, String> load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        TreeSet<String> names = new TreeSet<>();
        try {
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isEmpty()) {
                    collect(Path.of(entry), names);
                }
            }
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                        jar.stream().forEach(e -> addName(e.getName(), names));
                    }
                } else if (root.getProtocol().equals("file")) {
                    collect(Path.of(root.toURI()).getParent(), names);
                }
            }
        } catch (Exception ignored) {
        }
        Map<String, String> strings = new HashMap<>();
        for (String name : names) {
            try {
                Enumeration<URL> files = loader.getResources(name);
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        json.entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return strings;
    }

    private static void collect(Path root, TreeSet<String> names) throws Exception {
        if (Files.isDirectory(root.resolve("assets"))) {
            try (Stream<Path> files = Files.walk(root.resolve("assets"), 3)) {
                files.forEach(file -> addName(root.relativize(file).toString().replace(File.separatorChar, '/'), names));
            }
        } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
            try (JarFile jar = new JarFile(root.toFile())) {
                jar.stream().forEach(e -> addName(e.getName(), names));
            }
        }
    }

    private static void addName(String name, TreeSet<String> names) {
        if (LANG_FILE.matcher(name).matches()) {
            names.add(name);
        }
    }
}
