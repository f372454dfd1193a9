// Stand-in for the host platform's kd.bos.db.DBRoute: names a database.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey == null || routeKey.isBlank() ? "default" : routeKey.trim();
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    String routeKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute other && other.routeKey.equals(routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey.hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
