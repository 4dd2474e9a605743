package kd.bos.orm.datasync;

/**
 * Stand-in for the platform's marker that keeps the following DDL out of data sync.
 */
public class DtsExcludeSyncContext {

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }
}
