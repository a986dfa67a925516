// Stand-in for the host platform: resource lookup, which returns the given default text.
package kd.bos.dataentity.resource;

/**
 * 多语言资源，返回传入的默认文本。
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }

    /**
     * 有参数时按 String.format 格式化。
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
