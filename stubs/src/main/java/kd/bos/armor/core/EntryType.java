package kd.bos.armor.core;

/**
 * Stand-in for the platform's traffic direction (over Sentinel).
 */
public enum EntryType {
    IN, OUT
}
