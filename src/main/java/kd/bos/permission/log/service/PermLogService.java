/*
 * Turns a business type code into a PermLogBusiType, but only for codes found in a fixed set of
 * six.
 */
package kd.bos.permission.log.service;

import java.util.Set;

import kd.bos.permission.log.model.PermLogBusiType;

/**
 * 权限日志服务
 */
public class PermLogService {

    /**
     * 权限日志的业务类型编码
     */
    private static final Set<String> BUSI_TYPES = Set.of("fps_add_save", "fps_modify_save", "dr_add_save", "dr_modify_save",
        "common_role_assignorguser", "busi_role_assignuser");

    /**
     * 按编码取日志业务类型
     *
     * @param code 业务类型编码
     * @return 业务类型；未知编码为 null
     */
    public static PermLogBusiType getPermLogBusiType(String code) {
        // Unknown codes give null, so callers must check before using the result; each known code
        // gets a new wrapper on every call.
        return BUSI_TYPES.contains(code) ? new PermLogBusiType(code) : null;
    }
}
