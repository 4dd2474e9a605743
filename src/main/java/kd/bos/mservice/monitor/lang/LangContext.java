/*
 * Resolves the display locale for monitor requests: setLangContext builds a LangContext from an
 * HttpExchange and puts it in ThreadTruck under KEY_LANGUAGE_COOKIE_NAME, and
 * getLocaleFromThreadTruck later reads it back. When no context was stored,
 * getLocaleFromThreadTruck falls back to the JVM default locale.
 */
package kd.bos.mservice.monitor.lang;

import com.sun.net.httpserver.HttpExchange;

import java.util.Locale;

import kd.bos.thread.ThreadTruck;

public class LangContext {

    public static final String KEY_LANGUAGE_COOKIE_NAME = "monitor_language";

    private Locale locale;

    public static Locale getLocaleFromThreadTruck() {
        LangContext langContext = (LangContext) ThreadTruck.get(LangContext.KEY_LANGUAGE_COOKIE_NAME);
        Locale locale = Locale.getDefault();
        if (langContext != null) {
            locale = langContext.getLocale();
        }
        return locale;
    }

    public static void setLangContext(HttpExchange httpExchange) {
        ThreadTruck.put(LangContext.KEY_LANGUAGE_COOKIE_NAME, new LangContext(httpExchange));
    }

    public LangContext(Locale locale) {
        this.locale = locale;
    }

    public LangContext(String lang) {
        initLocale(lang);
    }

    public LangContext(HttpExchange httpExchange) {
        // LangUtil.tryGetLocal may yield null, and the default locale replaces it, so this
        // constructor never leaves locale null.
        this.locale = LangUtil.tryGetLocal(httpExchange);
        if (this.locale == null) {
            this.locale = Locale.getDefault();
        }
    }

    private void initLocale(String lang) {
        // Splits on underscores, so "zh_CN" gives language "zh" and country "CN". More than three
        // parts falls back to the default locale, and a null lang throws at split.
        String[] l = lang.split("_");
        if (l.length == 1)
            this.locale = new Locale(l[0]);
        else if (l.length == 2)
            this.locale = new Locale(l[0], l[1]);
        else if (l.length == 3)
            this.locale = new Locale(l[0], l[1], l[2]);
        else
            this.locale = Locale.getDefault();
    }

    public Locale getLocale() {
        return locale;
    }
}
