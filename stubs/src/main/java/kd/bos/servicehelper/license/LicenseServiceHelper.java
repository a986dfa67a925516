// Stand-in for the host platform: the licence server, which here refuses every request.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 许可服务。这里没有许可服务器：每次分配都被拒绝，不分配任何许可。
 */
public class LicenseServiceHelper {

    private static final Log LOG = LogFactory.getLog(LicenseServiceHelper.class);

    /**
     * 按应用及业务对象为用户分配许可分组；总是拒绝。
     */
    public static void addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjs) {
        LOG.warn("licence refused: no licence server for users " + userIds + " and " + bizAppAndObjs);
    }
}
