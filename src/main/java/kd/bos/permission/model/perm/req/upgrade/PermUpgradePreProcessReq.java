/*
 * Holds one upgrade pre-process request as a raw type string plus a parameter map, both filled
 * through setters. The type is turned into EnumsPermUpgradeType only when it is read.
 */
package kd.bos.permission.model.perm.req.upgrade;

import java.util.Map;

import kd.bos.permission.enums.EnumsPermUpgradeType;

/**
 * 权限升级预处理的一个请求，例如
 * {"type":"APPENDPERMITEM_BYADMIN","paramMap":{"needAppendPermList":[[...]],"justPreSet3Power":false}}
 */
public class PermUpgradePreProcessReq {

    private String type;

    private Map<String, Object> paramMap;

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 升级类型，未识别时为 ILLEGAL
     */
    public EnumsPermUpgradeType getEnumsPermUpgradeType() {
        // The type is converted anew on each call, so a later setType is reflected at once.
        return EnumsPermUpgradeType.fromType(type);
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
