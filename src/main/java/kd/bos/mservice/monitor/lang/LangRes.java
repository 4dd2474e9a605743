/*
 * Looks up localized strings in the current thread's locale. The static get reads the
 * resources.bos-eye bundle, while shared instances such as healthmanage or apm carry their own
 * bundle base name into getString. Both paths go through get0 to LangResBundle.
 */
package kd.bos.mservice.monitor.lang;

import java.util.Locale;

public final class LangRes {

    private static final String baseName = "resources.bos-eye";

    public static String get(String key, String def, Object... args) {
        return get0(baseName, key, def, args);
    }

    private static String get0(String langBaseName, String key, String def, Object... args) {
        try {
            Locale locale = LangContext.getLocaleFromThreadTruck();
            return LangResBundle.getInstance().get(langBaseName, locale, key, def, args);
        } catch (Throwable ignored) {
            // do nothing
        }
        return def;
    }

    // 健康管理资源包
    public static final LangRes healthmanage = new LangRes("resources.bos-healthmanage");

    // eye-api 企业版资源包
    public static final LangRes eyeapienterprise = new LangRes("resources.bos-eye-api-enterprise");

    // HA 资源包
    public static final LangRes ha = new LangRes("resources.bos-ha");

    // eye-apm 包
    public static final LangRes apm = new LangRes("resources.bos-apm");

    private final String langBaseName;

    private LangRes(String langBaseName) {
        this.langBaseName = langBaseName;
    }

    public String getString(String key, String def, Object... args) {
        return get0(this.langBaseName, key, def, args);
    }
}
