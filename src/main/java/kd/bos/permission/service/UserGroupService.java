/*
 * Splits the members of given user groups into those whose user is within the validity period now
 * and those who are not. Both public methods share one query and differ only in which side they
 * keep.
 */
package kd.bos.permission.service;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组成员（bos_usergroupstaff）。成员在其用户的有效期（bos_user 的 startdate 至 enddate，为空表示不限）内为启用。
 */
public class UserGroupService {

    /**
     * 用户组当前启用的成员
     *
     * @param usrGrpIds 用户组id
     * @return 用户组id -> 用户id；没有启用成员的用户组不在其中
     */
    public static Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIds) {
        return getGrpIdUIdSetMap(usrGrpIds, true);
    }

    /**
     * 用户组当前未启用的成员：有效期尚未开始或已经结束
     *
     * @param usrGrpIds 用户组id
     * @return 用户组id -> 用户id；没有未启用成员的用户组不在其中
     */
    public static Map<Long, Set<Long>> getGrpIdUIdSetMapNoneEnable(Set<Long> usrGrpIds) {
        return getGrpIdUIdSetMap(usrGrpIds, false);
    }

    private static Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIds, boolean enable) {
        Map<Long, Set<Long>> result = new HashMap<>(8);
        // A null or empty id set returns an empty map without querying.
        if (null == usrGrpIds || usrGrpIds.isEmpty()) {
            return result;
        }
        // The clock is read once per call, so all members are judged at the same instant.
        Date now = new Date();
        for (DynamicObject staff : QueryServiceHelper.query("bos_usergroupstaff",
                "usergroup, user, user.startdate, user.enddate", new QFilter[]{new QFilter("usergroup", "in", usrGrpIds)})) {
            Date start = staff.getDate("user.startdate");
            Date end = staff.getDate("user.enddate");
            // The start is inclusive and the end exclusive: a user whose end date equals now
            // counts as not enabled.
            boolean enabled = (null == start || !start.after(now)) && (null == end || end.after(now));
            if (enabled == enable) {
                result.computeIfAbsent(staff.getLong("usergroup"), k -> new HashSet<>(8)).add(staff.getLong("user"));
            }
        }
        return result;
    }
}
