package kd.bos.permission.enums;

import kd.bos.permission.cache.util.AppendPermByAdminUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.cache.util.UpgradeRoleDataRuleNewModelUtil;
import kd.bos.permission.servicehelper.upgrade.AdminPswStrategyUpgradeService;

/**
 * 权限升级预处理的类型，及处理它的类。类型即常量名。
 */
public enum EnumsPermUpgradeType {

    APPENDPERMITEM_ENTPERMITEM2ENTPERMITEM(AppendPermItemAuthUpgradeUtil.class),
    APPENDPERMITEM_APP2ORIAPP(AppendPermItemAuthByAppUpgradeUtil.class),
    APPENDPERMITEM_APPENT2APPENT(AppendPermByAppEntNumMapAuthorizeUtil.class),
    APPENDPERMITEM_BYADMIN(AppendPermByAdminUpgradeUtil.class),
    APPENDPERMITEM_SUREAPPENTPERMITEM(AppendPermBySureAppEntPermItemUtil.class),
    COMROLE_DATARULE_MODEL_UPGRADE(UpgradeRoleDataRuleNewModelUtil.class),
    ADMINPWDSCHEME_UPPER(AdminPswStrategyUpgradeService.class),
    /** 未识别的类型 */
    ILLEGAL(null);

    private final String handler;

    EnumsPermUpgradeType(Class<?> handler) {
        this.handler = handler == null ? null : handler.getName();
    }

    /**
     * 按类型取枚举，未识别时为 ILLEGAL
     */
    public static EnumsPermUpgradeType fromType(String type) {
        for (EnumsPermUpgradeType one : values()) {
            if (one != ILLEGAL && one.name().equals(type)) {
                return one;
            }
        }
        return ILLEGAL;
    }

    /**
     * 类型
     */
    public String getType() {
        return name();
    }

    /**
     * 处理类的类名
     */
    public String getHandler() {
        return handler;
    }

    /**
     * 是否未识别的类型
     */
    public boolean illegal() {
        return this == ILLEGAL;
    }
}
