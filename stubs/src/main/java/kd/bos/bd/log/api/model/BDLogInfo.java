// Stand-in for the host platform: a batch of business-data log rows of one type.
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

/**
 * 基础资料日志：类型与各条日志（字段名 -> 值）。第三个参数许平台稍后写入，替身总是立即写入。
 */
public class BDLogInfo {

    private final String type;

    private final List<Map<String, Object>> datas;

    public BDLogInfo(String type, List<Map<String, Object>> datas, boolean async) {
        this.type = type;
        this.datas = datas;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getDatas() {
        return datas;
    }
}
