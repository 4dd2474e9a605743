package kd.bos.extension;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's named extensions: the classpath files
 * META-INF/kd-extensions/&lt;type name&gt; list name=class lines; each extension is made once.
 */
public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Properties names = new Properties();
    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        try {
            Enumeration<URL> files = ExtensionFactory.class.getClassLoader().getResources("META-INF/kd-extensions/" + type.getName());
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    names.load(in);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read extensions of " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) factories.computeIfAbsent(type, ExtensionFactory::new);
    }

    public boolean existsExtension(String name) {
        return names.containsKey(name);
    }

    /**
     * Null for an unknown name.
     */
    public T getExtension(String name) {
        String className = names.getProperty(name);
        if (className == null) {
            return null;
        }
        return extensions.computeIfAbsent(name, k -> {
            try {
                return type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                throw new IllegalStateException("cannot create extension " + name, e);
            }
        });
    }
}
