package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the platform's metrics: keeps the gauges by name.
 */
public class MetricSystem {

    private static final Map<String, Gauger<?>> gauges = new ConcurrentHashMap<>();

    public static <T> void gauge(String name, Supplier<Gauger<T>> gaugerSupplier) {
        gauges.computeIfAbsent(name, key -> gaugerSupplier.get());
    }
}
