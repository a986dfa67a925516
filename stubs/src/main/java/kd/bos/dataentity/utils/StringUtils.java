// Stand-in for the host platform: blank checks on any value.
package kd.bos.dataentity.utils;

/**
 * 字符串工具：null 或 toString() 只含空白即为空。
 */
public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
