/*
 * Builds QFilter conditions that limit queries to what a user may see. getViewPermFilter ANDs
 * three permission sources for viewing an entity: the dimension objects granted by function
 * permission, the data rules and the view operation rule. Any source that returns null is replaced
 * by a 1=1 condition. Each remaining public method reads field names and flags from a
 * caller-supplied parameter map and returns null when the map or a required key is missing. They
 * narrow results by what the current administrator manages: organisations, users, dimension
 * objects, or roles looked up in perm_role through four role filters built by private helpers.
 */
package kd.bos.permission.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetDimTypeIdResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermFilterUtil {
    /**
     * 获取单据数据查询权限过滤条件<br>
     * (包含 功能权限"查看"范围, 数据规则权限, 以及"查看"这个操作的操作规则权限三方面的过滤)
     * 
     * @param userId
     *            首先判断参数是否为空, 如果为空取登录的当前用户id
     * @param pAppId
     *            传入的AppId, 如果带有试用标记, 则会去掉再做后续操作
     * @param entityNum
     *            实体标识
     * 
     * @return 功能权限维度、数据规则及查看操作规则三者合并后的过滤条件
     */
    public static QFilter getViewPermFilter(Long userId, String pAppId, String entityNum) {
        // 首先判断参数是否为空, 如果为空取登录的当前用户id
        if (userId == null || userId.longValue() == 0) {
            userId = RequestContext.get().getCurrUserId();
        }

        // 传入的AppId, 如果带有试用标记, 则会去掉再做后续操作
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);

        PermissionServiceImpl permServ = new PermissionServiceImpl();
        // 单据过滤条件
        QFilter finalFilter = null;
        // Each part starts as the always-true 1=1, so a null from its service leaves that part
        // unrestricted and the and() chain never meets null; the method therefore never returns
        // null.
        QFilter funcPermDimFilter = new QFilter("1", "=", 1);
        QFilter dataRuleFilter = new QFilter("1", "=", 1);
        QFilter opRuleFilter = new QFilter("1", "=", 1);
        // 功能权限查看的方案,数据对象范围过滤条件
        QFilter tempDimFilter = getHasPermDimFilter(userId, appId, entityNum);
        if (tempDimFilter != null) {
            funcPermDimFilter = tempDimFilter;
        }
        // 数据规则权限过滤条件
        QFilter tempDataRuleFilter = permServ.getDataPermWithOrg(userId, appId, entityNum);
        if (tempDataRuleFilter != null) {
            dataRuleFilter = tempDataRuleFilter;
        }
        // 查看操作权限过滤条件
        String viewOpKey = "view";
        QFilter tempOpRuleFilter = permServ.getOperationRuleFilter(userId, appId, entityNum, viewOpKey, null);
        if (tempOpRuleFilter != null) {
            opRuleFilter = tempOpRuleFilter;
        }
        // Example: a dimension filter org in (10,20), no data rule and a view operation rule r
        // combine to org in (10,20) AND 1=1 AND r.
        finalFilter = funcPermDimFilter.and(dataRuleFilter).and(opRuleFilter);

        return finalFilter;
    }

    /**
     * Returns null, meaning no restriction, in three cases: the entity is not under dimension
     * control, the user holds every dimension object for the given permission item, or the entity
     * has no first check field. A second field widens the filter: with ids [10,20] and fields org
     * and useorg the result is org in (10,20) OR useorg in (10,20). A second field without a first
     * one is ignored.
     */
    private static QFilter getHasPermDimFilter(Long userId, String appId, String entityNum) {
        // 用户对应的功能权限数据对象的qfitler
        QFilter resultFilter = null;
        // 是否允许进行数据对象过滤
        boolean needDimCtrl = PermCommonUtil.needDimControl(entityNum);
        if (!needDimCtrl) {
            return null;
        }
        PermissionServiceImpl permServ = new PermissionServiceImpl();
        // 这里传view用于导入/导出/列表查看时过滤
        String viewPermId = "47150e89000000ac";
        HasPermDimObjResult hasPermDimObjs = permServ.getHasPermDimObjs(userId, appId, entityNum, viewPermId);
        if (hasPermDimObjs.hasAllDimObjPerm()) {
            return null;
        }
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        String firstDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "1");
        String secDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "2");
        if (StringUtils.isNotEmpty(firstDimFieldKey)) {
            List<Long> hasPermDimObjIds = hasPermDimObjs.getHasPermDimObjs();
            resultFilter = new QFilter(firstDimFieldKey, "in", hasPermDimObjIds);
            if (StringUtils.isNotEmpty(secDimFieldKey)) {
                resultFilter = resultFilter.or(new QFilter(secDimFieldKey, "in", hasPermDimObjIds));
            }
        }
        return resultFilter;
    }

    /**
     * The implementation comes from PermissionServiceImplFactory with a null argument and is cast,
     * so it must be an AbstractPermissionServiceImpl or a ClassCastException follows.
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        return (AbstractPermissionServiceImpl)PermissionServiceImplFactory.getImpl(null);
    }

    /**
     * dimTypeField, dimIdField and userField must all be present as String values, or the result
     * is null. An enableJustShowAdminCharged entry overrides the global setting and must be a
     * Boolean. The result is also null when the setting is off, or when the administrator manages
     * every organisation and every user, so callers must read null as no restriction.
     */
    public static QFilter getDimTypeUserDataQfilter(Map<String, Object> paramMap) {
        if (null == paramMap) {
            return null;
        }
        Object dimTypeFieldObj = paramMap.get("dimTypeField");
        if (null == dimTypeFieldObj) {
            return null;
        }
        Object dimIdFieldObj = paramMap.get("dimIdField");
        if (null == dimIdFieldObj) {
            return null;
        }
        Object userFieldObj = paramMap.get("userField");
        if (null == userFieldObj) {
            return null;
        }
        boolean enableJustShowAdminCharged = null == paramMap.get("enableJustShowAdminCharged")
            ? PermCommonUtil.isEnableJustShowAdminCharged()
            : (Boolean)paramMap.get("enableJustShowAdminCharged");

        String dimTypeField = (String)dimTypeFieldObj;
        String dimIdField = (String)dimIdFieldObj;
        String userField = (String)userFieldObj;

        QFilter dimTypeDataQfilter = null;
        // 1）返回管理员可以管理的默认操作员及可以管理的默认维度id
        if (enableJustShowAdminCharged) {
            long currUserId = RequestContext.get().getCurrUserId();
            // 管理员可以管理的默认维度
            HasPermOrgResult adminChargeOrgAndBizUnit = getPermissionService().getAdminChargeOrgAndBizUnit(currUserId);
            if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                dimTypeDataQfilter = new QFilter(dimTypeField, "=", "bos_org");
                dimTypeDataQfilter.and(new QFilter(dimIdField, "in", new HashSet<Long>(hasPermOrgs)));
            }
            // 管理员可以管理的默认操作员
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            // Ids are copied into a HashSet, so duplicates in the returned list collapse before
            // they reach the in clause.
            if (!adminChargeUser.isAllUser()) {
                List<Long> chargeUserList = adminChargeUser.getUserIDs();
                if (null == dimTypeDataQfilter) {
                    dimTypeDataQfilter = new QFilter(userField, "in", new HashSet<Long>(chargeUserList));
                } else {
                    dimTypeDataQfilter.and(new QFilter(userField, "in", new HashSet<Long>(chargeUserList)));
                }
            }
            if (null != dimTypeDataQfilter) {
                dimTypeDataQfilter.or(new QFilter(dimTypeField, "!=", "bos_org"));
            }
        }
        return dimTypeDataQfilter;
    }

    /**
     * 统一过滤管理员可以管理的默认操作员
     */
    public static QFilter getAdminChargeUserQfilter(Map<String, Object> paramMap) {
        // Follows the same map rules as getDimTypeUserDataQfilter, but only userField is needed.
        // Returns null when the map or key is missing, when the flag is off, or when the
        // administrator manages all users.
        if (null == paramMap) {
            return null;
        }
        Object userFieldObj = paramMap.get("userField");
        if (null == userFieldObj) {
            return null;
        }
        boolean enableJustShowAdminCharged =
            null == paramMap.get("enableJustShowAdminCharged") ? PermCommonUtil.isEnableJustShowAdminCharged()
                : (Boolean)paramMap.get("enableJustShowAdminCharged");
        String userField = (String)userFieldObj;

        QFilter qfilter = null;
        // 1）返回管理员可以管理的默认操作员
        if (enableJustShowAdminCharged) {
            long currUserId = RequestContext.get().getCurrUserId();
            // 管理员可以管理的默认操作员
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            if (!adminChargeUser.isAllUser()) {
                List<Long> chargeUserList = adminChargeUser.getUserIDs();
                if (null == qfilter) {
                    qfilter = new QFilter(userField, "in", new HashSet<Long>(chargeUserList));
                }
            }
        }
        return qfilter;
    }

    /**
     * 统一过滤系统管理操作员界面的授权角色列表
     */
    public static QFilter getComRoleQfilter(Map<String, Object> paramMap) {
        // Once roleIdField is present the result is never null: even an empty id set still
        // produces an in filter.
        if (null == paramMap) {
            return null;
        }
        Object roleIdFieldObj = paramMap.get("roleIdField");
        if (null == roleIdFieldObj) {
            return null;
        }
        String roleIdField = (String)roleIdFieldObj;

        // 角色自身的过滤条件
        List<QFilter> roleSelfFilterList = new ArrayList<>(10);
        // 系统管理操作员界面的授权角色列表过滤条件
        Map<String, QFilter> comRoleListCusFilterMap = getComRoleListCusFilterMap(paramMap);
        QFilter excludeRoleNumFilter = comRoleListCusFilterMap.get("excludeRoleNumFilter");
        if (null != excludeRoleNumFilter) {
            roleSelfFilterList.add(excludeRoleNumFilter);
        }
        QFilter roleDimTypeFilter = comRoleListCusFilterMap.get("roleDimTypeFilter");
        if (null != roleDimTypeFilter) {
            roleSelfFilterList.add(roleDimTypeFilter);
        }
        QFilter roleAppFilter = comRoleListCusFilterMap.get("roleAppFilter");
        if (null != roleAppFilter) {
            roleSelfFilterList.add(roleAppFilter);
        }
        QFilter adminGrpFilter = comRoleListCusFilterMap.get("adminGrpFilter");
        if (null != adminGrpFilter) {
            roleSelfFilterList.add(adminGrpFilter);
        }
        // The role filters are evaluated against perm_role here, so the returned condition carries
        // only the resulting ids and not the filters themselves.
        Set<Object> roleIdSet = SqlUtil.getIdSet("perm_role", roleSelfFilterList);
        return new QFilter(roleIdField, "in", roleIdSet);
    }

    /**
     * 系统管理操作员界面的授权角色列表过滤条件
     */
    private static Map<String, QFilter> getComRoleListCusFilterMap(Map<String, Object> paramMap) {
        // A missing dimType or filterAppNumsStr becomes an empty string; addDimTypeFilter still
        // builds a filter from it, while addAppFilter returns null.
        String dimType =
            null == paramMap.get("dimType") ? "" : (String)paramMap.get("dimType");
        String filterAppNumsStr =
            null == paramMap.get("filterAppNumsStr") ? "" : (String)paramMap.get("filterAppNumsStr");

        // Values in this map may be null (the app and admin-group filters), and getComRoleQfilter
        // skips those entries.
        Map<String, QFilter> comRoleListCusFilterMap = new HashMap<>(8);

        QFilter excludeRoleNumFilter = addExcludeRoleFilter();
        comRoleListCusFilterMap.put("excludeRoleNumFilter", excludeRoleNumFilter);
        QFilter roleDimTypeFilter = addDimTypeFilter(dimType);
        comRoleListCusFilterMap.put("roleDimTypeFilter", roleDimTypeFilter);
        QFilter roleAppFilter = addAppFilter(filterAppNumsStr);
        comRoleListCusFilterMap.put("roleAppFilter", roleAppFilter);
        QFilter adminGrpFilter = addAdminGrpFilter();
        comRoleListCusFilterMap.put("adminGrpFilter", adminGrpFilter);
        return comRoleListCusFilterMap;
    }

    /**
     * Roles numbered WFADMINS are always left out of the list.
     */
    private static QFilter addExcludeRoleFilter() {
        List<String> excludeRoleNumList = new ArrayList<>();
        excludeRoleNumList.add("WFADMINS");
        return new QFilter("number", "not in", excludeRoleNumList);
    }

    /**
     * Returns null, meaning no restriction, when old admin mode is enabled, when the current user
     * is not an admin, or when the viewable role id list is null; an empty list matches no role.
     */
    private static QFilter addAdminGrpFilter() {
        // 启用旧版管理员时不过滤
        boolean hasEnableOldAdmin = PermissionServiceHelper.hasEnableOldAdmin();
        if (hasEnableOldAdmin) {
            return null;
        }
        // 当前用户id
        long curUserId = RequestContext.get().getCurrUserId();
        // 当前用户是否为管理员
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(curUserId);
        if (!isAdminUser) {
            return null;
        }
        // 当前登录人可以查看的且自己所管理默认操作员授权的角色id集合
        List<String> hasViewPermComRoleIds = AdminGroupService.getHasViewPermComRoleIds(curUserId);
        if (hasViewPermComRoleIds == null) {
            return null;
        }
        return new QFilter("id", "in", hasViewPermComRoleIds);
    }

    /**
     * Comma-separated numbers are trimmed and lowercased, and empty pieces are skipped, so
     * "GL,,AP" looks up gl and ap. A single number with no comma is lowercased but not trimmed.
     * Empty input, or exactly BASE or SCP, gives null, meaning no application restriction.
     */
    private static QFilter addAppFilter(String filterAppNumsStr) {
        List<String> filterAppIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("BASE")
            && !filterAppNumsStr.equals("SCP")) {
            if (filterAppNumsStr.contains(",")) {
                List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                for (String filterAppNum : filterAppNums) {
                    if (StringUtils.isEmpty(filterAppNum)) {
                        continue;
                    }
                    String filterAppId = AppHelper.getMetaAppInfo(filterAppNum.trim().toLowerCase()).getId();
                    filterAppIds.add(filterAppId);

                }
            } else {
                String filterAppId = AppHelper.getMetaAppInfo(filterAppNumsStr.toLowerCase()).getId();
                filterAppIds.add(filterAppId);
            }
            return new QFilter("bizdomain", "in", filterAppIds);
        }
        return null;
    }

    /**
     * Example: dimType "a,b" becomes the set {a,b}, which PermCtrlTypeService maps to dimension
     * type ids. The filter keeps roles whose dimtypeid is one of those ids or is a single blank.
     * An empty dimType sends an empty set, and the blank branch still matches.
     */
    private static QFilter addDimTypeFilter(String dimType) {
        Set<String> dimTypeSet = new HashSet<>(8);
        if (StringUtils.isNotEmpty(dimType)) {
            dimTypeSet = Arrays.stream(dimType.split(",")).collect(Collectors.toSet());
        }
        GetDimTypeIdResp dimTypeIdResp = PermCtrlTypeService.getDimTypeId(new GetDimTypeIdReq(dimType, dimTypeSet));
        Set<String> dimTypeIdSet = dimTypeIdResp.getDimTypeIdSet();
        QFilter normalFilter = new QFilter("dimtypeid", "=", " ");
        QFilter dimtypeFilter = new QFilter("dimtypeid", "in", dimTypeIdSet);
        dimtypeFilter = dimtypeFilter.or(normalFilter);
        return dimtypeFilter;
    }

    /**
     * 根据维度对象字段获取管理员可以管理的维度对象过滤条件
     */
    public static QFilter getDimObjQfilter(Map<String, Object> paramMap) {
        // Returns null when the map or dimObjIdField is missing, when the flag (map entry or
        // global setting) is off, or when the user holds every dimension of the type. dimType
        // defaults to bos_org and userId to the current user; a supplied userId must be a Long.
        if (null == paramMap) {
            return null;
        }
        Object dimObjIdField = paramMap.get("dimObjIdField");
        if (null == dimObjIdField) {
            return null;
        }
        
        QFilter qfilter = null;
        boolean enableJustShowAdminCharged =
            null == paramMap.get("enableJustShowAdminCharged") ? PermCommonUtil.isEnableJustShowAdminCharged()
                : (Boolean)paramMap.get("enableJustShowAdminCharged");
        if (enableJustShowAdminCharged) {
            String dimObjIdFieldStr = (String)dimObjIdField;
            String dimType = null == paramMap.get("dimType") ? "bos_org" : (String)paramMap.get("dimType");
            Long currUserId = null == paramMap.get("userId") ? RequestContext.get().getCurrUserId()
                : (Long)paramMap.get("userId");
            GetHasPermPermCtrlObjResp hasPermDimResult =
                PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimType, currUserId, null, null));
            boolean hasAllDimPerm = hasPermDimResult.isHasAllDimPerm();
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            if (hasAllDimPerm) {
                return qfilter;
            }
            if (null == qfilter) {
                // Dimension objects are reduced to their ids. An empty set still yields an in
                // filter, which is returned as is.
                qfilter = new QFilter(dimObjIdFieldStr, "in",
                    hasPermDimSet.stream().map(Dim::getDimId).collect(Collectors.toSet()));
            }
        }
        return qfilter;
    }
}
