// Stand-in for the host platform: the tenant's initial version, read from a setting.
package kd.bos.servicehelper.portal;

/**
 * 租户的初始版本，取系统属性 tenant.initial.version；未设置时不是任何版本。
 */
public class InitailVersionServiceHelper {

    public static boolean isInitailVersion(int version) {
        return String.valueOf(version).equals(System.getProperty("tenant.initial.version"));
    }
}
