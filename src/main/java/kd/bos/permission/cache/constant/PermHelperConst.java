package kd.bos.permission.cache.constant;

/**
 * 权限辅助常量
 */
public class PermHelperConst {

    /**
     * 一万：分批处理时每批的条数
     */
    public static final int CONST_10000 = 10000;
}
