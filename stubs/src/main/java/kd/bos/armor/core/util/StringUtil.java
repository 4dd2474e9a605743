package kd.bos.armor.core.util;

/**
 * Stand-in for the platform's string helper.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
