/*
 * Snapshot of a user-role assignment for permission logs. userrole2pur builds one from a
 * perm_userrole_multype object, and logCompareMutiThread compares before and after lists by
 * assignment id, using the private content list to decide whether a kept assignment changed.
 */
package kd.bos.permission.cache.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用户角色分配，用于权限日志
 */
public class PermUserRole {

    private String id;

    private Long dimId;

    private Long userId;

    private String roleId;

    private String includeSub;

    private String dimType;

    private Date startTime;

    private Date endTime;

    public PermUserRole(String id, Long dimId, Long userId, String roleId, String includeSub, String dimType,
            Date startTime, Date endTime) {
        this.id = id;
        this.dimId = dimId;
        this.userId = userId;
        this.roleId = roleId;
        this.includeSub = includeSub;
        this.dimType = dimType;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * 分配id
     */
    public String getId() {
        return id;
    }

    /**
     * 隔离维度id
     */
    public Long getDimId() {
        return dimId;
    }

    /**
     * 用户id
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * 角色id
     */
    public String getRoleId() {
        return roleId;
    }

    /**
     * 是否包含下级：1 是，0 否
     */
    public String getIncludeSub() {
        return includeSub;
    }

    /**
     * 隔离维度类型
     */
    public String getDimType() {
        return dimType;
    }

    /**
     * 生效时间
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * 失效时间
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * 由用户角色分配对象（perm_userrole_multype）转换；新建未保存的对象与加载的对象都可
     */
    public static PermUserRole userrole2pur(DynamicObject userRole) {
        // The include-sub boolean becomes "1" or "0", the string form that content compares.
        // itemclass becomes the dimension id and itemclasstypefield its type.
        return new PermUserRole(userRole.getString("id"), userRole.getLong("itemclass"), userRole.getLong("user_id"),
                userRole.getString("role_id"), userRole.getBoolean("includesuborg") ? "1" : "0",
                userRole.getString("itemclasstypefield"), userRole.getDate("starttime"), userRole.getDate("endtime"));
    }

    /**
     * 分配前后的差异：按分配id，add 为新增的，del 为删除的，update 为内容（维度、用户、角色、包含下级、有效期）变了的
     *
     * @param pre 之前的分配
     * @param after 之后的分配
     * @return 可再加入其他项的 Map：add、del、update -> 分配列表
     */
    public static Map<String, Object> logCompareMutiThread(List<PermUserRole> pre, List<PermUserRole> after) {
        Map<String, PermUserRole> preById = new HashMap<>(pre.size());
        // If pre holds two entries with one id, the later one wins for the update check.
        pre.forEach(userRole -> preById.put(userRole.getId(), userRole));
        Set<String> afterIds = new HashSet<>(after.size());
        List<PermUserRole> add = new ArrayList<>(4);
        List<PermUserRole> update = new ArrayList<>(4);
        for (PermUserRole userRole : after) {
            afterIds.add(userRole.getId());
            PermUserRole old = preById.get(userRole.getId());
            // Example: with pre ids {1,2} and after ids {2,3}, 3 goes to add, 1 goes to del, and 2
            // goes to update only if its content differs. Update holds the after version.
            if (null == old) {
                add.add(userRole);
            } else if (!old.content().equals(userRole.content())) {
                update.add(userRole);
            }
        }
        Map<String, Object> diff = new HashMap<>(4);
        diff.put("add", add);
        // Deleted entries are taken from pre in pre's order, and any duplicates there are all
        // kept.
        diff.put("del", pre.stream().filter(userRole -> !afterIds.contains(userRole.getId())).collect(Collectors.toList()));
        diff.put("update", update);
        return diff;
    }

    private List<Object> content() {
        // The id is excluded so only content is compared. List equality checks each element with
        // equals, so dates match by instant and null matches null.
        return Arrays.asList(dimId, userId, roleId, includeSub, dimType, startTime, endTime);
    }
}
