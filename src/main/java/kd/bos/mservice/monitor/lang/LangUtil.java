/*
 * Reads the monitor UI language from the request cookies of a JDK HttpExchange.
 */
package kd.bos.mservice.monitor.lang;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Locale;

public class LangUtil {

    /**
     * The locale named by the monitor_language cookie, e.g. zh_CN; null without that cookie.
     */
    public static Locale tryGetLocal(HttpExchange httpExchange) {
        List<String> cookieHeaders = httpExchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders == null) {
            return null;
        }
        for (String cookieHeader : cookieHeaders) {
            // Each header is split on ';' and each cookie on its first '=' only, so a value may
            // contain '='. Names and values are trimmed, and the first non-empty match wins; e.g.
            // "a=1; monitor_language=zh_CN" gives zh_CN.
            for (String cookie : cookieHeader.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && LangContext.KEY_LANGUAGE_COOKIE_NAME.equals(nameValue[0].trim())
                        && !nameValue[1].trim().isEmpty()) {
                    return new LangContext(nameValue[1].trim()).getLocale();
                }
            }
        }
        return null;
    }
}
