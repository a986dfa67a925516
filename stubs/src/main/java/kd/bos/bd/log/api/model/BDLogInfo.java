// Stand-in for the host platform: a batch of business-data log rows of one type.
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

/**
 * 业务数据日志：类型及各行的字段值。async 为是否异步写入；这里总是立即写入。
 */
public class BDLogInfo {

    private final String logType;

    private final List<Map<String, Object>> rows;

    public BDLogInfo(String logType, List<Map<String, Object>> rows, boolean async) {
        this.logType = logType;
        this.rows = rows;
    }

    public String getLogType() {
        return logType;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
