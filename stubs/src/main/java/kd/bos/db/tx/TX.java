package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/**
 * Stand-in for the platform's transactions over the DB stand-in: a per-thread stack of handles.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> handles = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return requiresNew("");
    }

    public static TXHandle requiresNew(String name) {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            return push(new TXHandle(connection));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static TXHandle notSupported(String name) {
        return push(new TXHandle(null));
    }

    /**
     * The connection of the innermost open handle, or null outside any transaction.
     */
    public static Connection currentConnection() {
        TXHandle handle = handles.get().peek();
        return handle == null ? null : handle.getConnection();
    }

    private static TXHandle push(TXHandle handle) {
        handles.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        handles.get().remove(handle);
    }
}
