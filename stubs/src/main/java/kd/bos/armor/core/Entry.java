package kd.bos.armor.core;

/**
 * Stand-in for the platform's guarded entry: a Sentinel entry.
 */
public class Entry {

    private final com.alibaba.csp.sentinel.Entry entry;

    Entry(com.alibaba.csp.sentinel.Entry entry) {
        this.entry = entry;
    }

    public void exit() {
        entry.exit();
    }

    public void exit(int count, Object... args) {
        entry.exit(count, args);
    }
}
