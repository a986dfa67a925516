// Stand-in for the host platform: array helper.
package kd.bos.dataentity.utils;

/**
 * 数组工具。
 */
public class ArrayUtils {

    @SafeVarargs
    public static <T> T[] toArray(T... items) {
        return items;
    }
}
