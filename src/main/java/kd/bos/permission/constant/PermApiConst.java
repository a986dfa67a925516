package kd.bos.permission.constant;

/**
 * 权限接口常量
 */
public class PermApiConst {

    /**
     * 三员策略方案：系统管理员的策略分录标识
     */
    public static final Long THREE_STRATEGY_1_ADMIN_ENTRYID = 301L;

    /**
     * 三员策略方案：安全管理员的策略分录标识
     */
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 303L;
}
