// Stand-in for the host platform's kd.bos.db.DBRoute: names a database.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    String routeKey() {
        return routeKey;
    }
}
