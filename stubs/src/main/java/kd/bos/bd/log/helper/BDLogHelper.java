// Stand-in for the host platform: writes business-data logs to the host's log table.
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 业务数据日志：每行一条记录，存于 t_bd_log（flogtype 为类型，fcontent 为该行字段值的 JSON）。
 */
public class BDLogHelper {

    public static void addBDLog(BDLogInfo info) {
        List<Object[]> params = new ArrayList<>();
        for (Map<String, Object> row : info.getRows()) {
            params.add(new Object[]{DB.nextId(), info.getLogType(), JSON.toJSONString(row)});
        }
        DB.executeBatch(DBRoute.base, "insert into t_bd_log (fid, flogtype, fcontent) values (?, ?, ?)", params);
    }
}
