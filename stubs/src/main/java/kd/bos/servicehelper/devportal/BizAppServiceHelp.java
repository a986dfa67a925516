// Stand-in for the host platform: the business applications that forms belong to.
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 业务应用服务。
 */
public class BizAppServiceHelp {

    /**
     * 表单所属应用的 id；没有该表单时为 null。
     */
    public static String getAppIdByFormNum(String formNum) {
        return DB.query(DBRoute.meta, "SELECT fbizappid FROM t_meta_entityobject WHERE fnumber = ?", new Object[]{formNum},
            rs -> rs.next() ? rs.getString(1) : null);
    }
}
