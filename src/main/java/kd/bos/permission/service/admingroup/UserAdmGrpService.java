/*
 * Reads and maintains user-to-admin-group assignments stored in perm_useradmingroup. The query
 * methods share getFilter, which turns a GetUserAdmGrpReq into QFilters, and return rows grouped
 * by group id, keyed by row id, or as bare group ids. Another set of methods builds, per group,
 * the bos_user filters and list parameters for picking users: it starts from the group's current
 * members, then excludes scheme admins and the current user. The two IPermExt hooks compare the
 * compressed JSON snapshot carried in the request with what is stored now. They pass each group's
 * diff to saveOrDel, which clears caches, closes affected users' forms and writes one permission
 * log entry per group, in that order.
 */
package kd.bos.permission.service.admingroup;

import com.alibaba.fastjson.JSON;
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
import kd.bos.base.utils.user.UserUtils;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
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
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.UserAdmGrp;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.service.CommonService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 类/类方法的说明: 用户-管理组数据服务层
 */
@SdkInternal
public class UserAdmGrpService extends CommonService implements IPermExt {

    private static final Log log = LogFactory.getLog(UserAdmGrpService.class);

    /**
     * 获取管理组下用户id的Set集合（可选包含管理组自由指定的人）
     *
     * @param adminGroupIdSet 管理组id的Set集合
     * @param includeAdmGrpAdduser 是否包含管理组自由指定的人
     * @return 管理组id -> 用户id集合
     */
    public static Map<Long, Set<Long>> getAdmGrpUserIdSetMap(Set<Long> adminGroupIdSet, boolean includeAdmGrpAdduser) {
        //管理者组-用户集合
        Map<Long, Set<Long>> map = new HashMap<>(8);
        //组装查询条件
        try (DataSet ds = QueryServiceHelper.queryDataSet("AdminGroupHelper.getAdmGrpUserIdSetMap", "perm_useradmingroup"
                , "usergroup, user", new QFilter[]{new QFilter("usergroup", "in", adminGroupIdSet)}, "")) {
            // Each row is one membership, so groups with no rows get no key at all; callers must
            // treat a missing entry as an empty group rather than expect an empty set.
            while (ds.hasNext()) {
                Row row = ds.next();
                Long adminGroupId = row.getLong("usergroup");
                Long userId = row.getLong("user");
                //按管理组归集用户id
                map.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(userId);
            }
        }

        // Free-assigned users come from AdminGroupHelper and are merged into the same per-group
        // sets. A user who is both a member and free-assigned appears once, and a group that has
        // only free-assigned users becomes a new key.
        if (includeAdmGrpAdduser) {
            Map<Long, Set<Long>> admOrgAddUserIdSetMap = AdminGroupHelper.getAdmOrgAddUserIdSetMap(adminGroupIdSet);
            for (Map.Entry<Long, Set<Long>> admOrgAddUserIdSet : admOrgAddUserIdSetMap.entrySet()) {
                map.computeIfAbsent(admOrgAddUserIdSet.getKey(), k -> new HashSet<>(8)).addAll(admOrgAddUserIdSet.getValue());
            }
        }
        return map;
    }

