// Stand-in for the host platform's kd.bos.db.DB: raw SQL with positional parameters, run on an in-memory H2 database per route.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

/**
 * Each route is the H2 in-memory database at {@link #url(DBRoute)}, opened without user name or password;
 * whoever creates the schema connects the same way. SQL errors come out as IllegalStateException.
 */
public class DB {

    private DB() {
    }

    /** The JDBC URL of the route's database: jdbc:h2:mem:&lt;route&gt;;DB_CLOSE_DELAY=-1 (kept while the JVM runs). */
    public static String url(DBRoute route) {
        return "jdbc:h2:mem:" + route.routeKey() + ";DB_CLOSE_DELAY=-1";
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection c = null;
        try {
            c = connect(route);
            try (PreparedStatement ps = prepare(c, sql, params);
                 ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw failure(sql, e);
        } finally {
            release(c);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        Connection c = null;
        try {
            c = connect(route);
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        } finally {
            release(c);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Connection c = null;
        try {
            c = connect(route);
            return batch(c, sql, params);
        } catch (SQLException e) {
            throw failure(sql, e);
        } finally {
            release(c);
        }
    }

    private static int[] batch(Connection c, String sql, List<Object[]> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            if (params == null || params.isEmpty()) {
                return new int[0];
            }
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        }
    }

    /** The thread's transaction connection (see {@link TX}), else a new one. */
    private static Connection connect(DBRoute route) throws SQLException {
        TXHandle tx = TX.current();
        return tx != null ? tx.connection(url(route)) : DriverManager.getConnection(url(route));
    }

    /** Closes c unless it belongs to the thread's transaction, which closes it at its end. */
    private static void release(Connection c) {
        if (c == null || TX.current() != null) {
            return;
        }
        try {
            c.close();
        } catch (SQLException e) {
            throw new IllegalStateException("Close failed: " + e.getMessage(), e);
        }
    }

    /** count new unique ids (the table name does not matter here). */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date d && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
                p = new Timestamp(d.getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    private static RuntimeException failure(String sql, Exception e) {
        if (e instanceof RuntimeException r) {
            return r;
        }
        return new IllegalStateException("SQL failed: " + sql + " (" + e.getMessage() + ")", e);
    }
}
