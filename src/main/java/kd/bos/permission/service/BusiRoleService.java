/*
 * Records permission-log entries for business-role changes. getSaveDiffMap turns before and after
 * snapshots into a diff through PermLogUtil. saveOrDelPermLog resolves each role's number and name
 * and passes them with the diffs to PermLogUtil.addPermLogs.
 */
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.req.PermLogReq;

/**
 * 业务角色服务
 */
public class BusiRoleService {

    private static final Log log = LogFactory.getLog(BusiRoleService.class);

    /**
     * 业务角色保存前后的差异：快照（{@link PermBusiRoleLogHelper#busiRoleEventImage}）中值不同的各项
     *
     * @param busiRoleId 业务角色id
     * @param pre        保存前的快照，业务角色id -> 快照；新建的角色没有
     * @param after      保存后的快照
     * @return 项 -> {pre: 保存前的值, after: 保存后的值}
     */
    public Map<String, Object> getSaveDiffMap(String busiRoleId, Map<String, Object> pre, Map<String, Object> after) {
        return PermLogUtil.saveDiff(busiRoleId, pre, after);
    }

    /**
     * 为每个有差异的业务角色记一条权限日志：操作对象为该角色，diff_content 为其差异（压缩的 JSON），
     * pre_data 为 preData 中该角色的操作前快照。出错只记下，不抛出。
     *
     * @param permLogReq  权限日志参数
     * @param busiRoleIds 业务角色id
     * @param diffMap     业务角色id -> 差异
     * @param preData     业务角色id -> 操作前快照，可为空
     */
    public void saveOrDelPermLog(PermLogReq permLogReq, Set<String> busiRoleIds, Map<String, Map<String, Object>> diffMap,
                                 Map<String, Object> preData) {
        // A null or empty id set, or a null diff map, writes nothing.
        if (null == busiRoleIds || busiRoleIds.isEmpty() || null == diffMap) {
            return;
        }
        try {
            permLogReq.check(false);
            Map<String, String[]> numberNames = new HashMap<>(busiRoleIds.size());
            // The lookup is by id, and the first business role under each id supplies the number
            // and name. An id with no role gets no entry in numberNames.
            PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(busiRoleIds, "id").forEach((busiRoleId, busiRoles) -> {
                BusiRole busiRole = busiRoles.iterator().next();
                numberNames.put(busiRoleId, new String[]{busiRole.getNumber(), busiRole.getName()});
            });
            PermLogUtil.addPermLogs(permLogReq, busiRoleIds, diffMap, preData, numberNames);
        } catch (Exception e) {
            // Any failure, including a failed check of the log request, is logged as a warning and
            // swallowed, so the caller's save is never interrupted.
            log.warn("BusiRoleService.saveOrDelPermLog error, busiRoleIds:{}", busiRoleIds, e);
        }
    }
}
