/*
 * Each call uses the thread's open TX connection, or else opens and closes its own, and never
 * reads the route argument, unlike the platform's DB, which chooses the database by route.
 */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;
import kd.bos.exception.SecureExceptionUtil;

/**
 * Stand-in for the platform's database access: one H2 database in MSSQLServer mode (setting
 * db.url, in memory by default) for every route. The given KSQL runs as written; only KSQL's own
 * forms are turned into H2's: the IF NOT EXISTS guard on KSQL_USERTABLES / KSQL_INDEXES, EXEC
 * P_ALTERPK, and Boolean parameters bound as '1'/'0'. The schema files named by db.schema run
 * when the database is first opened.
 */
public class DB {

    private static final Pattern IF_NOT_EXISTS = Pattern.compile(
            "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+(KSQL_USERTABLES|KSQL_INDEXES)\\s+WHERE\\s+\\w+\\s*=\\s*'([^']*)'\\s*\\)\\s*(.*)$");
    private static final Pattern ALTER_PK = Pattern.compile(
            "(?is)^\\s*EXEC\\s+P_ALTERPK\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'.*$");

    private static volatile boolean schemaLoaded = false;

    public static Connection openConnection() throws SQLException {
        String url = System.getProperty("db.url", "jdbc:h2:mem:kd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        Connection connection = DriverManager.getConnection(url, System.getProperty("db.user", "sa"), System.getProperty("db.password", ""));
        if (!schemaLoaded) {
            loadSchema(connection);
        }
        return connection;
    }

    private static synchronized void loadSchema(Connection connection) throws SQLException {
        if (schemaLoaded) {
            return;
        }
        for (String file : System.getProperty("db.schema", "db/t_bos_atomicincr_generator.sql").split(",")) {
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream(file.trim())) {
                if (in == null) {
                    continue;
                }
                String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                try (Statement statement = connection.createStatement()) {
                    for (String sql : script.split(";")) {
                        if (sql.trim().length() > 0) {
                            statement.execute(sql);
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        schemaLoaded = true;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, statement -> {
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /**
     * True when the statement changed rows.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return update(route, sql, params) > 0;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        Integer count = run(sql, params, statement -> {
            statement.execute();
            return Math.max(statement.getUpdateCount(), 0);
        });
        return count == null ? 0 : count;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, null, statement -> {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return exists("KSQL_USERTABLES", tableName);
    }

    private static boolean exists(String ksqlView, String name) {
        String sql = "KSQL_USERTABLES".equalsIgnoreCase(ksqlView)
                ? "select 1 from INFORMATION_SCHEMA.TABLES where upper(TABLE_NAME) = upper(?)"
                : "select 1 from INFORMATION_SCHEMA.INDEXES where upper(INDEX_NAME) = upper(?)";
        return run(sql, new Object[]{name}, statement -> {
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        });
    }

    private interface Work<T> {
        T apply(PreparedStatement statement) throws Exception;
    }

    private static <T> T run(String sql, Object[] params, Work<T> work) {
        Matcher guard = IF_NOT_EXISTS.matcher(sql);
        if (guard.matches()) {
            if (exists(guard.group(1), guard.group(2))) {
                return null;
            }
            sql = guard.group(3);
        }
        Matcher alterPk = ALTER_PK.matcher(sql);
        if (alterPk.matches()) {
            sql = "ALTER TABLE " + alterPk.group(2) + " ADD CONSTRAINT " + alterPk.group(1) + " PRIMARY KEY (" + alterPk.group(3) + ")";
        }
        sql = sql.trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        Connection txConnection = TX.currentConnection();
        Connection connection = null;
        try {
            connection = txConnection != null ? txConnection : openConnection();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return work.apply(statement);
            }
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            if (txConnection == null && connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Boolean) {
                param = (Boolean) param ? "1" : "0";
            } else if (param instanceof java.util.Date && !(param instanceof Timestamp)) {
                param = new Timestamp(((java.util.Date) param).getTime());
            }
            statement.setObject(i + 1, param);
        }
    }
}
