package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务角色服务：保存前后映像的差异与权限日志
 */
public class BusiRoleService {

    private static final Log log = LogFactory.getLog(BusiRoleService.class);

    /**
     * 一个业务角色保存前后的差异：有变化的属性记 {pre, after}，分录记 {add, del}
     *
     * @param id    业务角色id
     * @param pre   保存前映像（业务角色id -> 映像），新角色时为空
     * @param after 保存后映像
     * @return 属性 -> 差异；没有变化时为空
     */
    public Map<String, Object> getSaveDiffMap(String id, Map<String, Object> pre, Map<String, Object> after) {
        Map<String, Object> preImage = image(pre, id);
        Map<String, Object> afterImage = image(after, id);
        Set<String> keys = new LinkedHashSet<>(preImage.keySet());
        keys.addAll(afterImage.keySet());
        Map<String, Object> diff = new LinkedHashMap<>();
        for (String key : keys) {
            Object preValue = preImage.get(key);
            Object afterValue = afterImage.get(key);
            if (Objects.equals(preValue, afterValue)) {
                continue;
            }
            Map<String, Object> change = new LinkedHashMap<>(2);
            if (preValue instanceof Collection || afterValue instanceof Collection) {
                List<Object> preList = list(preValue);
                List<Object> afterList = list(afterValue);
                change.put("add", ListUtil.removeAll(afterList, preList));
                change.put("del", ListUtil.removeAll(preList, afterList));
            } else {
                change.put("pre", preValue);
                change.put("after", afterValue);
            }
            diff.put(key, change);
        }
        return diff;
    }

    /**
     * 记录业务角色保存或删除的权限日志：每个有差异的角色一条。未启用权限日志时不记。
     *
     * @param permLogReq 日志参数
     * @param ids        业务角色id
     * @param diffMap    业务角色id -> 差异（getSaveDiffMap）
     * @param pre        保存前映像（业务角色id -> 映像）
     */
    public void saveOrDelPermLog(PermLogReq permLogReq, Set<String> ids, Map<String, Map<String, Object>> diffMap,
                                 Map<String, Object> pre) {
        if (null == permLogReq || null == diffMap || !PermCommonUtil.isEnablePermLog()) {
            return;
        }
        try {
            List<Map<String, Object>> list = new ArrayList<>(ids.size());
            for (String id : ids) {
                Map<String, Object> diff = diffMap.get(id);
                if (null == diff || diff.isEmpty()) {
                    continue;
                }
                // A deleted role is named from its image before the change.
                DynamicObject role = QueryServiceHelper.queryOne("perm_busirole", "number, name",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
                Map<String, Object> preImage = image(pre, id);
                Map<String, Object> diffWithLang = new LinkedHashMap<>(diff);
                diffWithLang.put("langStr", RequestContext.get().getLang().name());
                Map<String, Object> map = new HashMap<>(24);
                map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
                map.put("busi_from", permLogReq.getBusiFrom());
                map.put("busi_type", permLogReq.getBusiType());
                map.put("cloud_id", permLogReq.getCloudId());
                map.put("app_id", permLogReq.getAppId());
                map.put("form_identity", permLogReq.getFormIdentity());
                map.put("op", permLogReq.getOp());
                map.put("opbtn", permLogReq.getOpbtn());
                map.put("interface_method", permLogReq.getInterfaceMethod());
                map.put("op_item_id", id);
                map.put("op_item_number", null == role ? preImage.get("number") : role.getString("number"));
                map.put("op_item_name", null == role ? preImage.get("name") : role.getString("name"));
                map.put("pre_data", preImage.isEmpty() ? "" : JSON.toJSONString(preImage));
                map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffWithLang)));
                map.put("oper_id", RequestContext.get().getCurrUserId());
                map.put("oper_org_id", RequestContext.get().getOrgId());
                map.put("oper_time", permLogReq.getOperTime());
                map.put("client_type", permLogReq.getClientType());
                map.put("client_ip", permLogReq.getClientIp());
                map.put("client_name", permLogReq.getClientType());
                list.add(map);
            }
            if (!list.isEmpty()) {
                BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
            }
        } catch (Exception e) {
            // A log that cannot be written never fails the save it records.
            log.warn("BusiRoleService.saveOrDelPermLog error.", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> image(Map<String, Object> images, String id) {
        Object image = null == images ? null : images.get(id);
        return image instanceof Map ? (Map<String, Object>) image : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof Collection ? new ArrayList<>((Collection<Object>) value) : new ArrayList<>(0);
    }
}
