package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 字段权限方案的权限日志
 */
public class FieldPermSchemeLogHelper {

    /**
     * 方案的快照（JSON），记入日志的保存前/后数据
     *
     * @param schemeId 方案id；为空或 0（新方案）时快照为空串
     * @param after    是否保存后的快照（前后快照内容相同，取当时的方案）
     * @return 快照
     */
    public static String snapshot(Long schemeId, boolean after) {
        DynamicObject scheme = schemeId == null || schemeId == 0L ? null : BusinessDataServiceHelper.loadSingle(schemeId, "perm_fieldscheme");
        if (scheme == null) {
            return "";
        }
        Map<String, Object> image = PermLogUtil.image(scheme, "number", "name", "ent", "app", "fieldfrom",
            "controlfieldtype", "controlmode", "enable", "desc", "issystem", "sensitive");
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject entry : scheme.getDynamicObjectCollection("fieldperm_entry")) {
            fields.add(PermLogUtil.image(entry, "fieldperm_fieldnum", "fieldperm_rowcondition"));
        }
        image.put("fieldperm_entry", fields);
        return JSON.toJSONString(image);
    }
}
