/*
 * Builds permission log rows. image and joinedRows reduce DynamicObjects to ordered snapshots of
 * chosen properties. saveDiff compares one object's snapshot before save with its snapshot after
 * save. addPermLogs turns the per-object diffs into rows and submits them in one batch. Callers
 * keep two maps of id to snapshot, one filled before saving and one after, run each id through
 * saveDiff, and pass the resulting id-to-diff map to addPermLogs with the request metadata. The
 * operator's user and org are read from the current RequestContext when rows are built.
 */
package kd.bos.permission.log.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.req.PermLogReq;

/**
 * 权限日志工具
 */
public class PermLogUtil {

    /**
     * 新的权限日志编号
     */
    public static String getPermLogFnumber() {
        // Each call draws a fresh string id from DB.genStringId for the t_bd_log table.
        return DB.genStringId("t_bd_log");
    }

    /**
     * 对象的日志快照：所列属性的值，引用取其编码
     *
     * @param obj   对象
     * @param props 属性
     * @return 属性 -> 值（保持所列顺序）
     */
    public static Map<String, Object> image(DynamicObject obj, String... props) {
        // The LinkedHashMap keeps the properties in the order given, and joinedRows relies on that
        // order when it joins values.
        Map<String, Object> image = new LinkedHashMap<>();
        for (String prop : props) {
            Object value = obj.get(prop);
            // A referenced DynamicObject is reduced to its number, so two snapshots compare by
            // that code; other values, including null, are kept as read.
            image.put(prop, value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value);
        }
        return image;
    }

    /**
     * 多行的日志快照：每行为所列属性的值（引用取其编码）以 "|" 连接，排序
     *
     * @param rows  行
     * @param props 属性
     * @return 排好序的行
     */
    public static List<String> joinedRows(List<DynamicObject> rows, String... props) {
        List<String> joined = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // String.valueOf turns a null value into "null"; for example, props a,b with values 1
            // and null become "1|null".
            joined.add(image(row, props).values().stream().map(String::valueOf).collect(Collectors.joining("|")));
        }
        // Sorting makes the result independent of row order, so two row lists with the same
        // content produce equal lists.
        Collections.sort(joined);
        return joined;
    }

    /**
     * 一个对象保存前后的差异：两个快照中值不同的各项
     *
     * @param id    对象id
     * @param pre   保存前的快照，对象id -> 快照；新建的对象没有
     * @param after 保存后的快照，对象id -> 快照
     * @return 项 -> {pre: 保存前的值, after: 保存后的值}
     */
    public static Map<String, Object> saveDiff(String id, Map<String, Object> pre, Map<String, Object> after) {
        // A null map or an absent id gives an empty snapshot, so a newly created object diffs
        // every after-value against null.
        Map<String, Object> preImage = image(pre, id);
        Map<String, Object> afterImage = image(after, id);
        // The union covers items present on only one side: keys from before come first, then keys
        // that appear only after.
        Set<String> keys = new LinkedHashSet<>(preImage.keySet());
        keys.addAll(afterImage.keySet());
        Map<String, Object> diff = new LinkedHashMap<>(keys.size());
        for (String key : keys) {
            // Objects.equals treats two nulls as equal; for example, pre {name:A, enable:1} and
            // after {name:B, enable:1} yield {name:{pre:A, after:B}}.
            if (!Objects.equals(preImage.get(key), afterImage.get(key))) {
                Map<String, Object> change = new LinkedHashMap<>(2);
                change.put("pre", preImage.get(key));
                change.put("after", afterImage.get(key));
                diff.put(key, change);
            }
        }
        return diff;
    }

    /**
     * 为每个有差异的对象记一条权限日志：操作对象为该对象，diff_content 为其差异（压缩的 JSON），
     * pre_data 为 preData 中该对象的操作前信息。
     *
     * @param permLogReq  权限日志参数
     * @param ids         对象id
     * @param diffMap     对象id -> 差异
     * @param preData     对象id -> 操作前信息，可为空
     * @param numberNames 对象id -> {编码, 名称}；没有的对象编码与名称为空
     * @throws JsonProcessingException 信息不能写成 JSON 时
     */
    public static void addPermLogs(PermLogReq permLogReq, Set<String> ids, Map<String, Map<String, Object>> diffMap,
                                   Map<String, Object> preData, Map<String, String[]> numberNames) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // Rows are collected first and submitted together at the end.
        List<Map<String, Object>> list = new ArrayList<>(ids.size());
        for (String id : ids) {
            Map<String, Object> diff = diffMap.get(id);
            // Ids with no entry, or with an empty diff, are skipped, so unchanged objects produce
            // no log row.
            if (null == diff || diff.isEmpty()) {
                continue;
            }
            // A missing entry falls back to an array of two nulls, which makes op_item_number and
            // op_item_name null.
            String[] numberName = numberNames.getOrDefault(id, new String[2]);
            Object pre = null == preData ? null : preData.get(id);
            Map<String, Object> map = new HashMap<>(20);
            // When the request marks the number as self-generated, its one number is reused for
            // every row in this batch; otherwise each row gets a fresh number.
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : getPermLogFnumber());
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());
            map.put("cloud_id", permLogReq.getCloudId());
            map.put("app_id", permLogReq.getAppId());
            map.put("form_identity", permLogReq.getFormIdentity());
            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());
            map.put("op_item_id", id);
            map.put("op_item_number", numberName[0]);
            map.put("op_item_name", numberName[1]);
            // pre_data is plain JSON while diff_content is compressed; a Jackson failure on any id
            // aborts the whole call before anything is submitted.
            map.put("pre_data", null == pre ? null : mapper.writeValueAsString(pre));
            map.put("diff_content", StrUtil.compress(mapper.writeValueAsString(diff)));
            // The operator's user and org come from the current RequestContext on each row.
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            list.add(map);
        }
        // Nothing is submitted when no id had a diff.
        if (!list.isEmpty()) {
            // All rows go into a single BDLogInfo of the PERM log type.
            BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
        }
    }

    /**
     * Fetches one object's snapshot from an id-to-snapshot map and returns an empty map for a null
     * map or a missing id. The cast to Map is checked at runtime, so a stored value that is not a
     * Map fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> image(Map<String, Object> images, String id) {
        Object image = null == images ? null : images.get(id);
        return null == image ? new HashMap<>(0) : (Map<String, Object>) image;
    }
}
