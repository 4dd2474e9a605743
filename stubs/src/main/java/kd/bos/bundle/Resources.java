package kd.bos.bundle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's multi-language texts: bundle "&lt;project&gt;.properties" on the
 * classpath, read as UTF-8; a missing bundle or key gives the default text. Arguments are applied
 * with MessageFormat.
 */
public class Resources {

    private static final Map<String, Properties> bundles = new ConcurrentHashMap<>();

    public static String get(String project, String key, String def, Object... args) {
        String text = bundles.computeIfAbsent(project, Resources::load).getProperty(key, def);
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }

    private static Properties load(String project) {
        Properties properties = new Properties();
        try (InputStream in = Resources.class.getClassLoader().getResourceAsStream(project + ".properties")) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
        return properties;
    }
}