    /**
     * Builds, per admin group, the bos_user filters for users that may still be picked: enabled,
     * of the listed user type, not forbidden and outside an exclusion set. The exclusion set is
     * made of the group's members (free-assigned users not included), the scheme's transferred and
     * other admin-type users, the current user and fixed ids. When lspFilter is true, the filters
     * also narrow to users the current user administers. Every requested group id gets an entry.
     */
    private static Map<Long, List<QFilter>> getAdmGrpAddUserF7QfilterMap(Set<Long> admGrpIdSet, boolean lspFilter) {
        if (null == admGrpIdSet || admGrpIdSet.isEmpty()) {
            //管理组id为空则返回空的map
            return new HashMap<>(0);
        }
        Map<Long, List<QFilter>> map = new HashMap<>(admGrpIdSet.size());
        	
        //当前启用的方案id
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        //当前方案管理员类型
        Long curUserSchemeAdminType = AdminSchemeHelper.getCurUserSchemeAdminType(curEnableSchemeId);

        // Computed once for the whole call and added to every group's exclusion set.
        Set<Long> schemeFilterUserIds = AdminSchemeHelper.getTransAndOtherAdminTypeUserIds(curEnableSchemeId, curUserSchemeAdminType);

        //当前登录人员
        long currUserId = RequestContext.get().getCurrUserId();
        //用户启用
        QFilter enableQfilter = new QFilter("enable", "=", "1");
        // 用户类型：内部用户
        List<Long> userTypes = new ArrayList<>(10);
        userTypes.add(1L);
        QFilter userTypesLikeFilter = UserUtils.getUserTypesLikeFilter(userTypes);
        // 是否禁用：否
        QFilter isforbiddenQfilter = new QFilter("isforbidden", "=", "0");
        //不包含管理员自由指定的人
        Map<Long, Set<Long>> admGrpUserIdSetMap = getAdmGrpUserIdSetMap(admGrpIdSet, false);

        for (Long admGrpId : admGrpIdSet) {
            //管理组中用户id集合
            Set<Long> filterUserIds = null == admGrpUserIdSetMap.get(admGrpId) ? new HashSet<>(0) : admGrpUserIdSetMap.get(admGrpId);
            //过滤方案中转授及其他管理员类型的用户
            filterUserIds.addAll(schemeFilterUserIds);
            //过滤当前人
            filterUserIds.add(currUserId);
            //过滤超管和系统内置人员
            filterUserIds.add(1L);
            filterUserIds.add(2L);
            filterUserIds.add(3L);
            filterUserIds.add(10L);

            // The enable, type and forbidden filter objects are built once and shared by every
            // group's list; only the exclusion filter differs per group.
            List<QFilter> rangeFilterList = new ArrayList<>(10);
            if (CollectionUtils.isNotEmpty(filterUserIds)) {
                //排除需过滤的用户
                rangeFilterList.add(new QFilter("id", "not in", filterUserIds));
            }
            rangeFilterList.add(enableQfilter);
            rangeFilterList.add(userTypesLikeFilter);
            rangeFilterList.add(isforbiddenQfilter);

            if (lspFilter) {
                // This list parameter is created only so UserUtils can derive the admin-charge
                // filter for the current user, and it is not returned. A null result adds no extra
                // narrowing.
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
                lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                QFilter adminChargeUsersFilter = UserUtils.getAdminChargeUsersFilter(currUserId, lsp, null);
                if (null != adminChargeUsersFilter) {
                    rangeFilterList.add(adminChargeUsersFilter);
                }
            }
            map.put(admGrpId, rangeFilterList);
        }

        return map;
    }

