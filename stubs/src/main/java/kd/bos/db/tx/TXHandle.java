package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the platform's transaction handle. While open, the thread's DB calls use its
 * connection (none: outside any transaction); close commits it unless marked for rollback.
 */
public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (connection == null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
