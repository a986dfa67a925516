// Stand-in for the host platform: the licence server, which here refuses every request.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 许可服务。替身没有许可：每次分配都被拒绝，不分配任何许可。
 */
public class LicenseServiceHelper {

    private static final Log log = LogFactory.getLog(LicenseServiceHelper.class);

    /**
     * 按应用与业务对象给用户分配许可分组；被拒绝，只记一条警告。
     */
    public static void addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntityMap) {
        log.warn("licence refused: no licence for users {} on {}", userIds, appEntityMap);
    }
}
