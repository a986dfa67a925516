// Stand-in for the host platform: writes the operation log to its table.
package kd.bos.servicehelper.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.api.AppLogInfo;

/**
 * 操作日志服务，写入 t_log_operation；在自己的事务中写入，调用方回滚时日志仍在。
 */
public class LogServiceHelper {

    public static void addLog(AppLogInfo info) {
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(DBRoute.base, "insert into t_log_operation (fid, fuserid, forgid, foptime, fopname, fopdescription, "
                + "fclienttype, fclientip) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{DB.nextId(), info.getUserID(),
                info.getOrgID(), info.getOpTime(), info.getOpName(), info.getOpDescription(), info.getClientType(), info.getClientIP()});
        }
    }
}
