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
    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    /** Loaded at the first call. */
    public static Language getInstance() {
        // The table is built once on first use and never replaced here, whereas the game swaps in
        // a new instance when the language or resource packs change.
        return Loaded.INSTANCE;
    }

    private static final class Loaded {
        static final Language INSTANCE = new Language(load());
    }

    /** Resolves the key and fills in its %s and %n$s placeholders as the game does; a broken pattern is shown as it stands. */
    public String format(String key, Object... args) {
        String pattern = strings.getOrDefault(key, key);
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

    /** Reads every assets/<namespace>/lang/en_us.json under each class path root that has an assets folder. */
    private static Map<String, String> load() {
        // Only en_us files on the class path are read, with later files overwriting earlier keys,
        // while the game reads the selected language from its loaded resource packs.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                        jar.stream().forEach(e -> addName(e.getName(), names));
                    }
                } else if (root.getProtocol().equals("file")) {
                    Path base = Path.of(root.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(base.resolve("assets"), 3)) {
                        files.forEach(file -> addName(base.relativize(file).toString().replace(File.separatorChar, '/'), names));
                    }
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

    private static void addName(String name, TreeSet<String> names) {
        if (LANG_FILE.matcher(name).matches()) {
            names.add(name);
        }
    }
}
