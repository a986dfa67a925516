/*
 * After user direct permissions are saved, gathers the added items per user and kind and clears
 * the permission cache. When logging applies, it writes one permission-log row per user, whose
 * after_data is those items as JSON. afterMainEntitySave drives the path, collect fills the
 * per-user map, and MAPPER serializes each user's part.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户直接权限服务
 */
public class UserDirectPermService extends CommonService implements IPermExt {

    private static final Log log = LogFactory.getLog(UserDirectPermService.class);

    /** The log images hold the items' fields as they are, getters or not. */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    /**
     * 用户直接权限新增后的处理：清除权限缓存；启用权限日志且请求要求记日志时，为每个新增了权限的用户记一条权限日志，
     * 其操作后数据为新增的各类权限。
     *
     * @param req 请求，为 UserDirectPermAfterSaveReq
     * @return 处理结果
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq req) {
        // The request must be a UserDirectPermAfterSaveReq; any other type fails this cast.
        UserDirectPermAfterSaveReq saveReq = (UserDirectPermAfterSaveReq) req;
        // Sorted maps order the log rows by user id and the kinds inside each after_data
        // alphabetically: dataRule, dataRuleProp, fieldPerm, fieldPermScheme, funcPerm.
        Map<Long, Map<String, Object>> userAddMap = new TreeMap<>();
        collect(userAddMap, "funcPerm", saveReq.getAddUserUFDMap());
        collect(userAddMap, "fieldPerm", saveReq.getAddUFPDMap());
        collect(userAddMap, "fieldPermScheme", saveReq.getAddUFPSMap());
        collect(userAddMap, "dataRule", saveReq.getAddUDRMap());
        collect(userAddMap, "dataRuleProp", saveReq.getAddUDRPRMap());
        // With nothing added, there is no cache clear and no log.
        if (userAddMap.isEmpty()) {
            return PermResult.ok();
        }
        // The cache is cleared before the log checks, so it happens even when no log is written.
        CacheMrg.clearAllCache();
        PermLogReq logReq = req.getPermLogReq();
        if (null == logReq || !logReq.getSignPermLog() || !PermCommonUtil.isEnablePermLog()) {
            return PermResult.ok();
        }
        Map<Long, DynamicObject> users = new HashMap<>(userAddMap.size());
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,number,name",
                new QFilter[]{new QFilter("id", "in", userAddMap.keySet())})) {
            users.put(user.getLong("id"), user);
        }
        List<Map<String, Object>> rows = new ArrayList<>(userAddMap.size());
        try {
            for (Map.Entry<Long, Map<String, Object>> userAdd : userAddMap.entrySet()) {
                DynamicObject user = users.get(userAdd.getKey());
                Map<String, Object> row = new HashMap<>(16);
                // Each row takes its own log number.
                row.put("number", PermLogUtil.getPermLogFnumber());
                row.put("busi_from", logReq.getBusiFrom());
                row.put("busi_type", logReq.getBusiType());
                row.put("app_id", req.getCurAppNum());
                row.put("form_identity", logReq.getFormIdentity());
                row.put("op", logReq.getOp());
                row.put("opbtn", logReq.getOpbtn());
                row.put("interface_method", logReq.getInterfaceMethod());
                row.put("op_item_id", userAdd.getKey());
                // A user missing from bos_user still gets a row, with null number and name.
                row.put("op_item_number", null == user ? null : user.getString("number"));
                row.put("op_item_name", null == user ? null : user.getString("name"));
                row.put("after_data", MAPPER.writeValueAsString(userAdd.getValue()));
                rows.add(row);
            }
        } catch (JsonProcessingException e) {
            // A serialization failure on any user drops every row of the batch and returns a
            // failure. The cache has already been cleared by then.
            log.warn("UserDirectPermService.afterMainEntitySave error.", e);
            return PermResult.fail(e.getMessage());
        }
        BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), rows, true));
        return PermResult.ok();
    }

    /** Puts each user's added items of one kind under that kind's key. */
    private static void collect(Map<Long, Map<String, Object>> userAddMap, String kind,
                                Map<Long, ? extends Set<?>> addMap) {
        if (null == addMap) {
            return;
        }
        addMap.forEach((userId, items) -> {
            // Null or empty sets are skipped, so a user enters the map only with an added item.
            // afterMainEntitySave relies on this when it treats an empty map as nothing added.
            if (null != items && !items.isEmpty()) {
                userAddMap.computeIfAbsent(userId, k -> new TreeMap<>()).put(kind, items);
            }
        });
    }
}
