// Stand-in for the host platform: database routes, all served by one embedded database.
package kd.bos.db;

/**
 * 数据库路由。
 */
public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");

    public static final DBRoute basedata = new DBRoute("basedata");

    public static final DBRoute permission = new DBRoute("permission");

    public static final DBRoute workflow = new DBRoute("workflow");

    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