    /**
     * 获取管理组自由指定的人获取数据
     *
     * @return PermUser(id,number,name)
     */
    public static Map<Long, Set<PermUser>> getAdmGrpAddUserF7Map(Set<Long> admGrpIdSet) {
        // Null or empty input returns a new empty map without running any query.
        if (null == admGrpIdSet || admGrpIdSet.isEmpty()) {
            //管理组id为空则返回空的map
            return new HashMap<>(0);
        }
        Map<Long, Set<PermUser>> map = new HashMap<>(admGrpIdSet.size());

        // Passing true adds the admin-charge filter, because this path queries bos_user directly
        // instead of handing the filters to a list form.
        Map<Long, List<QFilter>> admGrpAddUserF7QfilterMap = getAdmGrpAddUserF7QfilterMap(admGrpIdSet, true);

        if (null == admGrpAddUserF7QfilterMap) {
            return new HashMap<>(0);
        }

        for (Long admGrpId : admGrpIdSet) {
            List<QFilter> qFilterList = admGrpAddUserF7QfilterMap.get(admGrpId);
            if (null == qFilterList) {
                continue;
            }
            // One bos_user query runs per group. A group whose filters match no user gets no key
            // in the result.
            try (DataSet ds = QueryServiceHelper.queryDataSet("UserAdmGrpService.getAdmGrpAddUserF7Map"
                    , "bos_user"
                    , "id, name, number"
                    , qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {

                PermUser permUser = null;
                while (ds.hasNext()) {
                    Row row = ds.next();
                    permUser = new PermUser(row.getLong("id"), row.getString("number"),
                            row.getString("name"));
                    //组装为组：用户set
                    map.computeIfAbsent(admGrpId, k -> new HashSet<>(8)).add(permUser);
                }
            }
        }

        return map;
    }

    /**
     * 获取管理组自由指定的人数据的ListShowParameter
     */
    public static Map<Long, ListShowParameter> getAdmGrpAddUserF7LspMap(Set<Long> admGrpIdSet, IPageCache pageCache) {
        if (null == admGrpIdSet || admGrpIdSet.isEmpty()) {
            //管理组id为空则返回空的map
            return new HashMap<>(0);
        }

        // Passing false leaves the admin-charge filter out of these lists; each returned list
        // parameter carries the isOrgBaseAdmin custom parameter instead.
        Map<Long, List<QFilter>> admGrpAddUserF7QfilterMap = getAdmGrpAddUserF7QfilterMap(admGrpIdSet, false);
        if (null == admGrpAddUserF7QfilterMap) {
            return new HashMap<>(0);
        }
        Map<Long, ListShowParameter> map = new HashMap<>(admGrpIdSet.size());

        // Every requested group gets its own new ListShowParameter. A group without filters still
        // gets one, with no list filter set.
        for (Long admGrpId : admGrpIdSet) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
            lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
            List<QFilter> qFilterList = admGrpAddUserF7QfilterMap.get(admGrpId);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                lsp.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
            map.put(admGrpId, lsp);
        }

        return map;
    }

    /**
     * 获取管理组Id的集合
     */
    public static Set<Long> getAdmGrpIdSet(GetUserAdmGrpReq req) {
        // A null or empty request adds no conditions, so group ids come from all rows; the set
        // collapses repeated group ids.
        List<QFilter> filterList = getFilter(req);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserAdmGrpService.getAdmGrpIdSet",
                "perm_useradmingroup", "usergroup_id", filterList.toArray(new QFilter[filterList.size()]), "")) {
            Set<Long> set = new HashSet<>(8);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long adminGroupId = row.getLong("usergroup_id");
                set.add(adminGroupId);
            }
            return set;
        }
    }

    /**
     * 获取用户-管理组，按管理组分组
     * @param req 查询条件
     */
    public static Map<Long, Set<UserAdmGrp>> getUserAdmGrpSetMap(GetUserAdmGrpReq req) {
        // Rows are grouped by group id, and each UserAdmGrp carries the row id together with the
        // group and user numbers and names. afterMainEntitySave uses this result as its after-save
        // view.
        List<QFilter> filterList = getFilter(req);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserAdmGrpService.getUserAdmGrpSetMap",
                "perm_useradmingroup", "id, usergroup_id, usergroup.number, usergroup.name, user_id, user.name, user.number, user.username",
                filterList.toArray(new QFilter[filterList.size()]), "")) {
            Map<Long, Set<UserAdmGrp>> map = new HashMap<>(8);
            UserAdmGrp userAdmGrp = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long adminGroupId = row.getLong("usergroup_id");
                userAdmGrp = new UserAdmGrp(row.getLong("id"), adminGroupId,
                        row.getString("usergroup.number"), row.getString("usergroup.name")
                        , row.getLong("user_id"), row.getString("user.name")
                        , row.getString("user.number"), row.getString("user.username"));
                map.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(userAdmGrp);
            }
            return map;
        }
    }

    /**
     * Runs the same query as getUserAdmGrpSetMap plus scheme and level, but keys the result by row
     * id, so each row appears once. An optional uniqueStrSet then keeps only the chosen group-user
     * pairs.
     */
    public static Map<Long, UserAdmGrp> getUserAdmGrpMap(GetUserAdmGrpReq req) {
        List<QFilter> filterList = getFilter(req);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserAdmGrpService.getUserAdmGrpMap",
                "perm_useradmingroup", "id, usergroup_id, usergroup.number, usergroup.name, usergroup.adminscheme, usergroup.level, user_id, user.name, user.number, user.username",
                filterList.toArray(new QFilter[filterList.size()]), "")) {
            Map<Long, UserAdmGrp> map = new HashMap<>(8);
            UserAdmGrp userAdmGrp = null;
            // 是否过滤用户-管理组
            Set<String> uniqueStrSet = req.getUniqueStrSet();
            boolean uniqueStrFilter = null != uniqueStrSet && !uniqueStrSet.isEmpty();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                Long adminGroupId = row.getLong("usergroup_id");
                Long userId = row.getLong("user_id");

                // 管理组id|用户id 不在过滤集合中则跳过
                if (uniqueStrFilter && !uniqueStrSet.contains(adminGroupId + "|" + userId)) {
                    continue;
                }

                userAdmGrp = new UserAdmGrp(id, adminGroupId,
                        row.getString("usergroup.number"), row.getString("usergroup.name")
                        , userId, row.getString("user.name")
                        , row.getString("user.number"), row.getString("user.username"));
                userAdmGrp.setAdminScheme(row.getLong("usergroup.adminscheme"));
                userAdmGrp.setAdminLevel(row.getLong("usergroup.level"));

                map.put(id, userAdmGrp);
            }
            return map;
        }
    }

    /**
     * 根据req生成queryFilter
     */
    private static List<QFilter> getFilter(GetUserAdmGrpReq req) {
        // A null request is treated as an empty one, which adds no conditions.
        if (null == req) {
            req = new GetUserAdmGrpReq();
        }
        List<QFilter> filterList = new ArrayList<>(10);
        // mainId
        Set<String> mainIdSet = req.getMainIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(mainIdSet)) {
            // Main ids arrive as strings and are parsed with Long.valueOf, so a non-numeric id
            // throws NumberFormatException.
            filterList.add(new QFilter("id", "in", mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        // 管理组id
        Set<Long> adminGroupIdSet = req.getAdminGroupIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupIdSet)) {
            filterList.add(new QFilter("usergroup", "in", adminGroupIdSet));
        }
        Set<String> adminGroupNumSet = req.getAdminGroupNumSet();
        // 管理组number
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupNumSet)) {
            // num -> Set<AdmGroup>
            Map<String, Set<AdmGroup>> admGroupMap = AdminGroupHelper.getAdminGrpMap(adminGroupNumSet, "number");

            // A number can match several groups, and all of their ids are flattened into one set.
            Set<Long> adminGroupIdsByNum = admGroupMap.values().stream().flatMap(x -> x.stream()).map(AdmGroup::getId).collect(Collectors.toSet());
            // Numbers that resolve to no group give an empty filter, which matches no row.
            filterList.add(new QFilter("usergroup", "in", adminGroupIdsByNum));
        }

        // 用户id
        Set<Long> userIdSet = req.getUserIdSet();
        if (!CollectionUtils.isEmpty(userIdSet)) {
            filterList.add(new QFilter("user", "in", userIdSet));
        }
        Set<String> userNumSet = req.getUserNumSet();
        if (!CollectionUtils.isEmpty(userNumSet)) {
            Map<String, Set<User>> userMap = UserHelper.getUserMap(userNumSet, "number");

            // Ids come from User.getFid, and every user found for a number is included.
            Set<Long> userIdsByNum = userMap.values().stream().flatMap(x -> x.stream()).map(User::getFid).collect(Collectors.toSet());
            // As with group numbers, user numbers that match no user give an empty filter.
            filterList.add(new QFilter("user", "in", userIdsByNum));
        }

        return filterList;
    }

    /**
     * 新增或编辑用户-管理组后处理
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq req) {
        try {
            // The diff is computed per group, from the before-save snapshot in the request and a
            // fresh read of the saved rows. Any failure is logged and rethrown as KDBizException
            // with the original message.
            Set<String> mainIdSet = req.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }
            // 按照管理组分组
            Map<Long, Set<UserAdmGrp>> afterDataMap = getUserAdmGrpSetMap(new GetUserAdmGrpReq(mainIdSet,
                    null, null, null, null, null));

            // Only groups that hold at least one of the saved rows are compared. A group that none
            // of these rows belong to after the save is not examined.
            Set<Long> adminGroupIdSet = afterDataMap.keySet();
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
            	//获取当前操作的单据时没有管理员
            	return PermResult.ok();
            }
            Map<Long, Set<UserAdmGrp>> preDataMap = new HashMap<>(8);
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                // The snapshot is a compressed JSON string; StrUtil.uncompress restores it, and
                // Jackson rebuilds it as group id to UserAdmGrp sets. Without a snapshot, pre
                // stays empty and every saved row counts as added.
                String uncompress = StrUtil.uncompress(preDataMapStr);
                preDataMap.putAll(new ObjectMapper().readValue(uncompress,
                        new TypeReference<HashMap<Long, Set<UserAdmGrp>>>() {
                        }));
            }
            //管理组-变动(add/del) 变更后 变更前
            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            // All changed groups' users, whose forms are closed; each group's diff lists its own.
            Set<String> influenUserIdSet = new HashSet<>(8);
            for (Long adminGroupId : adminGroupIdSet) {
                // The set difference relies on UserAdmGrp equality. Example: pre {A, B} and after
                // {B, C} give del {A} and add {C}, so the users of A and C become affected.
                Set<UserAdmGrp> pre = null == preDataMap.get(adminGroupId) ? new HashSet<UserAdmGrp>(0) : preDataMap.get(adminGroupId);
                Set<UserAdmGrp> after = null == afterDataMap.get(adminGroupId) ? new HashSet<UserAdmGrp>(0) : afterDataMap.get(adminGroupId);

                // 删除的数据为pre - after
                Sets.SetView<UserAdmGrp> del = Sets.difference(pre, after);
                // 新增的为after - pre
                Sets.SetView<UserAdmGrp> add = Sets.difference(after, pre);
                // 变化的管理组数据为空 跳过
                if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add)) {
                    continue;
                }
                String adminGroupIdStr = String.valueOf(adminGroupId);
                // del and add are Guava views over pre and after. They are stored as they are and
                // later serialized into the log diff.
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap()).put("delUserAdmGrp", del);
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap()).put("addUserAdmGrp", add);
                // User ids are kept as strings to fit the String-keyed structures; saveOrDel
                // parses them back to longs.
                Set<String> groupUserIdSet = Sets.union(del, add).stream().map((x) -> String.valueOf(x.getUserId())).collect(Collectors.toSet());
                influenUserIdSet.addAll(groupUserIdSet);

                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap()).put("influenUserIdSet", groupUserIdSet);
            }
            // 1.清除缓存 2.取消用户表单 3.记录权限日志
            saveOrDel(saveDiffMap, req.getPermLogReq(), influenUserIdSet, req.getNeedClearAllCache());
            // The extension hook runs only after caches, forms and logs have been handled, and an
            // exception from it is also turned into KDBizException.
            super.afterMainEntitySaveExt(req);
        } catch (Exception e) {
            // Stack frame 1 is the running method, so the warning names afterMainEntitySave.
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * 删除用户-管理组后处理
     */
    @Override
    public PermResult afterDel(PermOperationReq req) {
        try {
            Set<String> mainIdSet = req.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // No stored rows are read here; the before-delete snapshot alone defines what was
            // removed, and every user in it counts as affected.
            Map<Long, Set<UserAdmGrp>> preDataMap = new HashMap<>(8);
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                String uncompress = StrUtil.uncompress(preDataMapStr);
                preDataMap.putAll(new ObjectMapper().readValue(uncompress,
                        new TypeReference<HashMap<Long, Set<UserAdmGrp>>>() {
                        }));
            }
            //管理组id集合 如果为空说明删除的单据所在管理组没有人员，不需要操作下发和推送人员
            Set<Long> adminGroupIdSet = preDataMap.keySet();
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
                return PermResult.ok();
            }

            //管理组-变动(add/del) 变更后 变更前
            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            Set<String> influenUserIdSet = new HashSet<>(8);
            for (Long adminGroupId : adminGroupIdSet) {
                // Every snapshot row of the group counts as deleted. There is no add entry, so
                // this group's diff holds only delUserAdmGrp and influenUserIdSet.
                Set<UserAdmGrp> del = null == preDataMap.get(adminGroupId) ? new HashSet<UserAdmGrp>(0) : preDataMap.get(adminGroupId);
                // 变化的管理组数据为空 跳过
                if (CollectionUtils.isEmpty(del)) {
                    continue;
                }
                String adminGroupIdStr = String.valueOf(adminGroupId);
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap()).put("delUserAdmGrp", del);
                Set<String> groupUserIdSet = del.stream().map((x) -> String.valueOf(x.getUserId())).collect(Collectors.toSet());
                influenUserIdSet.addAll(groupUserIdSet);
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap()).put("influenUserIdSet", groupUserIdSet);
            }
            // 1.清除缓存 2.取消用户表单 3.记录权限日志
            saveOrDel(saveDiffMap, req.getPermLogReq(), influenUserIdSet, req.getNeedClearAllCache());
            //插件接口
            super.afterDelExt(req);
        } catch (Exception e) {
            // Stack frame 1 is the running method, so the warning names afterDel before the
            // exception is rethrown as KDBizException.
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * 管理员组的用户变动之后：清除缓存、取消受影响用户的表单、每组记一条权限日志（AdminGroupService.saveOrDel 亦用）
     */
    public static void saveOrDel(Map<String, Map<String, Object>> saveDiffMap, PermLogReq permLogReq, Set<String> influenUserIdSet, String needClearAllCache) {
        // 1.清除全部缓存
        if (null != saveDiffMap && !saveDiffMap.isEmpty()) {
            // An empty flag or "1" clears all caches; any other value leaves them, while forms are
            // still cancelled and logs still written. Nothing is cleared unless at least one group
            // has a diff.
            if (StringUtils.isEmpty(needClearAllCache) || Objects.equals("1", needClearAllCache)) {
                CacheMrg.clearAllCache();
            }
        }
        // 2.取消受影响用户已打开的表单
        if (null != influenUserIdSet && !influenUserIdSet.isEmpty()) {
            // Ids are parsed back from strings. A non-numeric id throws here, before logging runs.
            PermCommonUtil.cancelShowForm(influenUserIdSet.stream().map(Long::valueOf).collect(Collectors.toList()), null, false);
        }
        // 3.记录变更日志
        saveOrDel2PermLog(saveDiffMap, permLogReq);
    }

    /**
     * Builds one log record per changed group and submits them together in a single BDLogInfo.
     * Failures are only logged as warnings, so a logging error does not fail the caller's save or
     * delete.
     */
    private static void saveOrDel2PermLog(Map<String, Map<String, Object>> saveDiffMap, PermLogReq permLogReq) {
        // 未启用权限日志或无变更数据:跳过
        if (!PermCommonUtil.isEnablePermLog() || null == permLogReq || null == saveDiffMap || saveDiffMap.isEmpty()) {
            return;
        }

        Set<String> admGroupIdSet = saveDiffMap.keySet();
        try {
            Set<Long> admGroupIdLongSet = admGroupIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            // Groups missing from this lookup are skipped, so the batch can hold fewer entries
            // than saveDiffMap.
            Map<Long, AdmGroup> admGroupInfoMap = AdminGroupHelper.getAdmGroupInfoMap(admGroupIdLongSet);
            int size = admGroupIdSet.size();
            List<Map<String, Object>> list = new ArrayList<>(size);
            for (String admGroupId : admGroupIdSet) {
                AdmGroup admGroup = admGroupInfoMap.get(Long.valueOf(admGroupId));
                if (null == admGroup) {
                    continue;
                }
                Map<String, Object> adminGroupIdSaveDiff = saveDiffMap.get(admGroupId);
                if (null == adminGroupIdSaveDiff || adminGroupIdSaveDiff.isEmpty()) {
                    continue;
                }
                String opItemId = admGroupId;
                String opItemName = admGroup.getName();
                String opItemNumber = admGroup.getNumber();
                // Writes the current request language into the caller's diff map before
                // serialization, so the stored diff carries the language name.
                adminGroupIdSaveDiff.put("langStr", RequestContext.get().getLang().name());
                Map<String, Object> map = new HashMap<>(20);
                // When getPermNumberSelfGen is true, the request's log number is reused for every
                // group; otherwise each group gets a newly generated number.
                map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
                map.put("busi_from", permLogReq.getBusiFrom());
                map.put("busi_type", permLogReq.getBusiType());
                map.put("cloud_id", permLogReq.getCloudId());
                map.put("app_id", permLogReq.getAppId());
                map.put("form_identity", permLogReq.getFormIdentity());
                map.put("op", permLogReq.getOp());
                map.put("opbtn", permLogReq.getOpbtn());
                map.put("interface_method", permLogReq.getInterfaceMethod());
                map.put("op_item_id", opItemId);
                map.put("op_item_number", opItemNumber);
                map.put("op_item_name", opItemName);
                map.put("pre_data", permLogReq.getPreData());
                map.put("after_data", permLogReq.getAfterData());
                // The group's diff is written as JSON by Jackson and compressed by StrUtil,
                // matching how snapshots are uncompressed and read on input.
                String saveDiffStr = StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupIdSaveDiff));
                map.put("diff_content", saveDiffStr);
                map.put("oper_id", RequestContext.get().getCurrUserId());
                map.put("oper_org_id", RequestContext.get().getOrgId());
                map.put("oper_time", permLogReq.getOperTime());
                map.put("client_type", permLogReq.getClientType());
                map.put("client_ip", permLogReq.getClientIp());
                map.put("client_name", permLogReq.getClientName());
                list.add(map);
            }
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("UserAdmGrpService.saveOrDel2PermLog error, mainIdSet:{}", JSON.toJSONString(admGroupIdSet), e);
        }
    }

    /**
     * Loads full perm_useradmingroup objects with the user and usergroup fields for one user,
     * limited by an and-condition to groups whose admin scheme id matches.
     */
    public static DynamicObject[] getUserAdmGrpDynArr(Long userId, Long adminSchemeId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("user.id", "=", userId).and("usergroup.adminscheme.id", "=", adminSchemeId)
        };
        return BusinessDataServiceHelper.load("perm_useradmingroup", "user,usergroup", filters);
    }


}
