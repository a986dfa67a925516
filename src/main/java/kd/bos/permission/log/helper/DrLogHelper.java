package kd.bos.permission.log.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据规则的权限日志
 */
public class DrLogHelper {

    /**
     * 数据规则方案的快照（JSON），记入日志的保存前/后数据
     *
     * @param drId   方案id；为空或 0（新方案）时快照为空串
     * @param lang   语言（文本取存储的当前语言）
     * @param after  是否保存后的快照（前后快照内容相同，取当时的方案）
     * @param extend 附加说明，不记入快照
     * @return 快照
     */
    public static String drEventImage(Long drId, String lang, boolean after, String extend) {
        DynamicObject dataRule = drId == null || drId == 0L ? null : BusinessDataServiceHelper.loadSingle(drId, "perm_datarule");
        if (dataRule == null) {
            return "";
        }
        return JSON.toJSONString(PermLogUtil.image(dataRule, "number", "name", "description", "bizapp", "entity",
            "isdetail", "enable", "rule"));
    }
}
