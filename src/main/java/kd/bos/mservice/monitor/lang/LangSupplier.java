/*
 * Defers a LangRes lookup until get or toString runs. The text is therefore resolved in whatever
 * locale the calling thread holds at that moment, not at construction.
 */
package kd.bos.mservice.monitor.lang;

import java.util.function.Supplier;

public class LangSupplier implements Supplier<String> {

    private final LangRes langRes;
    private final String key;
    private final String def;
    private final Object[] args;

    public LangSupplier(LangRes langRes, String key, String def) {
        // Null args make LangResBundle skip MessageFormat, so any braces in the text stay literal.
        this(langRes, key, def, null);
    }

    public LangSupplier(LangRes langRes, String key, String def, Object[] args) {
        this.langRes = langRes;
        this.key = key;
        this.def = def;
        this.args = args;
    }


    @Override
    public String get() {
        return this.langRes.getString(key, def, args);
    }

    @Override
    public String toString() {
        return this.get();
    }
}
