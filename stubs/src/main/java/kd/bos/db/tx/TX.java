// Stand-in for the host platform: thread-bound transactions on the embedded database.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DB;

/**
 * 事务。requiresNew 开启新事务；required 加入当前线程的事务，没有时开启新事务。
 */
public class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        return new TXHandle(DB.connect(), CURRENT.get());
    }

    public static TXHandle required() {
        TXHandle current = CURRENT.get();
        return current == null ? requiresNew() : new TXHandle(current);
    }

    /**
     * The connection of the thread's current transaction, or null outside one. Used by DB.
     */
    public static Connection currentConnection() {
        TXHandle current = CURRENT.get();
        return current == null ? null : current.connection;
    }
}
