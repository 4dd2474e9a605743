package kd.bos.metric;

import java.util.function.Supplier;

/**
 * Stand-in for the platform's gauge: reads its value from a supplier.
 */
public class Gauger<T> {

    private Supplier<T> valueSupplier;

    public void setValueSupplier(Supplier<T> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    public T getValue() {
        return valueSupplier == null ? null : valueSupplier.get();
    }
}
