// Stand-in for the host platform's kd.bos.db.tx.TXHandle: one JDBC connection per database URL, without auto-commit, until close.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public final class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Map<String, Connection> connections = new HashMap<>();
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    /** The transaction's connection to url, opened at first use; the caller leaves it open. */
    public Connection connection(String url) throws SQLException {
        if (outer != null) {
            return outer.connection(url);
        }
        Connection c = connections.get(url);
        if (c == null) {
            c = DriverManager.getConnection(url);
            c.setAutoCommit(false);
            connections.put(url, c);
        }
        return c;
    }

    /** A joined handle does nothing here; the outermost commits, or rolls back once marked, and ends the transaction. */
    @Override
    public void close() {
        if (outer != null) {
            return;
        }
        TX.CURRENT.remove();
        for (Connection c : connections.values()) {
            try (c) {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Transaction end failed: " + e.getMessage(), e);
            }
        }
    }
}
