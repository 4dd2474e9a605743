/*
 * Serves localized strings from UTF-8 properties bundles through the singleton instance. get
 * accepts only five listed locales and loads each base name and locale pair once, through
 * MonitorResourceBundle, into a concurrent cache. When the locale, bundle or key is missing, it
 * falls back to the caller's default text. Whichever text results is then formatted with
 * MessageFormat when arguments are given.
 */
package kd.bos.mservice.monitor.lang;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import sun.misc.InvalidJarIndexException;

/**
 * 国际化资源获取类.<br>
 * 直接读取bundle文件，不会从字节码资源里查国际化文件
 */
public final class LangResBundle {

    private static final Log log = LogFactory.getLog(LangResBundle.class);

    private static final LangResBundle instance = new LangResBundle();

    public static LangResBundle getInstance() {
        return instance;
    }

    private final ConcurrentHashMap<String, ResourceBundle> cache = new ConcurrentHashMap<>();
    /**
     * Locales outside this list, such as Locale.JAPAN or zh_TW, skip the bundle lookup entirely
     * and get the default text.
     */
    private final List<Locale> allowLocale = Collections.unmodifiableList(
            Lists.newArrayList(
                    Locale.ROOT,
                    Locale.ENGLISH,
                    Locale.US,
                    Locale.SIMPLIFIED_CHINESE,
                    Locale.CHINESE));

    private LangResBundle() {
        // do nothing
    }

    public String get(String baseName,
                      Locale locale,
                      String key,
                      String def,
                      Object... args) {
        Objects.requireNonNull(baseName, "Parameter baseName can not be null");
        Objects.requireNonNull(locale, "Parameter locale can not be null");
        Objects.requireNonNull(key, "Parameter key can not be null");

        String result = def;
        if (allowLocale.contains(locale)) {
            String localString = locale.toString();
            // Locale.ROOT's toString has no text, so it is named root to give a distinct cache key
            // such as resources.bos-eye@root beside resources.bos-eye@zh_CN.
            if (locale.equals(Locale.ROOT)) {
                localString = "root";
            }
            String cacheKey = baseName + '@' + localString;
            ResourceBundle bundle = null;
            try {
                // If loading throws, for example MissingResourceException when no file exists,
                // nothing is cached and the next call retries. A missing key also lands in the
                // catch, which leaves result as def.
                bundle = cache.computeIfAbsent(cacheKey, k -> {
                    return MonitorResourceBundle.getResourceBundle(baseName, locale);

                });
                result = bundle.getString(key);
            } catch (Exception ignored) {
                //do nothing
            }
        }
        // With args, result "Node {0} is down" and args {"n1"} produce "Node n1 is down". A
        // malformed pattern makes MessageFormat throw IllegalArgumentException, and the text is
        // returned unformatted.
        if (args != null && args.length != 0) {
            try {
                return MessageFormat.format(result, args);
            } catch (IllegalArgumentException ignored) {
                return result;
            }
        }
        return result;
    }

    private static class MonitorResourceBundle {

        private static ResourceBundle getResourceBundle(String baseName, Locale locale) {
            // The custom Control ignores the requested format in newBundle and always reads the
            // .properties resource, whichever format ResourceBundle asks for.
            ResourceBundle.Control fallbackControl = new ResourceBundle.Control() {
                @Override
                public ResourceBundle newBundle(String baseName, Locale locale,
                                                String format, ClassLoader loader, boolean reload)
                        throws IllegalAccessException, InstantiationException, IOException {
                    String bundleName = toBundleName(baseName, locale);
                    String resourceName = toResourceName(bundleName, "properties");
                    ResourceBundle bundle = null;
                    try (InputStream stream = loader.getResourceAsStream(resourceName)) {
                        if (stream != null) {
                            // Wrapping the stream in an InputStreamReader decodes the file as
                            // UTF-8, so non-ASCII text can appear without escapes. A missing
                            // resource leaves bundle null, which lets ResourceBundle move on to
                            // the next candidate locale.
                            bundle = new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        log.debug("Cause an IOException when get resource bundle, detail message is: " + e.getMessage(), e);
                        throw e;
                    } catch (InvalidJarIndexException e) {
                        log.debug("Cause an InvalidJarIndexException when get resource bundle, detail message is: " + e.getMessage(), e);
                        throw e;
                    }
                    return bundle;
                }

                /**
                 * 查找不到时的fallback方法.<br>
                 * 尝试root的properties文件
                 */
                @Override
                public Locale getFallbackLocale(String baseName, Locale locale) {
                    if (baseName == null) {
                        throw new NullPointerException();
                    } else {
                        // Returning ROOT instead of the JVM default locale means an unmatched
                        // locale ends at the root bundle. Returning null for ROOT stops the search
                        // there.
                        return locale.equals(Locale.ROOT) ? null : Locale.ROOT;
                    }
                }
            };
            return ResourceBundle.getBundle(baseName, locale, fallbackControl);
        }
    }
}
