package kd.bos.ksql.shell;

/**
 * Stand-in for the platform's KSQL JDBC driver class; the DB stand-in runs the KSQL itself.
 */
public class Driver {
}
