// Stand-in for the host platform: the compare operators of a filter.
package kd.bos.orm.query;

/**
 * 过滤比较符。
 */
public class QCP {

    public static final String equals = "=";

    public static final String in = "in";
}
