package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.comrole.get.ComRoleOperationReq;
import kd.bos.util.StringUtils;

/**
 * 通用角色服务
 */
public class ComRoleService {

    private static final Log log = LogFactory.getLog(ComRoleService.class);

    /**
     * 通用角色数据变更后的处理：有角色变更时清除权限缓存（needClearAllCache 为空或 "1" 时）；
     * 请求要求记日志且启用了权限日志时，为每个变更了的角色记一条权限日志，差异即请求带来的 diffContentMap。
     *
     * @param req 请求：mainIdSet 为角色id，diffContentMap 为角色id -> 差异，preComRoleBaseMap 为角色id -> 操作前信息
     */
    public static void saveOrDel(ComRoleOperationReq req) {
        Map<String, Map<String, Object>> diffContentMap = req.getDiffContentMap();
        if (null == diffContentMap || diffContentMap.isEmpty()) {
            return;
        }
        String needClearAllCache = req.getNeedClearAllCache();
        if (StringUtils.isEmpty(needClearAllCache) || "1".equals(needClearAllCache)) {
            CacheMrg.clearAllCache();
        }
        PermLogReq permLogReq = req.getPermLogReq();
        if (null != permLogReq && permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog()) {
            new ComRoleService().saveOrDelPermLog(permLogReq, req.getMainIdSet(), diffContentMap,
                    req.getPreComRoleBaseMap());
        }
    }

    /**
     * 为每个有差异的角色记一条权限日志：操作对象为该角色，diff_content 为其差异（压缩的 JSON），
     * pre_data 为 preData 中该角色的操作前信息。出错只记下，不抛出。
     *
     * @param permLogReq        权限日志参数
     * @param roleIdSet         角色id
     * @param roleIdSaveDiffMap 角色id -> 差异
     * @param preData           角色id -> 操作前信息，可为空
     */
    public void saveOrDelPermLog(PermLogReq permLogReq, Set<String> roleIdSet,
            Map<String, Map<String, Object>> roleIdSaveDiffMap, Map<String, Object> preData) {
        if (null == roleIdSet || roleIdSet.isEmpty() || null == roleIdSaveDiffMap) {
            return;
        }
        try {
            permLogReq.check(false);
            Map<String, Set<ComRole>> roleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleIdSet, "id");
            ObjectMapper mapper = new ObjectMapper();
            List<Map<String, Object>> list = new ArrayList<>(roleIdSet.size());
            for (String roleId : roleIdSet) {
                Map<String, Object> diff = roleIdSaveDiffMap.get(roleId);
                if (null == diff || diff.isEmpty()) {
                    continue;
                }
                ComRole role = roleMap.containsKey(roleId) ? roleMap.get(roleId).iterator().next() : null;
                Object pre = null == preData ? null : preData.get(roleId);
                Map<String, Object> map = new HashMap<>(20);
                map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
                map.put("busi_from", permLogReq.getBusiFrom());
                map.put("busi_type", permLogReq.getBusiType());
                map.put("cloud_id", permLogReq.getCloudId());
                map.put("app_id", permLogReq.getAppId());
                map.put("form_identity", permLogReq.getFormIdentity());
                map.put("op", permLogReq.getOp());
                map.put("opbtn", permLogReq.getOpbtn());
                map.put("interface_method", permLogReq.getInterfaceMethod());
                map.put("op_item_id", roleId);
                map.put("op_item_number", null == role ? null : role.getNumber());
                map.put("op_item_name", null == role ? null : role.getName());
                map.put("pre_data", null == pre ? null : mapper.writeValueAsString(pre));
                map.put("diff_content", StrUtil.compress(mapper.writeValueAsString(diff)));
                map.put("oper_id", RequestContext.get().getCurrUserId());
                map.put("oper_org_id", RequestContext.get().getOrgId());
                map.put("oper_time", permLogReq.getOperTime());
                map.put("client_type", permLogReq.getClientType());
                map.put("client_ip", permLogReq.getClientIp());
                list.add(map);
            }
            if (!list.isEmpty()) {
                BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
            }
        } catch (Exception e) {
            log.warn("ComRoleService.saveOrDelPermLog error, roleIdSet:{}", roleIdSet, e);
        }
    }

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

    @SuppressWarnings("unchecked")
    private static Map<String, Object> image(Map<String, Object> images, String roleId) {
        Object image = null == images ? null : images.get(roleId);
        return null == image ? new HashMap<>(0) : (Map<String, Object>) image;
    }
}
