/*
 * Loads common-role function permission rows (perm_rolefuncperm) through filters built from a
 * request, either grouped by role id or keyed by entry id. After a save or delete, the two hook
 * methods compare a compressed JSON snapshot of each role's rows taken before the change with the
 * rows read back now. They turn the result into per-role add and delete diffs. They then realign
 * the role's permission scheme id across the header table t_perm_roleperm and the detail table
 * t_perm_rolepermdetial, and grant licenses for added items (on save only). The diffs go to
 * ComRoleService.saveOrDel, and last to the parent ext hook. Any failure is logged and rethrown as
 * KDBizException.
 */
package kd.bos.permission.service.comrole;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.comrole.get.ComRoleOperationReq;
import kd.bos.permission.model.perm.req.comrole.get.GetComRoleFuncPermReq;
import kd.bos.permission.service.ComRoleService;
import kd.bos.permission.service.CommonService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class ComRoleFuncPermService extends CommonService implements IPermExt {

    /**
     * Used only by the catch blocks of the two hook methods, which log the cause before
     * rethrowing.
     */
    private static final Log log = LogFactory.getLog(ComRoleFuncPermService.class);

    /**
     * Returns role id -> permission rows of that role; a null request or one with no criteria
     * gives no filters, so the whole table is read. Roles with no matching rows are absent rather
     * than mapped to an empty set, and rows of one role collapse in the HashSet only as far as
     * ComRoleFuncPerm equality treats them as equal.
     */
    public static Map<String, Set<ComRoleFuncPerm>> getComRoleFuncPermSetMap(GetComRoleFuncPermReq req) {
        List<QFilter> filterList = getFilter(req);

        DataSet dataSet = QueryServiceHelper.queryDataSet("ComRoleFuncPermService.getComRoleFuncPermSetMap",
                "perm_rolefuncperm",
                "id, role_id, role.number, role.name, bizapp_id, bizapp.number, bizapp.name, entity_id, entity.name, permitem_id, permitem.number, permitem.name",
                filterList.toArray(new QFilter[filterList.size()]), "");
        // try-with-resources closes the DataSet on both the normal return and an exception thrown
        // while reading rows.
        try (dataSet) {
            Map<String, Set<ComRoleFuncPerm>> map = new HashMap<>(8);
            ComRoleFuncPerm comRoleFuncPerm = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String roleId = row.getString("role_id");
                String bizapp_id = row.getString("bizapp_id");
                String entity_id = row.getString("entity_id");
                String permitem_id = row.getString("permitem_id");

                // The entity_id column is stored as the entity number, which is why it feeds
                // setEntityNumber and why getFilter filters entity by number.
                comRoleFuncPerm = PermBuilder.of(ComRoleFuncPerm::new)
                        .with(ComRoleFuncPerm::setEntryId, row.getString("id"))
                        .with(ComRoleFuncPerm::setRoleId, roleId)
                        .with(ComRoleFuncPerm::setRoleNumber, row.getString("role.number"))
                        .with(ComRoleFuncPerm::setRoleName, row.getString("role.name"))
                        .with(App::setAppId, bizapp_id)
                        .with(App::setAppNumber, row.getString("bizapp.number"))
                        .with(App::setAppName, row.getString("bizapp.name"))
                        .with(Entity::setEntityNumber, entity_id)
                        .with(Entity::setEntityName, row.getString("entity.name"))
                        .with(PermItem::setPermItemId, permitem_id)
                        .with(PermItem::setPermItemNumber, row.getString("permitem.number"))
                        .with(PermItem::setPermItemName, row.getString("permitem.name"))
                        .build();
                map.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(comRoleFuncPerm);
            }
            return map;
        }
    }

    /**
     * Returns entry id -> permission row, with an optional in-memory filter on the request's
     * unique-string set applied after the database query.
     */
    public static Map<String, ComRoleFuncPerm> getComRoleFuncPermMap(GetComRoleFuncPermReq req) {
        List<QFilter> filterList = getFilter(req);

        DataSet dataSet = QueryServiceHelper.queryDataSet("ComRoleFuncPermService.getComRoleFuncPermMap",
                "perm_rolefuncperm",
                "id, role_id, role.number, role.name,  bizapp_id, bizapp.number, bizapp.name, entity_id, entity.name, permitem_id, permitem.number, permitem.name",
                filterList.toArray(new QFilter[filterList.size()]), "");
        try (dataSet) {
            Map<String, ComRoleFuncPerm> map = new HashMap<>(8);
            ComRoleFuncPerm comRoleFuncPerm = null;

            // The null check is needed here because getFilter's substitution of an empty request
            // does not reach this local variable.
            Set<String> uniqueStrSet = null == req ? null : req.getUniqueStrSet();
            // An empty unique-string set means no filtering, not "match nothing".
            boolean uniqueStrFilter = null != uniqueStrSet && !uniqueStrSet.isEmpty();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                String role_id = row.getString("role_id");
                String bizapp_id = row.getString("bizapp_id");
                String entity_id = row.getString("entity_id");
                String permitem_id = row.getString("permitem_id");
                // Keys are the four ids joined by '|', e.g. role r1, app a1, entity bill, item p1
                // gives "r1|a1|bill|p1"; the first operand is a String, so each '|' is appended as
                // text, and a null id appears as "null".
                if (uniqueStrFilter && !uniqueStrSet.contains(role_id + '|' + bizapp_id + '|' + entity_id + '|' + permitem_id)) {
                    continue;
                }

                comRoleFuncPerm = PermBuilder.of(ComRoleFuncPerm::new)
                        .with(ComRoleFuncPerm::setEntryId, id)
                        .with(ComRoleFuncPerm::setRoleId, role_id)
                        .with(ComRoleFuncPerm::setRoleNumber, row.getString("role.number"))
                        .with(ComRoleFuncPerm::setRoleName, row.getString("role.name"))
                        .with(App::setAppId, bizapp_id)
                        .with(App::setAppNumber, row.getString("bizapp.number"))
                        .with(App::setAppName, row.getString("bizapp.name"))
                        .with(Entity::setEntityNumber, entity_id)
                        .with(Entity::setEntityName, row.getString("entity.name"))
                        .with(PermItem::setPermItemId, permitem_id)
                        .with(PermItem::setPermItemNumber, row.getString("permitem.number"))
                        .with(PermItem::setPermItemName, row.getString("permitem.name"))
                        .build();
                // Entry ids come from the id column, so each row normally gets its own key; a
                // repeated id would overwrite the earlier row.
                map.put(id, comRoleFuncPerm);
            }

            return map;
        }
    }

    /**
     * Each non-empty criterion adds one "in" filter to the list handed to the query. Number-based
     * criteria (role, app, permission item) are first resolved to ids. When no id resolves, that
     * criterion adds no filter at all, so the query is not narrowed by it.
     */
    private static List<QFilter> getFilter(GetComRoleFuncPermReq req) {
        if (null == req) {
            // A null request is treated as one with every criterion empty, producing an empty
            // filter list.
            req = new GetComRoleFuncPermReq();
        }
        List<QFilter> filterList = new ArrayList<>(10);
        Set<String> mainIdSet = req.getMainIdSet();
        if (!CollectionUtils.isEmpty(mainIdSet)) {
            filterList.add(new QFilter("id", "in", mainIdSet));
        }
        Set<String> roleIdSet = req.getComRoleIdSet();
        if (!CollectionUtils.isEmpty(roleIdSet)) {
            // Role ids and resolved role numbers each add their own filter on the same "role"
            // field when both are given.
            filterList.add(new QFilter("role", "in", roleIdSet));
        }
        Set<String> comRoleNumSet = req.getComRoleNumSet();
        if (!CollectionUtils.isEmpty(comRoleNumSet)) {
            Map<String, Set<ComRole>> comRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(comRoleNumSet, "number");
            Set<String> roleIdsByNum = comRoleMap.values().stream().flatMap(x -> x.stream()).map(ComRole::getId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(roleIdsByNum)) {
                filterList.add(new QFilter("role", "in", roleIdsByNum));
            }
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (!CollectionUtils.isEmpty(appIdSet)) {
            filterList.add(new QFilter("bizapp", "in", appIdSet));
        }
        Set<String> appNumSet = req.getAppNumSet();
        if (!CollectionUtils.isEmpty(appNumSet)) {
            Map<String, Set<App>> appMap = AppHelper.getAppMap(appNumSet, "number");
            Set<String> appIdsByNum = appMap.values().stream().flatMap(x -> x.stream()).map(App::getAppId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(appIdsByNum)) {
                filterList.add(new QFilter("bizapp", "in", appIdsByNum));
            }
        }
        Set<String> entNumSet = req.getEntNumSet();
        if (!CollectionUtils.isEmpty(entNumSet)) {
            // Entities are filtered by number directly, with no lookup, matching how entity_id
            // holds the number.
            filterList.add(new QFilter("entity", "in", entNumSet));
        }
        Set<String> permItemIdSet = req.getPermItemIdSet();
        if (!CollectionUtils.isEmpty(permItemIdSet)) {
            filterList.add(new QFilter("permitem", "in", permItemIdSet));
        }
        Set<String> permItemNumSet = req.getPermItemNumSet();
        if (!CollectionUtils.isEmpty(permItemNumSet)) {
            Map<String, Set<PermItem>> permItemMap = PermItemHelper.getPermItemMap(permItemNumSet, "number");
            Set<String> permItemIdsByNum = permItemMap.values().stream().flatMap(x -> x.stream()).map(PermItem::getPermItemId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(permItemIdsByNum)) {
                filterList.add(new QFilter("permitem", "in", permItemIdsByNum));
            }
        }
        return filterList;
    }

    /**
     * Save hook: mainIdSet holds the saved entry ids. Only roles that still have one of those
     * entries afterwards take part. For each such role, the snapshot rows are diffed against the
     * rows read back now; scheme ids are realigned; licenses are granted for additions; and the
     * role operation request is built and saved.
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            // A request of another type throws ClassCastException here, which the catch below
            // turns into KDBizException.
            ComRoleOperationReq req = (ComRoleOperationReq) reqOri;
            Set<String> mainIdSet = req.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // Queries by entry id only; the other eight criteria are null, so getFilter adds just
            // the id filter.
            Map<String, Set<ComRoleFuncPerm>> afterDataMap = ComRoleFuncPermService.getComRoleFuncPermSetMap(new GetComRoleFuncPermReq(mainIdSet,
                    null, null, null, null, null, null, null, null));

            // A key-set view of afterDataMap, later copied into a new set for the role request.
            Set<String> roleIdSet = afterDataMap.keySet();
            if (null == roleIdSet || roleIdSet.isEmpty()) {
                return PermResult.ok();
            }

            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);

            Map<String, Set<ComRoleFuncPerm>> preDataMap = new HashMap<>(8);
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                // The snapshot is compressed text; once uncompressed it is JSON for role id -> set
                // of rows, read with Jackson into the typed map. An empty snapshot leaves
                // preDataMap empty, so every current row of a role counts as added.
                String uncompress = StrUtil.uncompress(preDataMapStr);
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<String, Set<ComRoleFuncPerm>>>() {
                }));
            }

            // 计算各通用角色功能权限的增减差异
            for (String roleId : roleIdSet) {
                // A role missing on either side is compared against an empty set instead of null.
                Set<ComRoleFuncPerm> pre = null == preDataMap.get(roleId) ? new HashSet<>(0) : preDataMap.get(roleId);
                Set<ComRoleFuncPerm> after = null == afterDataMap.get(roleId) ? new HashSet<>(0) : afterDataMap.get(roleId);

                // Guava's Sets.difference returns live views: with pre {A,B} and after {B,C}, del
                // is {A} and add is {C}. The views stay backed by these sets when stored in
                // saveDiffMap.
                Sets.SetView<ComRoleFuncPerm> del = Sets.difference(pre, after);
                Sets.SetView<ComRoleFuncPerm> add = Sets.difference(after, pre);

                if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add)) {
                    continue;
                }
                String roleIdStr = String.valueOf(roleId);
                // A changed role always gets both keys, even when one of the two views is empty.
                saveDiffMap.computeIfAbsent(roleIdStr, k -> new HashMap<>()).put("delPermItem", del);
                saveDiffMap.computeIfAbsent(roleIdStr, k -> new HashMap<>()).put("addPermItem", add);
            }

            // 同步通用角色的权限方案与权限方案明细的方案ID
            ComRoleFuncPermService.dealRolePerm(roleIdSet);

            // 同步License
            syncLic(saveDiffMap);

            // The role request covers every role found after the save; diffs are present only for
            // roles that changed.
            ComRoleOperationReq roleReq = PermBuilder.of(ComRoleOperationReq::new)
                    .with(PermOperationReq::setMainIdSet, roleIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                    .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                    .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                    .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                    .with(PermOperationReq::setDiffContentMap, saveDiffMap)
                    .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                    .with(ComRoleOperationReq::setPreComRoleBaseMap, req.getPreComRoleBaseMap())
                    .build();
            ComRoleService.saveOrDel(roleReq);

            // The parent hook runs only after all steps above succeed; any earlier exception skips
            // it.
            super.afterMainEntitySaveExt(req);
        } catch (Exception e) {
            // Stack element 0 is getStackTrace itself, so element 1 names the method currently
            // running (afterMainEntitySave or afterDel) in the log line.
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            // Only the message is carried into KDBizException; the full cause is kept in the log
            // above.
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * For each changed role with enabled users and non-empty additions, groups the added rows'
     * entity numbers by app id and grants the license in one call per role. Example: additions
     * (a1, bill), (a1, order), (a2, x) give {a1: [bill, order], a2: [x]}. The list can repeat an
     * entity number when several permission items of one entity are added.
     */
    private void syncLic(Map<String, Map<String, Object>> saveDiffMap) {
        if (null == saveDiffMap || saveDiffMap.isEmpty()) {
            return;
        }
        Set<String> roleIdSet = saveDiffMap.keySet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        // One lookup for all changed roles, keyed by role id; roles absent from the result have no
        // enabled users and are skipped.
        Map<String, Set<Long>> enableUserIdMap = PermRoleHelper.getEnableUserIdMap(roleIdSet);
        for (String roleId : roleIdSet) {
            Set<Long> userIdSet = enableUserIdMap.get(roleId);
            if (null == userIdSet || userIdSet.isEmpty()) {
                continue;
            }
            Map<String, Object> mapObj = saveDiffMap.get(roleId);
            if (null == mapObj || mapObj.isEmpty()) {
                continue;
            }
            Object addPermItem = mapObj.get("addPermItem");
            if (null == addPermItem) {
                continue;
            }
            // The value is the Sets.SetView stored by afterMainEntitySave, so the unchecked cast
            // matches what that method puts under "addPermItem".
            @SuppressWarnings("unchecked") Set<ComRoleFuncPerm> addPermItemSet = (Set<ComRoleFuncPerm>) addPermItem;
            if (null == addPermItemSet || addPermItemSet.isEmpty()) {
                continue;
            }

            Map<String, List<String>> appIdEntNumMap = new HashMap<>(addPermItemSet.size());
            for (ComRoleFuncPerm comRoleFuncPerm : addPermItemSet) {
                // Pre-sizing by the number of added rows is an upper bound on distinct app ids.
                appIdEntNumMap.computeIfAbsent(comRoleFuncPerm.getAppId(), k -> new ArrayList<>()).add(comRoleFuncPerm.getEntityNumber());
            }
            LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIdSet), appIdEntNumMap);
        }
    }

    /**
     * Delete hook: deleted entries can no longer be read by id, so the roles come from the
     * pre-change snapshot. Their remaining rows are read back by role. Only deletions are
     * recorded, and no license call is made.
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            ComRoleOperationReq req = (ComRoleOperationReq) reqOri;
            Set<String> mainIdSet = req.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // 修改前缓存数据
            Map<String, Set<ComRoleFuncPerm>> preDataMap = new HashMap<>(8);
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                String uncompress = StrUtil.uncompress(preDataMapStr);
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<String, Set<ComRoleFuncPerm>>>() {
                }));
            }

            // With no snapshot there are no roles to process, and the hook returns before touching
            // scheme ids or calling saveOrDel.
            Set<String> roleIdSet = preDataMap.keySet();
            if (null == roleIdSet || roleIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // 修改后数据
            Map<String, Set<ComRoleFuncPerm>> afterDataMap = ComRoleFuncPermService.getComRoleFuncPermSetMap(new GetComRoleFuncPermReq(null,
                    roleIdSet, null, null, null, null, null, null, null));
            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            for (String roleId : roleIdSet) {
                Set<ComRoleFuncPerm> pre = null == preDataMap.get(roleId) ? new HashSet<>(0) : preDataMap.get(roleId);
                Set<ComRoleFuncPerm> after = null == afterDataMap.get(roleId) ? new HashSet<>(0) : afterDataMap.get(roleId);
                // Example: pre {A,B,C} and remaining {C} give del {A,B}; roles with nothing
                // removed get no diff entry.
                Sets.SetView<ComRoleFuncPerm> del = Sets.difference(pre, after);
                if (CollectionUtils.isEmpty(del)) {
                    continue;
                }
                String roleIdStr = String.valueOf(roleId);
                saveDiffMap.computeIfAbsent(roleIdStr, k -> new HashMap<>()).put("delPermItem", del);
            }

            // 同步通用角色的权限方案与权限方案明细的方案ID
            ComRoleFuncPermService.dealRolePerm(roleIdSet);

            // mainIdSet here is preDataMap's key set, so every role in the snapshot is passed on,
            // changed or not.
            ComRoleOperationReq roleReq = PermBuilder.of(ComRoleOperationReq::new)
                    .with(PermOperationReq::setMainIdSet, roleIdSet)
                    .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                    .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                    .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                    .with(PermOperationReq::setDiffContentMap, saveDiffMap)
                    .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                    .with(ComRoleOperationReq::setPreComRoleBaseMap, req.getPreComRoleBaseMap())
                    .build();
            ComRoleService.saveOrDel(roleReq);

            super.afterDelExt(req);
        } catch (Exception e) {
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(e.getMessage());
        }

        return PermResult.ok();
    }

    /**
     * Realigns the scheme id (fid) of header and detail rows for each role from their row counts
     * and current ids. Detail rows without a header get a header inserted with the detail's id or
     * a new one. A header without details is deleted. When both exist, the missing or empty side
     * takes the other's id, and two different ids raise an error. All statements are gathered
     * first and run as batches afterwards.
     */
    private static void dealRolePerm(Set<String> roleIdSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        // Throws if any role has two distinct non-empty fids within one table, before anything is
        // written.
        Map<String, String> roleId_rolepermIdMap = ComRoleFuncPermService.getRoleIdRolepermIdMap(roleIdSet, "t_perm_roleperm");
        Map<String, String> roleId_rolepermIdMap_detail = ComRoleFuncPermService.getRoleIdRolepermIdMap(roleIdSet, "t_perm_rolepermdetial");
        Map<String, Integer> rolepermCountMap = ComRoleFuncPermService.getRoleIdCountMap(roleIdSet, "t_perm_roleperm");
        Map<String, Integer> rolepermCountMap_detail = ComRoleFuncPermService.getRoleIdCountMap(roleIdSet, "t_perm_rolepermdetial");
        // One timestamp and the current user id are shared by every header row inserted in this
        // call.
        Date curTime = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        Set<String> delRolePermByRoleId = new HashSet<>(8);
        List<Object[]> insertRolePermParamList = new ArrayList<>(10);
        List<Object[]> updateRolePermParamList = new ArrayList<>(10);
        List<Object[]> updateRolePermDetailParamList = new ArrayList<>(10);

        for (String roleId : roleIdSet) {
            Integer rolepermDetailCount = rolepermCountMap_detail.get(roleId);
            // A null count means the role had no rows in that table, since the grouped count query
            // returns only roles with rows.
            boolean rolepermDetailIsEmpty = null == rolepermDetailCount || 0 == rolepermDetailCount;

            Integer rolepermCount = rolepermCountMap.get(roleId);
            boolean rolepermIsEmpty = null == rolepermCount || 0 == rolepermCount;

            if (rolepermDetailIsEmpty && rolepermIsEmpty) {
                continue;
            } else if (!rolepermDetailIsEmpty && rolepermIsEmpty) {
                String rolepermId = roleId_rolepermIdMap_detail.get(roleId);
                if (StringUtils.isEmpty(rolepermId)) {
                    // When detail rows carry no id, a fresh id is generated for the new header and
                    // then written to the details as well.
                    rolepermId = DB.genStringId("t_perm_roleperm");
                }

                // Values follow the insert column order: fid, froleid, create time and user,
                // modify time and user, status "C", enable "1", a single-space number, and
                // fmasterid equal to fid.
                insertRolePermParamList.add(new Object[]{rolepermId, roleId, curTime, currUserId
                        , curTime, currUserId, "C", "1", " ", rolepermId});

                // Updates every detail row of the role to the header id so both tables end up with
                // the same fid.
                updateRolePermDetailParamList.add(new Object[]{rolepermId, roleId});
            } else if (rolepermDetailIsEmpty && !rolepermIsEmpty) {
                // 明细为空，删除对应的权限方案
                delRolePermByRoleId.add(roleId);
            } else if (!rolepermDetailIsEmpty && !rolepermIsEmpty) {
                String rolepermId = roleId_rolepermIdMap.get(roleId);
                String rolepermId_detail = roleId_rolepermIdMap_detail.get(roleId);
                // Rows exist in both tables but every fid is empty, so one new id is generated and
                // written to both.
                if (StringUtils.isEmpty(rolepermId) && StringUtils.isEmpty(rolepermId_detail)) {
                    String newRolepermId = DB.genStringId("t_perm_roleperm");
                    updateRolePermParamList.add(new Object[]{newRolepermId, roleId});
                    updateRolePermDetailParamList.add(new Object[]{newRolepermId, roleId});
                } else if (StringUtils.isNotEmpty(rolepermId) && StringUtils.isEmpty(rolepermId_detail)) {
                    updateRolePermDetailParamList.add(new Object[]{rolepermId, roleId});
                } else if (StringUtils.isEmpty(rolepermId) && StringUtils.isNotEmpty(rolepermId_detail)) {
                    updateRolePermParamList.add(new Object[]{rolepermId_detail, roleId});
                    updateRolePermDetailParamList.add(new Object[]{rolepermId_detail, roleId});
                } else if (StringUtils.isNotEmpty(rolepermId) && StringUtils.isNotEmpty(rolepermId_detail)) {
                    // Throwing here happens before any batch runs, so no role in this call is
                    // changed.
                    if (!Objects.equals(rolepermId, rolepermId_detail)) {
                        String errorMsg = ResManager.loadKDString("通用角色（%1$s）存在多条功能权限方案，请检查并修复数据。", "ComRoleFuncPermService_0", "bos-mservice-permission", new Object[0]);
                        throw new KDBizException(String.format(errorMsg, roleId));
                    }
                    // The ids already match; the update still rewrites every detail row so any
                    // detail row with an empty fid gets the id too.
                    updateRolePermDetailParamList.add(new Object[]{rolepermId, roleId});
                }
            }
        }

        // Batches run in this order: detail updates, header updates, header inserts, then deletes.
        // Each update sets fid on every row with that froleid.
        if (CollectionUtils.isNotEmpty(updateRolePermDetailParamList)) {
            DB.executeBatch(DBRoute.base
                    , "update t_perm_rolepermdetial set fid = ? where froleid = ?"
                    , updateRolePermDetailParamList);
        }
        if (CollectionUtils.isNotEmpty(updateRolePermParamList)) {
            DB.executeBatch(DBRoute.base
                    , "update t_perm_roleperm set fid = ? where froleid = ?"
                    , updateRolePermParamList);
        }
        if (CollectionUtils.isNotEmpty(insertRolePermParamList)) {
            String sql = "INSERT INTO t_perm_roleperm (fid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fnumber, fmasterid)"
                    + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            DB.executeBatch(DBRoute.base, sql, insertRolePermParamList);
        }
        // 当脏数据时处理方式（通用角色无任何功能权限，但本地版权限方案下对应的通用角色功能权限还存在数据）
        if (CollectionUtils.isNotEmpty(delRolePermByRoleId)) {
            // Deletes through the ORM entity perm_roleperm and its roleid field rather than raw
            // SQL, so the delete service handles it.
            DeleteServiceHelper.delete("perm_roleperm", new QFilter[]{new QFilter("roleid", "in", delRolePermByRoleId)});
        }
    }

    /**
     * Returns role id -> the single non-empty fid found in tableName. Rows with empty fid are
     * ignored. A role with two distinct fids throws. With a null or empty role set the query has
     * no role condition and reads the whole table.
     */
    private static Map<String, String> getRoleIdRolepermIdMap(Set<String> roleIdSet, String tableName) {
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        sb.append("select froleid, fid ");
        // tableName is appended to the SQL as given; the callers here pass only the two fixed
        // table names.
        sb.append(" from ").append(tableName);
        sb.append(" where 1=1 ");
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            // paramList, filled during this call, is what gets bound to the query's placeholders
            // in the same order.
            String inStr = SqlUtil.wrapInParam(roleIdSet.stream().collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and froleid in (").append(inStr).append(") ");
            }
        }

        Map<String, Set<String>> map = new HashMap<>(8);
        // The handler fills the captured map as a side effect and returns null, so the query
        // result itself is discarded.
        DB.query(DBRoute.base, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    String fid = rs.getString("fid");
                    if (StringUtils.isEmpty(fid)) {
                        continue;
                    }
                    map.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(fid);
                    Set<String> set = map.get(froleid);
                    // The set drops repeated equal ids, so rows (r1, f1), (r1, f1) pass while (r1,
                    // f1), (r1, f2) throw.
                    if (set.size() > 1) {
                        String errorMsg = ResManager.loadKDString("通用角色（%1$s）存在多条功能权限方案，请检查并修复数据。", "ComRoleFuncPermService_0", "bos-mservice-permission", new Object[0]);
                        throw new KDBizException(String.format(errorMsg, froleid));
                    }
                }
                return null;
            }
        });

        if (null == map || map.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<String, String> roleId_rolepermIdMap = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            String roleId = entry.getKey();
            Set<String> fidSet = entry.getValue();
            if (StringUtils.isEmpty(roleId) || null == fidSet || fidSet.isEmpty()) {
                continue;
            }
            // Each set holds exactly one id by this point because of the check in the handler, so
            // findFirst picks that id.
            roleId_rolepermIdMap.put(roleId, fidSet.stream().findFirst().get());
        }

        return roleId_rolepermIdMap;
    }

    /**
     * Returns role id -> number of rows in tableName; roles with no rows are absent, e.g. r1 with
     * three rows and r2 with none give {r1: 3}. An empty role set returns early instead of
     * counting the whole table.
     */
    private static Map<String, Integer> getRoleIdCountMap(Set<String> roleIdSet, String tableName) {

        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(0);
        }

        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        sb.append("select froleid, count(*) num ");
        sb.append(" from ").append(tableName);
        sb.append(" where 1=1 ");
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            String inStr = SqlUtil.wrapInParam(roleIdSet.stream().collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and froleid in (").append(inStr).append(") ");
            }
        }
        // Grouping by froleid gives one result row per role, so each map put sets a role's count
        // once.
        sb.append(" group by froleid ");

        return DB.query(DBRoute.base, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, Integer>>() {
            @Override
            public Map<String, Integer> handle(ResultSet rs) throws Exception {
                Map<String, Integer> map = new HashMap<>(8);
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    Integer num = rs.getInt("num");
                    map.put(froleid, num);
                }
                return map;
            }
        });
    }

}
