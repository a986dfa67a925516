/*
 * Supplies the built-in permission-control logic for the bos_org identity. It works out which
 * organizations and users an administrator may access, and which dimension type ids a request's
 * types map to. The two admin lookups follow one sequence. They resolve the entity's id, number
 * and name column names, reject a missing id or number column or an absent admin id, and ask the
 * permission service for the admin's granted scope. They then turn that scope and the request's id
 * and number sets into query filters and read the matching rows into result objects. Every method
 * logs failures at warn level and rethrows them wrapped in a RuntimeException.
 */
package kd.bos.permission.service.permctrltype;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetDimTypeIdResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * PermCtrlTypeService does not reach this class through the plugin proxy; it fetches it from
 * PermServiceFactory under the name BosOrgPermCtrlTypeExt.
 */
public class BosOrgPermCtrlTypeExt implements IPermCtrlTypeExt {


    private static final Log log = LogFactory.getLog(BosOrgPermCtrlTypeExt.class);

    @Override
    public Set<String> getExtIdentitySet() {
        // A new mutable set is built on each call, so a caller that changes it does not affect
        // later calls.
        return Sets.newHashSet("bos_org");
    }

    /**
     * 获取管理员可访问的数据（实体）对象信息。
     *
     * @param req 参数入参
     * @return 数据（实体）对象信息
     */
    @Override
    public GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
        // Every failure, including the KDBizException checks below, is caught at the end, logged
        // and rethrown wrapped, so callers always receive a RuntimeException whose cause is the
        // original exception.
        try{
            String reqExtIdentity = req.getExtIdentity();
            // 实体的id、编码、名称字段标识
            Map<String, String> fieldFlagMap = IsoDimHelper.getFieldFlagMap(reqExtIdentity, Sets.newHashSet("id", "number", "name"));
            String idFlag = fieldFlagMap.get("id");
            String numberFlag = fieldFlagMap.get("number");
            String nameFlag = fieldFlagMap.get("name");
            // Only the id and number columns are required because they drive the filters; the name
            // column is only read into results and is not checked.
            if (StringUtils.isEmpty(idFlag) || StringUtils.isEmpty(numberFlag)) {
                throw new KDBizException("BosOrgPermCtrlTypeExt.getAdminHasPermPermCtrlObj, ent:[" + reqExtIdentity + "], has no id or numberFlag field.");
            }
            Long adminUserId = req.getAdminUserId();
            // An admin id of zero is rejected the same way as a missing one.
            if (null == adminUserId || Objects.equals(0L, adminUserId)) {
                throw new KDBizException("BosOrgPermCtrlTypeExt.getAdminHasPermPermCtrlObj, ent:[" + reqExtIdentity + "], adminUserId is null.");
            }
            // The cast requires the factory's implementation to extend
            // AbstractPermissionServiceImpl; otherwise the ClassCastException is caught below and
            // rethrown wrapped.
            AbstractPermissionServiceImpl abstractPermissionService = (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
            // 获取管理员可访问的组织
            HasPermOrgResult hasPermDimResult = abstractPermissionService.getAdminChargeOrgAndBizUnit(adminUserId);
            // The scope is copied into a HashSet so it can be used with Sets.intersection and
            // passed to QFilter as a Set.
            Set<Long> hasPermOrgs = new HashSet<>(hasPermDimResult.getHasPermOrgs());
            //是否有管控范围内的所有组织的权限。
            boolean hasAllOrgPerm = hasPermDimResult.hasAllOrgPerm();

            // 构造查询条件
            List<QFilter> qFilterList = new ArrayList<>(10);
            // 按照查询请求参数中的id进行管控，不满足，则直接返回无权限。
            Set<Long> reqDimIdSet = req.getDimIdSet();
            // With reqDimIdSet {1,2,3} and hasPermOrgs {2,3,4}, the filter becomes id in {2,3} (a
            // Guava view over both sets). When the admin holds all organizations and both sets are
            // empty, no id filter is added, so any row of the entity can match.
            if (hasAllOrgPerm) {
                // 如果管理员有全部组织的权限，则 in（请求id，组织管控范围id）
                if (CollectionUtils.isNotEmpty(reqDimIdSet) && CollectionUtils.isNotEmpty(hasPermOrgs)) {
                    qFilterList.add(new QFilter(idFlag, "in", Sets.intersection(reqDimIdSet, hasPermOrgs)));
                } else if (CollectionUtils.isNotEmpty(reqDimIdSet) && CollectionUtils.isEmpty(hasPermOrgs)) {
                    // An admin with full scope but no listed organizations is limited only by the
                    // requested ids.
                    qFilterList.add(new QFilter(idFlag, "in", reqDimIdSet));
                } else if (CollectionUtils.isEmpty(reqDimIdSet) && CollectionUtils.isNotEmpty(hasPermOrgs)) {
                    qFilterList.add(new QFilter(idFlag, "in", hasPermOrgs));
                }
            } else {
                // Without full scope, one of the four branches always adds an id filter drawn from
                // hasPermOrgs, so results stay within the granted organizations. Both cases with
                // empty granted sets filter on that empty set.
                if (CollectionUtils.isNotEmpty(reqDimIdSet) && CollectionUtils.isNotEmpty(hasPermOrgs)) {
                    qFilterList.add(new QFilter(idFlag, "in", Sets.intersection(reqDimIdSet, hasPermOrgs)));
                } else if (CollectionUtils.isNotEmpty(reqDimIdSet) && CollectionUtils.isEmpty(hasPermOrgs)) {
                    // 没有授权的可管控组织，则返回无权限。
                    qFilterList.add(new QFilter(idFlag, "in", hasPermOrgs));
                } else if (CollectionUtils.isEmpty(reqDimIdSet) && CollectionUtils.isNotEmpty(hasPermOrgs)) {
                    qFilterList.add(new QFilter(idFlag, "in", hasPermOrgs));
                } else if (CollectionUtils.isEmpty(reqDimIdSet) && CollectionUtils.isEmpty(hasPermOrgs)) {
                    qFilterList.add(new QFilter(idFlag, "in", hasPermOrgs));
                }
            }
            // 按照请求参数中的编码进行管控。
            Set<String> reqDimNumSet = req.getDimNumSet();
            // The number filter is added as a separate entry alongside the id filter, so a row
            // must pass both.
            if (null != reqDimNumSet && !reqDimNumSet.isEmpty()) {
                qFilterList.add(new QFilter(numberFlag, "in", reqDimNumSet));
            }
            // 查询有权限的组织，并补充编码、名称。
            Set<Dim> hasPermDimSet = new HashSet<>(8);
            // The query reads only the resolved id, number and name columns with no ordering.
            // Try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "BosOrgPermCtrlTypeExt.getAdminHasPermPermCtrlObj", reqExtIdentity,
                    idFlag + "," + numberFlag + "," + nameFlag,
                    qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
                Dim dim = null;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // The display name is set after construction; the fourth constructor argument
                    // is passed as null.
                    dim = new Dim(reqExtIdentity, row.getLong(idFlag), row.getString(numberFlag), null);
                    dim.setDimName(row.getString(nameFlag));
                    hasPermDimSet.add(dim);
                }
            }
            // hasAllOrgPerm is passed through unchanged, so callers still learn the admin has full
            // scope even when the returned set was narrowed by request filters.
            return new GetHasPermPermCtrlObjResp(hasAllOrgPerm, hasPermDimSet);
        } catch (Exception e) {
            log.warn("BosOrgPermCtrlTypeExt.getAdminHasPermPermCtrlObj error.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取管理员可访问的用户信息。
     *
     * @param req 参数入参
     */
    @Override
    public GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req) {
        // Failures are handled as in the organization lookup: logged, then rethrown wrapped in a
        // RuntimeException.
        try {
            String reqExtIdentity = req.getExtIdentity();
            // 实体的id、编码、名称字段标识
            Map<String, String> fieldFlagMap = IsoDimHelper.getFieldFlagMap(reqExtIdentity, Sets.newHashSet("id", "number", "name"));
            String idFlag = fieldFlagMap.get("id");
            String numberFlag = fieldFlagMap.get("number");
            String nameFlag = fieldFlagMap.get("name");
            if (StringUtils.isEmpty(idFlag) || StringUtils.isEmpty(numberFlag)) {
                throw new KDBizException("BosOrgPermCtrlTypeExt.getAdminHasPermUser, ent:[" + reqExtIdentity + "], has no id or numberFlag field.");
            }
            Long adminUserId = req.getAdminUserId();
            if (null == adminUserId || Objects.equals(0L, adminUserId)) {
                throw new KDBizException("BosOrgPermCtrlTypeExt.getAdminHasPermUser, ent:[" + reqExtIdentity + "], adminUserId is null.");
            }
            // mustQueryAll is forwarded to the permission service and also decides below whether a
            // full-scope admin's users are queried at all.
            boolean mustQueryAll = req.isMustQueryAll();
            AbstractPermissionServiceImpl abstractPermissionService = (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
            // 获取管理员可访问的用户
            UserScopeResult adminChargeUser = abstractPermissionService.getAdminChargeUser(adminUserId, mustQueryAll);
            Set<Long> hasPermUserIds = new HashSet<>(adminChargeUser.getUserIDs());
            boolean isAllUser = adminChargeUser.isAllUser();

            // 构造查询条件
            List<QFilter> qFilterList = new ArrayList<>(10);
            // 按照查询请求参数中的用户id进行管控，不满足，则直接返回无权限。
            Set<Long> reqUserIdSet = req.getUserIdSet();
            // For a full-scope admin with mustQueryAll set, the id filter is built the same way as
            // for organizations. When both the requested and granted id sets are empty, no id
            // filter is added.
            if (isAllUser) {
                if (mustQueryAll) {
                    // 如果管理员有全部用户的权限，则 in（请求id， 用户管控范围id）
                    if (CollectionUtils.isNotEmpty(reqUserIdSet) && CollectionUtils.isNotEmpty(hasPermUserIds)) {
                        qFilterList.add(new QFilter(idFlag, "in", Sets.intersection(reqUserIdSet, hasPermUserIds)));
                    } else if (CollectionUtils.isNotEmpty(reqUserIdSet) && CollectionUtils.isEmpty(hasPermUserIds)) {
                        qFilterList.add(new QFilter(idFlag, "in", reqUserIdSet));
                    } else if (CollectionUtils.isEmpty(reqUserIdSet) && CollectionUtils.isNotEmpty(hasPermUserIds)) {
                        qFilterList.add(new QFilter(idFlag, "in", hasPermUserIds));
                    }
                    // 不要求查询全部用户时，则不必查询
                } else {
                    // With full scope and mustQueryAll false, the method returns at once with
                    // isAllUser true and an empty set, skipping the query, so callers must read
                    // the flag rather than the set.
                    return new GetHasPermUserResp(isAllUser, new HashSet<>(0));
                }
            } else {
                // Without full scope, an id filter drawn from hasPermUserIds is always added, so
                // returned users stay within the admin's granted users.
                if (CollectionUtils.isNotEmpty(reqUserIdSet) && CollectionUtils.isNotEmpty(hasPermUserIds)) {
                    qFilterList.add(new QFilter(idFlag, "in", Sets.intersection(reqUserIdSet, hasPermUserIds)));
                } else if (CollectionUtils.isNotEmpty(reqUserIdSet) && CollectionUtils.isEmpty(hasPermUserIds)) {
                    // 没有授权的可管控用户，则返回无权限。
                    qFilterList.add(new QFilter(idFlag, "in", hasPermUserIds));
                } else if (CollectionUtils.isEmpty(reqUserIdSet) && CollectionUtils.isNotEmpty(hasPermUserIds)) {
                    qFilterList.add(new QFilter(idFlag, "in", hasPermUserIds));
                } else if (CollectionUtils.isEmpty(reqUserIdSet) && CollectionUtils.isEmpty(hasPermUserIds)) {
                    qFilterList.add(new QFilter(idFlag, "in", hasPermUserIds));
                }
            }
            // 按照请求参数中的用户编码进行管控。
            Set<String> reqUserNumSet = req.getUserNumSet();
            if (null != reqUserNumSet && !reqUserNumSet.isEmpty()) {
                qFilterList.add(new QFilter(numberFlag, "in", reqUserNumSet));
            }
            // 查询有权限的用户，并补充编码、名称。
            Set<PermUser> hasPermUserSet = new HashSet<>(8);

            // Rows come from bos_user, read with the column names resolved for the requested
            // entity's id, number and name fields.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "BosOrgPermCtrlTypeExt.getAdminHasPermUser", "bos_user",
                    idFlag + "," + numberFlag + "," + nameFlag,
                    qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
                PermUser permUser = null;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    permUser = new PermUser(row.getLong(idFlag), row.getString(numberFlag), row.getString(nameFlag));
                    hasPermUserSet.add(permUser);
                }
            }
            // isAllUser is returned as given by the permission service, independent of how many
            // users the query found.
            return new GetHasPermUserResp(isAllUser, hasPermUserSet);
        } catch (Exception e) {
            log.warn("BosOrgPermCtrlTypeExt.getAdminHasPermUser error.", e);
            throw new RuntimeException(e);

        }
    }

    /**
     * 获取请求中各类型对应的类型id
     *
     * @param req 参数入参
     */
    @Override
    public GetDimTypeIdResp getDimTypeId(GetDimTypeIdReq req) {
        // Any failure is logged and rethrown wrapped in a RuntimeException.
        try{
            Set<String> dimTypeIdSet = new HashSet<>(8);

            Set<String> dimTypeSet = req.getDimTypeSet();
            // Each requested type is mapped through PermCommonUtil.getSuitableDimType and only the
            // third array element is kept; a type yielding null or a shorter array is skipped
            // without error. For types {a, b} where only a yields a three-element array, the
            // result holds one id.
            if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
                String[] suitableDimType = null;
                for (String type : dimTypeSet) {
                    suitableDimType = PermCommonUtil.getSuitableDimType(type);
                    if (null != suitableDimType && suitableDimType.length >= 3) {
                        dimTypeIdSet.add(suitableDimType[2]);
                    }
                }
            } else {
                // 返回默认的组织类型id，
                dimTypeIdSet.add("DIM_ORG");
            }
            // A non-empty request can therefore produce an empty set when none of its types map.
            return new GetDimTypeIdResp(dimTypeIdSet);
        } catch (Exception e) {
            log.warn("BosOrgPermCtrlTypeExt.getDimTypeId error.", e);
            throw new RuntimeException(e);
        }

    }

}
