// Stand-in for the host platform: one level of a thread-bound transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 事务句柄。关闭时，开启事务的句柄提交，标记过回滚则回滚；加入的句柄把回滚标记交给开启者。
 */
public class TXHandle implements AutoCloseable {

    final Connection connection;

    /** The handle that began the transaction; itself when it began one. */
    private final TXHandle owner;

    /** The thread's handle before this one, restored on close. */
    private final TXHandle previous;

    private boolean rollback;

    private boolean closed;

    TXHandle(Connection connection, TXHandle previous) {
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db.tx", e.getMessage()));
        }
        this.connection = connection;
        this.owner = this;
        this.previous = previous;
        TX.CURRENT.set(this);
    }

    TXHandle(TXHandle joined) {
        this.connection = joined.connection;
        this.owner = joined.owner;
        this.previous = joined;
        TX.CURRENT.set(this);
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.CURRENT.set(previous);
        if (owner != this) {
            return;
        }
        try (Connection conn = connection) {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db.tx", e.getMessage()));
        }
    }
}
