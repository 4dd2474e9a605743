package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's elector factory: one elector per name.
 */
public class ElectFactory {

    private static final Map<String, Elector> electors = new ConcurrentHashMap<>();

    public static Elector getElector(String name) {
        return electors.computeIfAbsent(name, Elector::new);
    }
}
