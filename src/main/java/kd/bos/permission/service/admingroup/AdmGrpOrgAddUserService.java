/*
 * Reads, compares and writes the rows of the perm_admingroupadduser entity, each of which links
 * one admin group to one user. The query methods build their conditions through getFilter from a
 * GetAdmGrpOrgAddUserReq, then either group the rows by admin group id or key them by row id.
 * afterMainEntitySave and afterDel decode a compressed JSON snapshot of the rows taken before the
 * operation and compare it with the rows read afterwards. They collect each group's removed and
 * added rows into a diff map, pass it to AdminGroupService.saveOrDel, and then run the parent
 * extension hook. saveByAdmGrp deletes and then adds rows through genOperateOptionAndExec, and
 * returns the first result that is not ok.
 */
package kd.bos.permission.service.admingroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.CommonService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Serves as a permission extension, through the IPermExt overrides after save and delete, and as a
 * set of static helpers that other permission code calls directly.
 */
@SdkInternal
public class AdmGrpOrgAddUserService extends CommonService implements IPermExt
{
    private final static Log log = LogFactory.getLog(AdmGrpOrgAddUserService.class);
    /**
     * 根据用户组计算出是否拥有的权限
     *
     */
    public static Map<Long, AdmGrpHasPermResp> getAdmGrpHasPerm(Set<Long> adminGroupIdSet)
    {
        // A null or empty input gives an empty map, never null.
        if (CollectionUtils.isEmpty(adminGroupIdSet))
        {
            return new HashMap<>(0);
        }
        // Removes null and 0 ids from the caller's own set, so the caller sees the set shrink. For
        // example, {5, 0, null} becomes {5}.
        adminGroupIdSet.removeIf(x->null == x || Objects.equals(0L, x));
        // A set that held only placeholders, such as {0, null}, is empty here and yields an empty
        // map.
        if (CollectionUtils.isEmpty(adminGroupIdSet))
        {
            return new HashMap<>(0);
        }
        return getAdmGrpHasPermPri(adminGroupIdSet);
    }
    /**
     * 根据用户组计算出是否拥有的权限-私有
     *
     */
    private static Map<Long, AdmGrpHasPermResp> getAdmGrpHasPermPri(Set<Long> adminGroupIdSet)
    {
        // Repeats the emptiness check because this private variant does not strip null or 0 ids.
        if (CollectionUtils.isEmpty(adminGroupIdSet))
        {
            return new HashMap<>(0);
        }
        // 1:all_admin_group
        Map<Long, AdmGroup> admGroupMap = AdminGroupHelper.getAdmGroupInfoMap(adminGroupIdSet);
        
        // 2:admgrp_orgaddUSER
        Map<Long, Set<AdmGrpOrgAddUser>> admGrpOrgAddUserSetMap = getAdmGrpOrgAddUserSetMap(new GetAdmGrpOrgAddUserReq(adminGroupIdSet));
        
        // admgrp=>一些状态
        Map<Long, AdmGrpHasPermResp> map = new HashMap<>(8);
        // A fresh response is created for each found group. The variable is only reused as a
        // holder, so entries never share one response object.
        AdmGrpHasPermResp resp = null;

        // 遍历管理组
        for (Long adminGroupId : adminGroupIdSet)
        {
            // Ids unknown to AdminGroupHelper are still put in the result, but mapped to null.
            // containsKey is then true while get returns null, so callers must null-check each
            // value.
            AdmGroup curAdmGroup = admGroupMap.get(adminGroupId);
            if (null == curAdmGroup)
            {
                map.put(adminGroupId, null);
                continue;
            }

            // hasAllOrgAddUser is always false on this path. The response only carries the group's
            // explicitly listed rows.
            resp = new AdmGrpHasPermResp();
            
            // 1:设置使用部门全部用户为 false
            resp.setHasAllOrgAddUser(false);
            
            // 2:设置 orgAddUser 数据
            resp.setOrgAddUserSet(null == admGrpOrgAddUserSetMap.get(adminGroupId) ? new HashSet<>(0) : admGrpOrgAddUserSetMap.get(adminGroupId));
            // The set put here is the one built by getAdmGrpOrgAddUserSetMap, not a copy. A group
            // with no rows gets a new empty set instead of null.
            map.put(adminGroupId, resp);
        }
        return map;
    }
    /**
     * 当前个人业务身份组-拓展-所属部门用户-无锁
     *
     */
    public static Map<Long, Set<AdmGrpOrgAddUser>> getAdmGrpOrgAddUserSetMap(GetAdmGrpOrgAddUserReq req)
    {
        // getFilter adds one condition for each criterion set on req. If no criterion is set, the
        // list is empty and the query runs without conditions.
        List<QFilter> filterList = getFilter(req);
        // try-with-resources closes the DataSet even when building a row throws. The selected
        // fields match the constructor arguments below, in order.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap", "perm_admingroupadduser", 
            "id, usergroup_id, usergroup.number, usergroup.name,  user_id, user.name, user.number, user.username", filterList.toArray(new QFilter[filterList.size()]), ""))
        {
            Map<Long, Set<AdmGrpOrgAddUser>> map = new HashMap<>(8);
            AdmGrpOrgAddUser orgAddUser = null;
            while (dataSet.hasNext())
            {
                Row row = dataSet.next();
                Long adminGroupId = row.getLong("usergroup_id");
                orgAddUser = new AdmGrpOrgAddUser(row.getLong("id"), adminGroupId, row.getString("usergroup.number"), row.getString("usergroup.name"), 
                    row.getLong("user_id"), row.getString("user.name"), row.getString("user.number"), row.getString("user.username"));
                // Groups with no matching rows do not appear as keys. Callers such as
                // getAdmGrpHasPermPri substitute an empty set for them.
                map.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(orgAddUser);
            }
            return map;
        }
    }
    /**
     * 当前个人业务身份组-拓展-所属部门用户-无锁
     * 此方法不会测试验证ID是否存在等
     *
     */
    public static Map<Long, AdmGrpOrgAddUser> getAdmGrpOrgAddUserMap(GetAdmGrpOrgAddUserReq req)
    {
        // Unlike getAdmGrpOrgAddUserSetMap, this variant keys each row by its own id and also
        // reads usergroup.adminscheme.
        List<QFilter> filterList = getFilter(req);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AdmGrpOrgAddUserService.getAdmGrpOrgAddUserMap", "perm_admingroupadduser", 
            "id, usergroup_id, usergroup.number, usergroup.name, usergroup.adminscheme,  user_id, user.name, user.number, user.username", filterList.toArray(new QFilter[filterList.size()]), ""))
        {
            Map<Long, AdmGrpOrgAddUser> map = new HashMap<>(8);
            AdmGrpOrgAddUser orgAddUser = null;
            Set<String> uniqueStrSet = req.getUniqueStrSet();
            // The pair filter is on only when the set is non-empty. A null or empty set keeps
            // every row the query returns.
            boolean uniqueStrFilter = null != uniqueStrSet && !uniqueStrSet.isEmpty();
            while (dataSet.hasNext())
            {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                Long adminGroupId = row.getLong("usergroup_id");
                Long userId = row.getLong("user_id");
                // The query matches groups and users independently, so it can return pairs nobody
                // asked for. With groups {1, 2}, users {10, 20} and requested keys {"1|10",
                // "2|20"}, the row (1, 20) passes the SQL but is dropped here because "1|20" is
                // not a key.
                if (uniqueStrFilter && !uniqueStrSet.contains((adminGroupId + "|" + userId)))
                {
                    continue;
                }
                orgAddUser = new AdmGrpOrgAddUser(id, adminGroupId, row.getString("usergroup.number"), row.getString("usergroup.name"), 
                    userId, row.getString("user.name"), row.getString("user.number"), row.getString("user.username"));
                orgAddUser.setAdminScheme(row.getLong("usergroup.adminscheme"));
                // Row ids are primary keys, so each put adds a new entry and none is overwritten.
                map.put(id, orgAddUser);
            }
            return map;
        }
    }
    /**
     * 当前个人业务身份组-拓展-所属部门用户-查询条件
     *
     */
    private static List<QFilter> getFilter(GetAdmGrpOrgAddUserReq req)
    {
        // A null request is replaced by an empty one, so the method returns an empty filter list
        // rather than failing.
        if (null == req)
        {
            req = new GetAdmGrpOrgAddUserReq();
        }
        List<QFilter> filterList = new ArrayList<>(10);
        
        Set<String> mainIdSet = req.getMainIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(mainIdSet))
        {
            // Main ids arrive as strings and are parsed with Long.valueOf. A non-numeric id throws
            // NumberFormatException before any query runs.
            filterList.add(new QFilter("id", "in", mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        Set<Long> adminGroupIdSet = req.getAdminGroupIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupIdSet))
        {
            // The usergroup reference is matched by id here. Group numbers are handled below by
            // turning them into ids.
            filterList.add(new QFilter("usergroup", "in", adminGroupIdSet));
        }
        Set<String> adminGroupNumSet = req.getAdminGroupNumSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupNumSet))
        {
            // Group numbers are resolved to AdmGroup objects, and the ids of every matched group
            // across all numbers are merged into one set.
            Map<String, Set<AdmGroup>> admGroupMap = AdminGroupHelper.getAdminGrpMap(adminGroupNumSet, "number");
            Set<Long> adminGroupIdsByNum = admGroupMap.values().stream().flatMap(x->x.stream()).map(AdmGroup::getId).collect(Collectors.toSet());
            // If none of the numbers resolve, no condition is added for them. The result is then
            // not narrowed by group number at all.
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupIdsByNum))
            {
                filterList.add(new QFilter("usergroup", "in", adminGroupIdsByNum));
            }
        }

        Set<Long> userIdSet = req.getUserIdSet();
        // The user criteria follow the same pattern as the group criteria: direct ids become one
        // condition, and numbers resolved through UserHelper become a second one.
        if (!CollectionUtils.isEmpty(userIdSet))
        {
            filterList.add(new QFilter("user", "in", userIdSet));
        }
        Set<String> userNumSet = req.getUserNumSet();
        if (!CollectionUtils.isEmpty(userNumSet))
        {
            Map<String, Set<User>> userMap = UserHelper.getUserMap(userNumSet, "number");
            // User::getFid supplies the user id. An empty resolution again adds no condition.
            Set<Long> userIdsByNum = userMap.values().stream().flatMap(x->x.stream()).map(User::getFid).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(userIdsByNum))
            {
                filterList.add(new QFilter("user", "in", userIdsByNum));
            }
        }
        return filterList;
    }
    /**
     * “保存”操作结束后
     *
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri)
    {
        try
        {
            // The request must be an AdmGrpOperationReq. A ClassCastException is caught below and
            // rethrown as KDBizException.
            AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
            // 本次操作的用户组ID集合-用户ID集合
            Set<String> mainIdSet = req.getMainIdSet();
            // mainIdSet holds the ids of the saved rows. Without them there is nothing to compare,
            // so the method returns ok without calling saveOrDel or the parent hook.
            if (null == mainIdSet || mainIdSet.isEmpty())
            {
                return PermResult.ok();
            }
            // 1、本次操作的分录数据-用户组
            Map<Long, Set<AdmGrpOrgAddUser>> afterDataMap = getAdmGrpOrgAddUserSetMap(
                new GetAdmGrpOrgAddUserReq(mainIdSet, null, null, null, null, null));
            
            // 2、操作的数据涉及的组
            Set<Long> adminGroupIdSet = afterDataMap.keySet();
            // Group ids come only from the rows read back by the saved row ids. A group that
            // appears only in the snapshot is not compared.
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty())
            {
                return PermResult.ok();
            }
            // 3、组的“分录”被删除、被增加的数据-只需要用户信息
            // 前置解压-所有的分录信息
            Map<Long, Set<AdmGrpOrgAddUser>> preDataMap = new HashMap<>(8);
            // The snapshot is a compressed JSON string. StrUtil.uncompress restores the text, and
            // Jackson rebuilds it as group id to set of rows. Without a snapshot, pre is empty and
            // every row read back counts as added.
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr))
            {
                String uncompress = StrUtil.uncompress(preDataMapStr);
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long, Set<AdmGrpOrgAddUser>>>() {}));
            }
            
            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            Set<AdmGrpOrgAddUser> pre;
            Set<AdmGrpOrgAddUser> after;
            String adminGroupIdStr;
            Sets.SetView<AdmGrpOrgAddUser> del;
            Sets.SetView<AdmGrpOrgAddUser> add;
            // For each group, pre is the snapshot's rows and after is the rows read back by the
            // saved ids. A missing side becomes an empty set.
            for (Long adminGroupId : adminGroupIdSet)
            {
                // 前置管理组分录所有
                pre = null == preDataMap.get(adminGroupId) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
                // 后置管理组分录所有
                after = null == afterDataMap.get(adminGroupId) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
                
                // 求差异结果
                del = Sets.difference(pre, after);
                // Sets.difference returns live views, not copies. With pre {A, B} and after {B,
                // C}, del is {A} and add is {C}. The views are stored in the diff map as they are.
                add = Sets.difference(after, pre);
                // A group whose sets are equal gets no diff entry. As a result, saveDiffMap may
                // hold fewer keys than adminGroupIdSet.
                if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add))
                {
                    continue;
                }
                // 保存-差异数据-key=adminGroupId
                adminGroupIdStr = String.valueOf(adminGroupId);
                // 删除
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpOrgAddUser", del);
                // 增加
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("addAdmGrpOrgAddUser", add);
            }
            // ext的保存父类当前用户组业务身份组的操作参数
            AdmGrpOperationReq admGrpOperationReq = PermBuilder.of(AdmGrpOperationReq::new)
                .with(PermOperationReq::setMainIdSet, adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                .with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                .with(PermOperationReq::setDiffContentMap, saveDiffMap)
                .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                // 特殊的使用，前id数据
                .with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
                .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap()) 
                .build();

            // The new request carries group ids as strings and the diff map, keyed by group id
            // string, under "delAdmGrpOrgAddUser" and "addAdmGrpOrgAddUser".
            AdminGroupService.saveOrDel(admGrpOperationReq);
            // The parent hook runs only after saveOrDel returns. If saveOrDel throws, the hook is
            // skipped.
            super.afterMainEntitySaveExt(req);
        }
        catch (Exception e)
        {
            // Index 1 of the current thread's stack trace names the running method, so the log
            // shows which hook failed. The cause is logged here because the rethrown
            // KDBizException carries only the message.
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(e.getMessage());
        }
        // Any failure leaves through the exception, so reaching this line means both saveOrDel and
        // the parent hook completed.
        return PermResult.ok();
    }
    
    @Override
    public PermResult afterDel(PermOperationReq reqOri)
    {
        try
        {
            // Deleted rows can no longer be queried, so this method relies on the snapshot for its
            // groups instead of on mainIdSet.
            AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
            // 本次操作的用户组ID集合-用户ID集合
            Set<String> mainIdSet = req.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty())
            {
                return PermResult.ok();
            }
            // 1、前置分录数据-用户组
            Map<Long, Set<AdmGrpOrgAddUser>> preDataMap = new HashMap<>(8);
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr))
            {
                String uncompress = StrUtil.uncompress(preDataMapStr);
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long, Set<AdmGrpOrgAddUser>>>() {}));
            }
            
            // 2、操作的数据涉及的组
            Set<Long> adminGroupIdSet = preDataMap.keySet();
            // Without a decodable snapshot there are no groups. The method returns ok without
            // calling saveOrDel or afterDelExt.
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty())
            {
                return PermResult.ok();
            }
            // 3、后置组关联的分录数据
            Map<Long, Set<AdmGrpOrgAddUser>> afterDataMap = getAdmGrpOrgAddUserSetMap(
                new GetAdmGrpOrgAddUserReq(null, adminGroupIdSet, null, null, null, null));
            
            // 4、组的“分录”被删除的数据-只需要用户信息
            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            Set<AdmGrpOrgAddUser> pre;
            Set<AdmGrpOrgAddUser> after;
            String adminGroupIdStr;
            Sets.SetView<AdmGrpOrgAddUser> del;
            // Here after is each group's full set of remaining rows, queried by group id, so del
            // is exactly the snapshot rows that are gone.
            for (Long adminGroupId : adminGroupIdSet)
            {
                // 前置管理组分录所有
                pre = null == preDataMap.get(adminGroupId) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
                // 后置管理组分录所有
                after = null == afterDataMap.get(adminGroupId) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
                
                // 求差异结果
                del = Sets.difference(pre, after);
                // A delete can only remove rows, so only del is computed, and groups with nothing
                // removed are skipped.
                if (CollectionUtils.isEmpty(del))
                {
                    continue;
                }
                // 保存-差异数据-key=adminGroupId
                adminGroupIdStr = String.valueOf(adminGroupId);
                // 删除
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpOrgAddUser", del);
            }
            
            // ext的保存父类当前用户组业务身份组的操作参数
            AdmGrpOperationReq admGrpOperationReq = PermBuilder.of(AdmGrpOperationReq::new)
                .with(PermOperationReq::setMainIdSet, adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                .with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                .with(PermOperationReq::setDiffContentMap, saveDiffMap)
                .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                // 特殊的使用，前id数据
                .with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
                .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap()) 
                .build();

            // saveOrDel gets the same request shape as after save, but its diff map holds only
            // delete entries.
            AdminGroupService.saveOrDel(admGrpOperationReq);
            
            // Runs only when saveOrDel does not throw, the same order as in afterMainEntitySave.
            super.afterDelExt(req);
        }
        catch (Exception e)
        {
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }
    /**
     * 根据用户组进行保存或删除操作的入口
     *
     */
    public static PermResult saveByAdmGrp(AdmGrpOperationReq req)
    {
        String curAppNum = req.getCurAppNum();
        String curFormNum = req.getCurFormNum();
        // Both phases run the delete and save operations on this entity, and
        // permLogInterfaceMethod labels the log entries they produce.
        String operEntNum = "perm_admingroupadduser";
        String needClearAllCache = req.getNeedClearAllCache();
        String alreadyCheckBusiParam = req.getAlreadyCheckBusiParam();
        String doDelExcessData = req.getDoDelExcessData();
        Boolean entSavePermlog = req.getEntSavePermlog();
        PermLogReq permLogReq = req.getPermLogReq();
        String permLogInterfaceMethod = "AdmGrpOrgAddUserService.saveByAdmGrp";

        // 1、分别对多个用户组进行“删除”的操作
        // 删除- map ; value 流化提取- adminGroupId; userId; uniqueStrSet
        Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap = req.getWillDelOrgAddUserMap();
        // The delete phase runs first, and only when the caller supplied a delete map.
        if (null != willDelOrgAddUserMap && !willDelOrgAddUserMap.isEmpty())
        {
            Set<Long> admGrpIdSet = new HashSet<>(8);
            Set<Long> userIdSet = new HashSet<>(8);
            Set<String> uniqueStrSet = new HashSet<>(8);
            for (Map.Entry<String, Set<AdmGrpOrgAddUser>> entry : willDelOrgAddUserMap.entrySet())
            {
                String adminGroupId = entry.getKey();
                Set<AdmGrpOrgAddUser> value = entry.getValue();
                // Entries with a blank group key or no rows are skipped, so a map made only of
                // such entries deletes nothing.
                if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty())
                {
                    continue;
                }
                // The key must be a numeric string. Long.valueOf throws on any other value, before
                // any data is read.
                admGrpIdSet.add(Long.valueOf(adminGroupId));
                for (AdmGrpOrgAddUser orgAddUser : value)
                {
                    Long userId = orgAddUser.getUserId();
                    userIdSet.add(userId);
                    // Builds the same "groupId|userId" key that getAdmGrpOrgAddUserMap checks. For
                    // example, group 7 and user 42 give "7|42", so only the exact requested pairs
                    // get deleted.
                    uniqueStrSet.add((adminGroupId + "|" + userId));
                }
            }
            
            // 组集合-获取部门用户MAP信息
            if (null != admGrpIdSet && !admGrpIdSet.isEmpty())
            {
                // The query is narrowed by group ids and user ids, and then the unique-key check
                // removes the unrequested group and user combinations.
                Map<Long, AdmGrpOrgAddUser> dataMap = getAdmGrpOrgAddUserMap(
                    new GetAdmGrpOrgAddUserReq(null, admGrpIdSet, null, userIdSet, null, uniqueStrSet));
                if (null != dataMap && !dataMap.isEmpty())
                {
                    // Loads only the id field. That is enough for the delete operation to find
                    // each row, and it avoids loading the rest of the entity.
                    DynamicObject[] dynArr = BusinessDataServiceHelper.load(operEntNum, "id", 
                        new QFilter[] {new QFilter("id", "in", dataMap.keySet())});
                    // Nothing is deleted when no row loads, for example when the rows were already
                    // gone.
                    if (null != dynArr && !Objects.equals(0, dynArr.length))
                    {
                        // 开始删除数据
                        PermResult delRes = genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
                            .with(PermOperationReq::setCurAppNum, curAppNum)
                            .with(PermOperationReq::setCurFormNum, curFormNum)
                            .with(PermOperationReq::setOperEntnum, operEntNum)
                            .with(PermOperationReq::setOperationKey, "delete")
                            .with(PermOperationReq::setDataEntities, dynArr)
                            .with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
                            .with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
                            .with(PermOperationReq::setDoDelExcessData, doDelExcessData)
                            .with(PermOperationReq::setEntSavePermlog, entSavePermlog)
                            .with(PermOperationReq::setPermLogReq, permLogReq)
                            .with(PermOperationReq::setPermLogOp, "delete")
                            .with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getDel())
                            .with(PermOperationReq::setPermLogInterfaceMethod, permLogInterfaceMethod)
                            .build());
                        // A failed delete returns at once, so the add phase never runs for this
                        // request.
                        if (!delRes.isOk()) return delRes;
                    }
                }
            }
        }
        
        // 2、数据增加
        Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap = req.getWillAddOrgAddUserMap();
        // The add phase runs after any deletes, so a pair that is both deleted and added ends up
        // as one fresh row.
        if (null != willAddOrgAddUserMap && !willAddOrgAddUserMap.isEmpty())
        {
            // The user data cache is optional; a user it lacks is referenced by id only.
            GetBaseDataDynMapResp baseDataDynMapResp = null == req.getBaseDataDynMapResp() ? new GetBaseDataDynMapResp() : req.getBaseDataDynMapResp();

            // 用户缓存
            Map<Object, DynamicObject> userDynMap = null == baseDataDynMapResp.getUserDynMap() ? new HashMap<>(0) : baseDataDynMapResp.getUserDynMap();
            
            // The list is sized by group count, not row count, and grows as rows are added.
            List<DynamicObject> dynList = new ArrayList<>(willAddOrgAddUserMap.size());
            DynamicObject dyn = null;

            for (Map.Entry<String, Set<AdmGrpOrgAddUser>> entry : willAddOrgAddUserMap.entrySet())
            {
                String adminGroupId = entry.getKey();
                Set<AdmGrpOrgAddUser> value = entry.getValue();
                if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty())
                {
                    continue;
                }
                
                for (AdmGrpOrgAddUser orgAddUser : value)
                {
                    // Creates one new entity object for each group and user pair. Nothing here
                    // checks whether the pair already exists.
                    dyn = BusinessDataServiceHelper.newDynamicObject(operEntNum);
                    // 用户组标识
                    dyn.set("usergroup_id", adminGroupId);
                    // 用户标识
                    Long userId = orgAddUser.getUserId();
                    // The user id is always set. The full user object below is added only when the
                    // cache holds it.
                    dyn.set("user_id", userId);
                    // 用户基础资料
                    DynamicObject userDyn = userDynMap.get(userId);
                    // The cache is looked up by the Long user id, so cache keys of another type,
                    // such as String, never match.
                    if (null != userDyn) dyn.set("user", userDyn);
                    dynList.add(dyn);
                }
            }
            // Both the delete call and this save call use the same logging and cache flags from
            // the request, and differ only in the operation key, the log operation and the button
            // label.
            PermResult addRes = genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
                .with(PermOperationReq::setCurAppNum, curAppNum)
                .with(PermOperationReq::setCurFormNum, curFormNum)
                .with(PermOperationReq::setOperEntnum, operEntNum)
                .with(PermOperationReq::setOperationKey, "save")
                .with(PermOperationReq::setDataEntities, dynList.toArray(new DynamicObject[dynList.size()]))
                .with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
                .with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
                .with(PermOperationReq::setDoDelExcessData, doDelExcessData)
                .with(PermOperationReq::setEntSavePermlog, entSavePermlog)
                .with(PermOperationReq::setPermLogReq, permLogReq)
                .with(PermOperationReq::setPermLogOp, "save")
                .with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getSave())
                .with(PermOperationReq::setPermLogInterfaceMethod, permLogInterfaceMethod)
                .build());
            // A failed save is returned as it is. Rows deleted in the first phase are not restored
            // by this method.
            if (!addRes.isOk()) return addRes;
        }
        return PermResult.ok();
    }
    /**
     * 所属部门的用户F7-Map
     * 
     * @param pageCache
     * @param extraUserIds 需要添加进来的用户id
     */
    public static ListShowParameter getUserF7LspMap(IPageCache pageCache, Set<Long> extraUserIds)
    {
        //所有用户，全局集团用户
        List<QFilter> F7Qfilter = UserHelper.getUserF7QfilterList(false, Boolean.TRUE, "all", extraUserIds, true, 
            Sets.newHashSet("1"), Sets.newHashSet("0"), null);
        // When UserHelper returns no filter list, this method returns null instead of a list
        // parameter, so callers must check for null.
        if (null == F7Qfilter)
        {
            return null;
        }
        // 查询全部用户
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
        // 超级管理员能看到全局集团用户
        lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
        // 包含内外部用户
        lsp.setCustomParam("externalUserType", "all");
        // An empty filter list sets no filter parameter, so the picker is limited only by the
        // custom parameters set above.
        if (CollectionUtils.isNotEmpty(F7Qfilter))
        {
            lsp.setListFilterParameter(new ListFilterParameter(F7Qfilter, null));
        }
        return lsp;
    }
    
    /**
     * 获得组对应的所属部门用户
     * key=adminGroupNum
     *
     */
    public static Map<String, Set<Long>> getAdmGrpUserIdSetMap(Set<String> admGrpNumSet)
    {
        // The key is the group number, not its id. Groups with no rows are absent from the map.
        Map<String, Set<Long>> map = new HashMap<>(8);
        // This DataSet is not opened in try-with-resources. The finally block below is what closes
        // it, including when reading a row throws.
        DataSet ds = QueryServiceHelper.queryDataSet("AdmGrpOrgAddUserService.getAdmGrpUserIdSetMap", "perm_admingroupadduser", 
            "usergroup.number, user",
            new QFilter[] {new QFilter("usergroup.number", "in", admGrpNumSet)},
            "");
        
        try { while (ds.hasNext())
        {
            Row row = ds.next();
            String adminGroupNum = row.getString("usergroup.number");
            Long userId = row.getLong("user");
            // Repeated group and user pairs collapse into one entry of the group's set.
            map.computeIfAbsent(adminGroupNum, k -> new HashSet<>(8)).add(userId);
        }}finally
        {
            ds.close();
        }
        return map;
    }

    /**
     * 所属部门的用户F7-筛选
     *
     * @param excludeUserIdSet
     */
    public static Set<PermUser> orgAddUserF7AddRange(Set<Long> excludeUserIdSet)
    {
        // Calls UserHelper with the same fixed flag arguments as getUserF7LspMap, passing
        // excludeUserIdSet where that method passes extraUserIds, and returns the resulting set
        // directly.
        Set<PermUser> allUserSet = UserHelper.getF7Users(true, Boolean.TRUE, "all", excludeUserIdSet, true, 
            Sets.newHashSet("1"), Sets.newHashSet("0"), null);
        return allUserSet;
    }
}
