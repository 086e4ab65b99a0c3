// Stand-in for Minecraft's ResourceManager (intermediary class_3300): assets/<ns>/<path> files on the classpath.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class class_3300 {
    public Map<class_2960, class_3298> method_14488(String start, Predicate<class_2960> predicate) {
        Map<class_2960, class_3298> found = new LinkedHashMap<>();
        try {
            // Reads every classpath assets root instead of enabled resource packs; for a duplicate
            // id the last root listed wins.
            Enumeration<URL> roots = class_3300.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path assets = new File(root.toURI()).toPath();
                    try (Stream<Path> files = Files.walk(assets)) {
                        files.filter(Files::isRegularFile).forEach(file ->
                            add(found, assets.relativize(file).toString().replace(File.separatorChar, '/'), start, predicate, toUrl(file)));
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.isDirectory() && entry.getName().startsWith("assets/")) {
                            add(found, entry.getName().substring(7), start, predicate,
                                new URL("jar:" + root.getPath().substring(0, root.getPath().indexOf("!/") + 2) + entry.getName()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not list resources", e);
        }
        return found;
    }

    private static void add(Map<class_2960, class_3298> found, String relative, String start,
                            Predicate<class_2960> predicate, URL url) {
        int slash = relative.indexOf('/');
        if (slash <= 0) return;
        class_2960 id = class_2960.method_60655(relative.substring(0, slash), relative.substring(slash + 1));
        // The start is matched as a plain prefix, so a file path works, unlike the game's folder
        // listing.
        if (id.path().startsWith(start) && predicate.test(id)) found.put(id, new class_3298(url));
    }

    private static URL toUrl(Path file) {
        try {
            return file.toUri().toURL();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
