package kd.bos.pigeon.core.support.instance;

/**
 * ADD: an instance came up; CONFIRM: the master confirms the election roles.
 */
public enum ServiceInfoType {
    ADD, CONFIRM
}
