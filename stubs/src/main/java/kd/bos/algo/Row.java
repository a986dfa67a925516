// Stand-in for the host platform: one row of a data set.
package kd.bos.algo;

import java.util.Date;

/**
 * 数据行，字段名不区分大小写。
 */
public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
