// Stand-in for the host platform: reads a JDBC result set into a value.
package kd.bos.db;

import java.sql.ResultSet;

/**
 * 结果集处理器。
 */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
