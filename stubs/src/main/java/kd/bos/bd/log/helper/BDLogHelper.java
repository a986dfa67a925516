// Stand-in for the host platform: writes business-data logs to the host's log table t_bd_log.
package kd.bos.bd.log.helper;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 基础资料日志：每条日志一行，fcontent 为其全部字段的 JSON，可按 flogtype、fnumber 读回。
 */
public class BDLogHelper {

    public static void addBDLog(BDLogInfo info) {
        for (Map<String, Object> data : info.getDatas()) {
            Object number = data.get("number");
            DB.execute(DBRoute.base, "INSERT INTO t_bd_log (fid, flogtype, fnumber, fcontent) VALUES (?, ?, ?, ?)",
                new Object[]{DB.nextId(), info.getType(), number == null ? null : number.toString(),
                    JSON.toJSONString(data, SerializerFeature.WriteMapNullValue)});
        }
    }
}
