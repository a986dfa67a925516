package kd.bos.permission.cache.util;

/**
 * 权限日志工具
 */
public class PermLogUtil {

    /**
     * 新的权限日志编号，与 {@link kd.bos.permission.log.util.PermLogUtil#getPermLogFnumber()} 相同
     */
    public static String getPermLogFnumber() {
        return kd.bos.permission.log.util.PermLogUtil.getPermLogFnumber();
    }
}
