package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.req.PermLogReq;

/**
 * 通用角色服务：角色保存、删除后的权限日志
 */
public class ComRoleService {

    /**
     * 角色保存前后的差异：快照（{@link PermRoleLogHelper#commRoleEventImage}）中值不同的各项
     *
     * @param roleId 角色id
     * @param pre 保存前的快照，角色id -> 快照；新建的角色没有
     * @param after 保存后的快照
     * @return 项 -> {pre: 保存前的值, after: 保存后的值}
     */
    public Map<String, Object> getSaveDiffMap(String roleId, Map<String, Object> pre, Map<String, Object> after) {
        Map<String, Object> preImage = image(pre, roleId);
        Map<String, Object> afterImage = image(after, roleId);
        Set<String> keys = new LinkedHashSet<>(preImage.keySet());
        keys.addAll(afterImage.keySet());
        Map<String, Object> diff = new LinkedHashMap<>(keys.size());
        for (String key : keys) {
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
     * 记角色保存或删除的权限日志，每个角色一条：操作前后的快照（操作后的取当前数据）与压缩的差异。
     * 请求不要求记日志时不记。
     *
     * @param req 日志请求
     * @param roleIds 角色id
     * @param diffMap 角色id -> 差异（{@link #getSaveDiffMap}）
     * @param pre 操作前的快照，角色id -> 快照
     */
    public void saveOrDelPermLog(PermLogReq req, Set<String> roleIds, Map<String, Map<String, Object>> diffMap,
            Map<String, Object> pre) {
        if (!req.getSignPermLog()) {
            return;
        }
        Map<String, Object> after = PermRoleLogHelper.commRoleEventImage(roleIds, true, true);
        List<Map<String, Object>> logs = new ArrayList<>(roleIds.size());
        for (String roleId : roleIds) {
            Map<String, Object> image = after.containsKey(roleId) ? image(after, roleId) : image(pre, roleId);
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", req.getBusiFrom());
            map.put("busi_type", req.getBusiType());
            map.put("cloud_id", req.getCloudId());
            map.put("app_id", req.getAppId());
            map.put("form_identity", req.getFormIdentity());
            map.put("op", req.getOp());
            map.put("opbtn", req.getOpbtn());
            map.put("interface_method", req.getInterfaceMethod());
            map.put("op_item_id", roleId);
            map.put("op_item_number", image.get("number"));
            map.put("op_item_name", image.get("name"));
            map.put("pre_data", json(pre.get(roleId)));
            map.put("after_data", json(after.get(roleId)));
            map.put("diff_content", StrUtil.compress(json(diffMap.get(roleId))));
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_time", new Date());
            logs.add(map);
        }
        BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), logs, true));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> image(Map<String, Object> images, String roleId) {
        Object image = null == images ? null : images.get(roleId);
        return null == image ? new HashMap<>(0) : (Map<String, Object>) image;
    }

    private static String json(Object value) {
        return null == value ? "" : JSON.toJSONString(value);
    }
}
