package kd.bos.permission.cache.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.db.DB;

/**
 * 权限日志工具
 */
public class PermLogUtil {

    /**
     * 新的权限日志编号：时间加上库中序号，不会重复
     */
    public static String getPermLogFnumber() {
        return "PERMLOG" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + DB.nextId();
    }
}
