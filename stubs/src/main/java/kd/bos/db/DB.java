// Stand-in for the host platform: runs SQL on one embedded H2 database that serves every route.
package kd.bos.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 数据库访问。系统属性 db.url 指定数据库，默认内存库；首次使用时执行平台与权限模块的建表脚本和预置数据。
 * 在事务中（{@link TX}）使用事务连接，否则每次调用自动提交。
 */
public class DB {

    /** Scripts run on first use, in this order; a missing one is skipped. */
    private static final String[] SCRIPTS = {"db/host.sql", "db/permission.sql", "db/permission-data.sql"};

    private static volatile boolean initialized;

    private interface SqlWork<T> {
        T run(Connection conn) throws Exception;
    }

    /**
     * Opens a new connection to the database, creating the schema on first use. Used by TX.
     */
    public static Connection connect() {
        try {
            String url = System.getProperty("db.url", "jdbc:h2:mem:permission;DB_CLOSE_DELAY=-1");
            if (!initialized) {
                synchronized (DB.class) {
                    if (!initialized) {
                        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
                            for (String script : SCRIPTS) {
                                try (InputStream in = DB.class.getClassLoader().getResourceAsStream(script)) {
                                    if (in != null) {
                                        stmt.execute("RUNSCRIPT FROM 'classpath:/" + script + "' CHARSET 'UTF-8'");
                                    }
                                }
                            }
                        }
                        initialized = true;
                    }
                }
            }
            return DriverManager.getConnection(url);
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, null);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, null)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * The algoKey is not used here, and ListDataSet.of builds the DataSet before the result set
     * and its connection close, unlike the platform, whose DataSet keeps reading the query's rows
     * until the caller closes it.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, ListDataSet::of);
    }

    /**
     * A new string id from the database's id sequence.
     */
    public static String genStringId(String tableName) {
        return Long.toString(nextId(), 36).toUpperCase();
    }

    /**
     * The next value of the id sequence; ORM hands these out as long ids.
     */
    public static long nextId() {
        return query(DBRoute.base, "select next value for t_id_seq", rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    private static <T> T run(SqlWork<T> work) {
        Connection txConn = TX.currentConnection();
        try {
            if (txConn != null) {
                return work.run(txConn);
            }
            try (Connection conn = connect()) {
                return work.run(conn);
            }
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        // H2 reads the JDBC timestamp escape only with a space after "ts".
        PreparedStatement ps = conn.prepareStatement(sql.replace("{ts'", "{ts '"));
        bind(ps, params);
        return ps;
    }

    /**
     * Booleans are stored as '1'/'0', as the module's SQL compares them.
     */
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            }
            ps.setObject(i + 1, value);
        }
    }

    private static KDException fail(Exception e) {
        return e instanceof KDException ? (KDException) e : new KDException(e, new ErrorCode("bos.db", e.getMessage()));
    }
}
