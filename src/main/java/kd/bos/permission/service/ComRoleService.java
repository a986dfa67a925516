/*
 * Handles the side effects after common roles change: clearing the permission cache, cancelling
 * forms opened by users who hold the changed roles, and writing one permission-log entry per
 * changed role. saveOrDel drives this path. It calls saveOrDelPermLog only when the request asks
 * for a log and permission logging is enabled. saveOrDelPermLog resolves each role's number and
 * name before handing the diffs to PermLogUtil. getSaveDiffMap supplies a role's diff from its
 * before and after snapshots.
 */
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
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
     * 通用角色数据变更后的处理：有角色变更时清除权限缓存（needClearAllCache 为空或 "1" 时），作废拥有变更角色的用户已打开的表单；
     * 请求要求记日志且启用了权限日志时，为每个变更了的角色记一条权限日志，差异即请求带来的 diffContentMap。
     *
     * @param req 请求：mainIdSet 为角色id，diffContentMap 为角色id -> 差异，preComRoleBaseMap 为角色id -> 操作前信息
     */
    public static void saveOrDel(ComRoleOperationReq req) {
        Map<String, Map<String, Object>> diffContentMap = req.getDiffContentMap();
        // With no diff there is nothing to follow up: no cache clear, no form cancel and no log.
        if (null == diffContentMap || diffContentMap.isEmpty()) {
            return;
        }
        String needClearAllCache = req.getNeedClearAllCache();
        // The cache survives only when needClearAllCache holds a value other than "1".
        if (StringUtils.isEmpty(needClearAllCache) || "1".equals(needClearAllCache)) {
            CacheMrg.clearAllCache();
        }
        // 取消拥有变更角色的用户已打开的表单
        PermCommonUtil.cancelShowForm(PermRoleHelper.getEnableUserIdMap(diffContentMap.keySet()).values().stream()
                .flatMap(Set::stream).distinct().collect(Collectors.toList()), null, false);
        PermLogReq permLogReq = req.getPermLogReq();
        // All three are required: a log request, its sign flag, and the global permission-log
        // switch.
        if (null != permLogReq && permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog()) {
            // The log covers the request's main id set, while the cancelled forms follow the diff
            // map's keys.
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
            Map<String, String[]> numberNames = new HashMap<>(roleIdSet.size());
            // Roles are looked up by id, and the first match supplies the number and name. An id
            // with no role gets no entry.
            PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleIdSet, "id").forEach((roleId, roles) -> {
                ComRole role = roles.iterator().next();
                numberNames.put(roleId, new String[]{role.getNumber(), role.getName()});
            });
            PermLogUtil.addPermLogs(permLogReq, roleIdSet, roleIdSaveDiffMap, preData, numberNames);
        } catch (Exception e) {
            // Errors end here as a warning and are not rethrown.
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
        return PermLogUtil.saveDiff(roleId, pre, after);
    }
}
