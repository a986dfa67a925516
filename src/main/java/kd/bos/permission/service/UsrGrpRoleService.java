/*
 * Manages user-group, common-role and permission-dimension assignment rows stored in
 * perm_usrgrprole. getFilter turns the sets in a GetUsrGrpRoleDimReq into query filters, resolving
 * numbers to ids through helper lookups, and the two query methods read rows with those filters.
 * beforeSaveCheck validates import beans row by row through importCommonCheck, which reads
 * pre-loaded lookups from the request's checkNeedParamMap and queries for one row only when a key
 * is absent. save and del run the platform operation. afterMainEntitySave and afterDel then
 * rebuild UgRoleDim lists, pass them to usrGrpRoleRelateChangeBusi for licenses, cache clearing
 * and form hiding, and write a compressed permission log.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.imp.UsrGrpComRoleImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UsrGrpComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>通用角色服务。</p >
 */
public class UsrGrpRoleService extends CommonService implements IPermExt {

    /**
     * Shared logger; every catch block in this class writes its warning here before rethrowing,
     * wrapping or returning a failure.
     */
    private static final Log      log                    = LogFactory.getLog(UsrGrpRoleService.class);

    /**
     * 返回类型：2种
     * <ul>
     * <li>
     * {@code 1}:以用户组id|通用角色id|数权类型编码|数权对象id为key。
     * </li>
     * <li>
     * {@code 2}:以关系Table主键id为key。
     * </li>
     * </ul>
     *
     * @param req 入参
     * @return 查询结果
     */
    public static Map<String, UsrGrpRoleDim> getUsrGrpRoleDimMap(GetUsrGrpRoleDimReq req) {
        // Only return types 1 and 2 fill the map; any other value, including null, still runs the
        // query but returns an empty map.
        Map<String, UsrGrpRoleDim> map = new HashMap<>(8);
        // Each non-empty criterion in the request adds its own filter; when no criterion is set
        // the array is empty and the query is unfiltered.
        List<QFilter> filterList = getFilter(req);
        Integer returnType = req.getReturnType();
        // role.number and usrgrpid.number are selected but never copied into the result objects;
        // only ids, type, dates and includesub are read from each row.
        DataSet dataSet = QueryServiceHelper.queryDataSet("UsrGrpRoleService.getUserRoleDimMap",
            "perm_usrgrprole",
            "id, role, role.number, usrgrpid, usrgrpid.number, dimtype, dimid, includesub, starttime, endtime",
            filterList.toArray(new QFilter[filterList.size()]), "");
        // Hand-written form of try-with-resources: e keeps the first failure so that an exception
        // thrown by close() is attached as suppressed instead of replacing it.
        Throwable e = null;
        try {
            StringBuilder sb = null;
            UsrGrpRoleDim usrGrpRoleDim = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                usrGrpRoleDim = new UsrGrpRoleDim();
                Long usrgrpid = row.getLong("usrgrpid");
                String roleId = row.getString("role");
                String dimType = row.getString("dimtype");
                Long dimId = row.getLong("dimid");
                usrGrpRoleDim.setId(row.getString("id"));
                usrGrpRoleDim.setUserGroupId(usrgrpid);
                usrGrpRoleDim.setRoleId(roleId);
                usrGrpRoleDim.setDimType(dimType);
                usrGrpRoleDim.setDimId(dimId);
                usrGrpRoleDim.setIncludeSub(row.getBoolean("includesub"));
                usrGrpRoleDim.setStartTime(row.getDate("starttime"));
                usrGrpRoleDim.setEndTime(row.getDate("endtime"));
                // Composite key joins four values with a pipe, e.g. group 100, role "R1", type
                // "DT", dim 200 gives "100|R1|DT|200"; importCommonCheck builds the same string to
                // detect duplicates. A later row with the same key overwrites an earlier one.
                if (Objects.equals(1, returnType)) { // 用户组id|通用角色id|数权类型编码|数权对象id
                    sb = new StringBuilder().append(usrgrpid).append("|").append(roleId).append("|").append(dimType).append("|").append(dimId);
                    map.put(sb.toString(), usrGrpRoleDim);
                } else if (Objects.equals(2, returnType)) { // 关系主键id
                    // Keyed by the relation's own primary key, so every row gets its own entry.
                    map.put(row.getString("id"), usrGrpRoleDim);
                }
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        return map;
    }

    /**
     * 获取DimTypeSet。
     *
     * @param req 入参
     * @return 返回结果
     */
    public static Set<String> getDimTypeSet(GetUsrGrpRoleDimReq req) {
        // Returns the distinct dimtype values of the rows matched by the same filters that
        // getUsrGrpRoleDimMap uses; the HashSet removes repeats.
        Set<String> result = new HashSet<>(8);
        List<QFilter> filterList = getFilter(req);
        DataSet dataSet = QueryServiceHelper.queryDataSet("UsrGrpRoleService.getDimTypeSet",
            "perm_usrgrprole", "dimtype", filterList.toArray(new QFilter[filterList.size()]),
            "");
        Throwable e = null;
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.add(row.getString("dimtype"));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        return result;
    }

    /**
     * Builds one filter per criterion present in the request; empty or null sets are skipped.
     * Number-based criteria are first resolved to ids, and a filter is added only when at least
     * one id is found, so numbers that resolve to nothing place no restriction on the query.
     */
    private static List<QFilter> getFilter(GetUsrGrpRoleDimReq req) {
        List<QFilter> filterList = new ArrayList<>(10);
        Set<String> mainIdSet = req.getMainIdSet();
        if (!CollectionUtils.isEmpty(mainIdSet)) {
            // Main ids arrive as strings and are parsed with Long.valueOf; a non-numeric id throws
            // NumberFormatException here.
            filterList.add(new QFilter("id", "in", mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }

        Set<Long> usrGrpIdSet = req.getUsrGrpIdSet();
        if (!CollectionUtils.isEmpty(usrGrpIdSet)) {
            filterList.add(new QFilter("usrgrpid", "in", usrGrpIdSet));
        }

        Set<String> usrGrpNumberSet = req.getUsrGrpNumberSet();
        if (!CollectionUtils.isEmpty(usrGrpNumberSet)) {
            Map<String, Set<UsrGrp>> usrGrpNumMap = UserGroupHelper.getUsrGrpMap(usrGrpNumberSet, "number");
            // A number can map to several groups, so all sets are flattened before collecting the
            // ids; this filter is separate from the one built from usrGrpIdSet.
            Set<Long> usrGrpIdsByNum = usrGrpNumMap.values().stream().flatMap(x-> x.stream()).map(UsrGrp::getUserGroupId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(usrGrpIdsByNum)) {
                filterList.add(new QFilter("usrgrpid", "in", usrGrpIdsByNum));
            }
        }

        Set<String> roleIdSet = req.getRoleIdSet();
        if (!CollectionUtils.isEmpty(roleIdSet)) {
            filterList.add(new QFilter("role", "in", roleIdSet));
        }

        Set<String> roleNumberSet = req.getRoleNumberSet();
        if (!CollectionUtils.isEmpty(roleNumberSet)) {
            Map<String, Set<ComRole>> roleNumberComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNumberSet, "number");
            // Role numbers are resolved through the role helper in the same way, collecting the
            // ids of every role found for each number.
            Set<String> roleIdsByNum = roleNumberComRoleMap.values().stream().flatMap(x-> x.stream()).map(ComRole::getId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(roleIdsByNum)) {
                filterList.add(new QFilter("role", "in", roleIdsByNum));
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (!CollectionUtils.isEmpty(dimTypeSet)) {
            filterList.add(new QFilter("dimtype", "in", dimTypeSet));
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (!CollectionUtils.isEmpty(dimIdSet)) {
            filterList.add(new QFilter("dimid", "in", dimIdSet));
        }

        // Entries with an empty type or no numbers are skipped. All types and all resolved ids are
        // gathered into two independent filters, so {A:[n1], B:[n2]} yields dimtype in {A,B} and
        // dimid in {id(n1), id(n2)}, not per-type pairs.
        Map<String, Set<String>> dimTypeDimNumSetMap = req.getDimTypeDimNumSetMap();
        if (null != dimTypeDimNumSetMap && !dimTypeDimNumSetMap.isEmpty()) {
            Set<String> innerDimTypeSet = new HashSet<>(8);
            Set<Long> innerDimIdSet = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> dimTypeDimNumSet : dimTypeDimNumSetMap.entrySet()) {
                String dimType = dimTypeDimNumSet.getKey();
                Set<String> dimNumberSet = dimTypeDimNumSet.getValue();
                if (StringUtils.isEmpty(dimType) || CollectionUtils.isEmpty(dimNumberSet)) {
                    continue;
                }
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumberSet, "number", dimType);
                Set<Long> dimIdsByNum = dimNumDimSetMap.values().stream().flatMap(x-> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());
                innerDimTypeSet.add(dimType);
                innerDimIdSet.addAll(dimIdsByNum);
            }
            if (!CollectionUtils.isEmpty(innerDimTypeSet)) {
                filterList.add(new QFilter("dimtype", "in", innerDimTypeSet));
            }
            if (!CollectionUtils.isEmpty(innerDimIdSet)) {
                filterList.add(new QFilter("dimid", "in", innerDimIdSet));
            }
        }
        return filterList;
    }

    /**
     * 导入前检查。
     * @param req req
     * @return PermCheckResp
     */
    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // A null request or an empty bean list yields a non-passing response with three empty
        // result maps rather than an exception.
        if (null == req) {
            return new PermCheckResp(false, new HashMap<>(1),new HashMap<>(1),new HashMap<>(1));
        }
        List<UsrGrpComRoleImportBean> needCheckBeanList = req.getNeedCheckBeanList();
        if (CollectionUtils.isEmpty(needCheckBeanList)) {
            return new PermCheckResp(false, new HashMap<>(1),new HashMap<>(1),new HashMap<>(1));
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // Guarantees importCommonCheck a non-null map; with no entries every lookup there falls
        // back to a query for the single row being checked.
        if (null == checkNeedParamMap) {
            req.setCheckNeedParamMap(new HashMap<>(1));
        }

        boolean pass = true;
        Map<Integer, UsrGrpComRoleImportBean> passedMap = new HashMap<>(10);
        Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>(8);
        Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>(8);
        boolean failFast = req.isFailFast();
        OperationTypeEnum operationTypeEnum = null;

        EnumsImportType enumsImportType = req.getEnumsImportType();
        // Only NEW imports are accepted, each bean is tagged ADD before checking; any other import
        // type throws KDBizException.
        if (EnumsImportType.NEW == enumsImportType) {
            operationTypeEnum = OperationTypeEnum.ADD;
            for (UsrGrpComRoleImportBean willSaveBean : needCheckBeanList) {
                if (null == willSaveBean) {
                    continue;
                }
                willSaveBean.setOperationTypeEnum(operationTypeEnum);
                try {
                    // With failFast the loop stops at the first failing bean; otherwise every bean
                    // is checked and pass ends false if any one failed. Exceptions are logged and
                    // rethrown unchanged.
                    boolean oneSuccess = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
                    if (!oneSuccess) {
                        pass = false;
                        if (failFast) {
                            break;
                        }
                    }
                } catch (Throwable throwable) {
                    log.warn(throwable);
                    throw throwable;
                }
            }
        } else {
            throw new KDBizException("unsurpport importType.");
        }

        // The response holds the passed beans by line number plus the error lists by line number
        // and by role number collected during the checks.
        PermCheckResp permCheckResp = new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);

        // The extension hook runs after the response is built and cannot change the returned pass
        // flag or maps.
        super.beforeSaveCheckExt(req);
        return permCheckResp;
    }

    /**
     * Delegates to importCommonCheck; both branches return the same value, so failFast does not
     * alter the result here.
     */
    private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req, UsrGrpComRoleImportBean willSaveBean,
                           Map<Integer, UsrGrpComRoleImportBean> passedMap,
                           Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        boolean checkResult = importCommonCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
        boolean failFast = req.isFailFast();
        if (failFast) {
            return checkResult;
        }

        return checkResult;
    }

    /**
     * Runs the checks in a fixed order: operation type, role, permission control type, control
     * object, admin scope, user group, duplicate, validity time, includeSub. Each failure is
     * passed to wrapFaildMsg with the line number and role number; with failFast the first failure
     * returns at once, otherwise all messages are collected. Only a bean that passes every check
     * is put into passedMap.
     */
    private boolean importCommonCheck(PermBeforeSaveCheckReq req, UsrGrpComRoleImportBean willSaveBean,
                             Map<Integer, UsrGrpComRoleImportBean> passedMap,
                             Map<Integer, List<String>> failedErrorMap,
                             Map<String, List<String>> numFailedErrorMap) {
        boolean checkResult = true;
        boolean failFast = req.isFailFast();
        int lineNum = willSaveBean.getLineNum();
        String roleNum = willSaveBean.getRoleNum();
        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        if (null == operationTypeEnum) {
            wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
                ResManager.loadKDString("非法的操作类型枚举。", "ComRoleService_31", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // roleNum must not be null because trim() is called on it; whitespace-only numbers count
        // as empty.
        if (StringUtils.isEmpty(roleNum.trim())) {
            wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
                ResManager.loadKDString("通用角色编码不能为空。", "UserRoleService_19", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // Keys read from this map are fixed strings such as "roleNumberComRoleMap" and
        // "usrGrpRoleDimMap"; a batch caller can pre-load them once for all rows, and the cast
        // assumes the stored value has the expected map type.
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        long currUserId = RequestContext.get().getCurrUserId();
        if (StringUtils.isNotEmpty(roleNum)) {
            Map<String, Set<ComRole>> roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap") ?
                PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(roleNum), "number") :
                (Map<String, Set<ComRole>>) checkNeedParamMap.get("roleNumberComRoleMap");
            Set<ComRole> comRoleSet = roleNumberComRoleMap.get(roleNum);
            if (null == comRoleSet || comRoleSet.isEmpty()) {
                wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, String.format(
                    ResManager.loadKDString("通用角色编码“%1$s”不存在。", "BusiRoleService_16", "bos-mservice-permission"),
                    roleNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
            // The admin-scope map must contain roleNum, since a missing entry yields null and
            // unboxing it in the next test throws NullPointerException.
            Map<String, Boolean> roleNumCanModifyRoleMap = null == checkNeedParamMap.get("roleNumCanModifyRoleMap") ?
                AdminGroupService.canModifyRole(currUserId, Sets.newHashSet(roleNum)) :
                (Map<String, Boolean>) checkNeedParamMap.get("roleNumCanModifyRoleMap");
            Boolean can = roleNumCanModifyRoleMap.get(roleNum);
            if (!can) {
                wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, String.format(
                    ResManager.loadKDString("通用角色编码“%1$s”不在当前管理员管辖范围内。", "ComRoleService_20", "bos-mservice-permission"),
                    roleNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        // Null or empty falls to the else branch and is reported as missing; a whitespace-only
        // value is non-empty, so it is looked up and reported as not existing.
        String dimTypeNumBig = willSaveBean.getDimTypeBig();
        if (StringUtils.isNotEmpty(dimTypeNumBig)) {
            // Without a pre-loaded map, all permission control types are fetched with an all-null
            // request and then looked up by number.
            Map<String, PermCtrlType> bigPermCtrlTypeMap = null == checkNeedParamMap.get("bigPermCtrlTypeMap") ?
                IsoDimHelper.getBigPermCtrlTypeMap(new PermCtrlTypeReq(null,null,null,null, null)) :
                (Map<String, PermCtrlType>) checkNeedParamMap.get("bigPermCtrlTypeMap");
            PermCtrlType bigPermCtrlType = bigPermCtrlTypeMap.get(dimTypeNumBig);
            if (null == bigPermCtrlType) {
                wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, String.format(
                    ResManager.loadKDString("权限控制类型编码“%1$s”不存在。", "ComRoleService_41", "bos-mservice-permission"),
                    dimTypeNumBig));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        } else if (StringUtils.isBlank(dimTypeNumBig)) {
            wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
                ResManager.loadKDString("权限控制类型不能为空。", "UserRoleService_20", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // dimNum must not be null for the same trim() reason as roleNum; dimType, not dimTypeBig,
        // drives the existence, scope and duplicate lookups below.
        String dimType = willSaveBean.getDimType();
        String dimNum = willSaveBean.getDimNum();
        if (StringUtils.isEmpty(dimNum.trim())) {
            wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
                ResManager.loadKDString("权限控制对象编码不能为空。", "UserRoleService_21", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = null;
        if (null == checkNeedParamMap.get("dimTypeDimNumExistMap")) {
            // Existence is checked per number for this row's type only, giving a map shaped
            // {dimType: {dimNum: exists}}.
            Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimType, Sets.newHashSet(dimNum));
            dimTypeDimNumExistMap = new HashMap<>(8);
            dimTypeDimNumExistMap.put(dimType, dimNumExistMap);
        } else {
            dimTypeDimNumExistMap = (Map<String, Map<String, Boolean>>) checkNeedParamMap.get("dimTypeDimNumExistMap");
        }
        // This block and the next have complementary conditions, so an unknown number is reported
        // exactly once: here when the type's map exists but lacks a true entry, below when the
        // type has no map at all.
        if (!CollectionUtils.isEmpty(dimTypeDimNumExistMap) && !CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
            Map<String, Boolean> dimNumExistMap = dimTypeDimNumExistMap.get(dimType);
            if (null == dimNumExistMap.get(dimNum) || !dimNumExistMap.get(dimNum)) {
                wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, String.format(
                    ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", "bos-mservice-permission"),
                    dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        if (CollectionUtils.isEmpty(dimTypeDimNumExistMap) || CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
            wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, String.format(
                ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", "bos-mservice-permission"),
                dimNum));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        GetHasPermPermCtrlObjResp hasPermDimResult = null;
        // Asks which control objects of this type the current user administers; a pre-loaded map
        // may lack the type, leaving the result null.
        if (null == checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap")) {
            hasPermDimResult = PermCtrlTypeService.getAdminHasPermPermCtrlObj(
                new GetHasPermPermCtrlObjReq(dimType, currUserId, null, Sets.newHashSet(dimNum)));
        } else {
            Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = (Map<String, GetHasPermPermCtrlObjResp>) checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap");
            hasPermDimResult = CollectionUtils.isEmpty(dimTypeAdminHasPermPermCtrlObjMap) ? null : dimTypeAdminHasPermPermCtrlObjMap.get(dimType);
        }
        // When the admin holds all objects of the type the scope check is skipped; otherwise the
        // number must match one of the permitted Dim entries.
        if (null != hasPermDimResult && !hasPermDimResult.isHasAllDimPerm()) {
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            Dim dim = hasPermDimSet.stream().filter(x-> Objects.equals(dimNum, x.getDimNumber())).findFirst().orElse(null);
            if (null == dim) {
                wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, String.format(
                    ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11", "bos-mservice-permission"),
                    dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        // A null scope result is only reported when dimType is also empty; with a non-empty type
        // and no result the row passes this check.
        if (StringUtils.isEmpty(dimType) && null == hasPermDimResult) {
            wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, String.format(
                ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11", "bos-mservice-permission"),
                dimNum));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        String usrGrpNumber = willSaveBean.getUsrGrpNumber();
        // usrGrpNumber must not be null; trim() is called on it.
        if (StringUtils.isEmpty(usrGrpNumber.trim())) {
            wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
                ResManager.loadKDString("用户组编码不能为空。", "UsrGrpRoleService_0", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        Map<String, Set<UsrGrp>> usrGrpNumMap = null == checkNeedParamMap.get("usrGrpNumMap") ?
            UserGroupHelper.getUsrGrpMap(Sets.newHashSet(usrGrpNumber), "number") :
            (Map<String, Set<UsrGrp>>) checkNeedParamMap.get("usrGrpNumMap");
        // A null map is treated as an empty group set, so the row is reported as an unknown group
        // number.
        Set<UsrGrp> userGroups = null == usrGrpNumMap ? new HashSet<>(0) : usrGrpNumMap.get(usrGrpNumber);
        if (null == userGroups || userGroups.isEmpty()) {
            wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
                String.format(ResManager.loadKDString("用户组编码“%1$s”不存在。", "UsrGrpRoleService_1", "bos-mservice-permission"), usrGrpNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // 检查重复
        // 用户组id|通用角色id|数权类型编码|数权对象id
        Map<String, UsrGrpRoleDim> usrGrpRoleDimMap = null;
        // Without a pre-loaded map, existing relations are queried with return type 1 for this
        // row's group number, role number and type-number pair, giving keys in the
        // group|role|type|dim format.
        if (null == checkNeedParamMap.get("usrGrpRoleDimMap")) {
            Map<String, Set<String>> dimTypeDimNumSetMap = new HashMap<>(8);
            dimTypeDimNumSetMap.put(dimType, Sets.newHashSet(dimNum));
            usrGrpRoleDimMap = getUsrGrpRoleDimMap(new GetUsrGrpRoleDimReq(1,null,null,
                Sets.newHashSet(usrGrpNumber),null, Sets.newHashSet(roleNum),null,null, dimTypeDimNumSetMap));

        } else {
            usrGrpRoleDimMap = (Map<String, UsrGrpRoleDim>) checkNeedParamMap.get("usrGrpRoleDimMap");
        }
        // The role map is read again here because the earlier lookup was scoped inside the roleNum
        // block.
        if (StringUtils.isNotEmpty(usrGrpNumber) && StringUtils.isNotEmpty(roleNum)) {
            Map<String, Set<ComRole>> roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap") ?
                PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(roleNum), "number") :
                (Map<String, Set<ComRole>>) checkNeedParamMap.get("roleNumberComRoleMap");
            Set<ComRole> comRoles = roleNumberComRoleMap.get(roleNum);

            Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = null;
            if (null == checkNeedParamMap.get("dimTypeDimNumDimMap")) {
                dimTypeDimNumDimMap = new HashMap<>(8);
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(Sets.newHashSet(dimNum), "number", dimType);
                dimTypeDimNumDimMap.put(dimType, dimNumDimSetMap);
            } else {
                dimTypeDimNumDimMap = (Map<String, Map<String, Set<Dim>>>) checkNeedParamMap.get("dimTypeDimNumDimMap");
            }
            Map<String, Set<Dim>> dimNumDimMap = dimTypeDimNumDimMap.get(dimType);
            // When the number did not resolve to any Dim the id set is empty and the duplicate
            // loop below is skipped.
            Set<Long> dimIdSet = null == dimNumDimMap ? new HashSet<>(1) :
                dimNumDimMap.values().stream().flatMap(x-> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());
            // Every combination of group, role and dim id is tested; e.g. two groups, one role and
            // one dim id build two keys, and each key already present adds its own "data exists"
            // message.
            if (!CollectionUtils.isEmpty(userGroups) && !CollectionUtils.isEmpty(comRoles) && !CollectionUtils.isEmpty(dimIdSet)) {
                for (UsrGrp usrGrp : userGroups) {
                    for (ComRole comRole : comRoles) {
                        for (Long dimId : dimIdSet) {
                            String key = usrGrp.getUserGroupId() + "|" + comRole.getId() + "|" + dimType + "|" + dimId;
                            if (usrGrpRoleDimMap.containsKey(key)) {
                                wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
                                    ResManager.loadKDString("数据已存在。", "UserRoleService_18", "bos-mservice-permission"));
                                checkResult = false;
                                if (failFast) {
                                    return checkResult;
                                }
                            }
                        }
                    }
                }
            }
        }
        // 检查开始时间、结束时间
        boolean enableValidateTime = null == checkNeedParamMap.get("enableValidateTime") ?
            PermCommonUtil.isEnableValidateTime() : (Boolean) checkNeedParamMap.get("enableValidateTime");
        // Each message returned by the time check is recorded separately; with failFast only the
        // first is kept before returning.
        if (enableValidateTime) {
            Date startTime = willSaveBean.getStartTime();
            Date endTime = willSaveBean.getEndTime();
            List<String> list = PermCommonUtil.checkValidateTime(startTime, endTime, checkNeedParamMap);
            if (null != list && !list.isEmpty()) {
                for (String dataValidStr : list) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, dataValidStr);
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
            }
        } else {
            // 如果禁用了时间功能，清掉对应时间
            willSaveBean.setStartTime(null);
            // Clearing both times means the later save stores no validity period for this row.
            willSaveBean.setEndTime(null);
        }

        // A null includeSub means the import value was neither yes nor no and fails the row.
        Boolean includeSub = willSaveBean.getIncludeSub();
        if (null == includeSub) {
            wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, ResManager.loadKDString(
                "分配组织及下级不正确，应为是或否。", "UserRoleService_17", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // passedMap is keyed by line number, so two beans sharing a line number keep only the
        // later one.
        if (checkResult) {
            passedMap.put(lineNum, willSaveBean);
        }
        return checkResult;
    }

    /**
     * Runs the given operation on the entities only when there is at least one; the extension hook
     * then runs and the result is always ok.
     */
    @Override
    public PermResult save(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        DynamicObject[] dataEntities = req.getDataEntities();
        OperateOption option = req.getOption();
        if (null != dataEntities && dataEntities.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        }

        super.saveExt(req);
        return PermResult.ok();
    }

    /**
     * Must be called after save with a UsrGrpComRoleAfterSaveReq carrying the saved ids; any
     * exception, including a failed cast, is logged and rethrown as KDBizException with the
     * original message.
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            UsrGrpComRoleAfterSaveReq req = (UsrGrpComRoleAfterSaveReq) reqOri;
            Set<String> mainIdSet = req.getMainIdSet();
            // Reloads the saved rows so the post-processing uses stored values, not the form data.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                mainIdSet.toArray(new String[mainIdSet.size()]), EntityMetadataCache.getDataEntityType("perm_usrgrprole"));
            if (null == dynamicObjects || Objects.equals(0, dynamicObjects.length)) {
                return PermResult.ok();
            }
            List<UgRoleDim> addList = new ArrayList<>(10);
            UgRoleDim ugRoleDim = null;
            for (DynamicObject usrGrpRole : dynamicObjects) {
                Long userGroupId = usrGrpRole.getLong("usrgrpid_id");
                String roleId = usrGrpRole.getString("role_id");
                Long dimId = usrGrpRole.getLong("dimid");
                String dimType = usrGrpRole.getString("dimtype");
                // includesub is read as a string and passed on as is, unlike afterDel, which
                // converts a boolean to "1" or "0".
                String includesub = usrGrpRole.getString("includesub");
                String startTimeStr = usrGrpRole.getString("starttime");
                String endTimeStr =  usrGrpRole.getString("endtime");
                // Keeps the first 19 characters, the length of the pattern yyyy-MM-dd HH:mm:ss,
                // which drops any fractional seconds; a non-empty string shorter than 19
                // characters throws and is rewrapped by the catch below.
                Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                ugRoleDim = new UgRoleDim();
                ugRoleDim.setUsrGrpId(userGroupId);
                ugRoleDim.setRoleId(roleId);
                ugRoleDim.setDimId(dimId);
                ugRoleDim.setIncludeSub(includesub);
                ugRoleDim.setDimType(dimType);
                ugRoleDim.setStarttime(startTime);
                ugRoleDim.setEndtime(endTime);
                addList.add(ugRoleDim);
            }
            // Its failure does not abort the save flow: the failure text only seeds the message
            // buffer handed to the log writer, and ok is still returned.
            PermResult permResult = usrGrpRoleRelateChangeBusi(addList, null);
            roleAssignUsrGrpDim2PermLog(addList, null, null, reqOri.getPermLogReq(),
                new StringBuilder(permResult.getMsg()));
            super.afterMainEntitySaveExt(req);
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("UsrGrpRoleService.afterMainEntitySave error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 删除。
     *
     * @param req req
     * @return PermResult
     */
    @Override
    public PermResult del(PermOperationReq req) {
        // Ids come from the main id set, an absent set becoming an empty array, and the operation
        // runs only when there is at least one id.
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        Object[] ids = null == req.getMainIdSet() ? new Object[0] : req.getMainIdSet().toArray();
        OperateOption option = req.getOption();
        if (null != ids && ids.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
        }

        super.delExt(req);
        return PermResult.ok();
    }

    /**
     * Needs a UsrGrpComRoleAfterDelReq whose delUsrGrpRoleDimMap holds the deleted rows, because
     * they can no longer be reloaded; null entries are skipped and an empty map skips all
     * post-processing except the hook.
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            UsrGrpComRoleAfterDelReq req = (UsrGrpComRoleAfterDelReq) reqOri;

            Map<String, UsrGrpRoleDim> delUsrGrpRoleDimMap = req.getDelUsrGrpRoleDimMap();
            if (!CollectionUtils.isEmpty(delUsrGrpRoleDimMap)) {
                List<UgRoleDim> delList = new ArrayList<>(10);
                UgRoleDim ugRoleDim = null;
                for (Map.Entry<String, UsrGrpRoleDim> delUsrGrpRoleDim : delUsrGrpRoleDimMap.entrySet()) {
                    UsrGrpRoleDim value = delUsrGrpRoleDim.getValue();
                    if (null == value) {
                        continue;
                    }
                    Long userGroupId = value.getUserGroupId();
                    String roleId = value.getRoleId();
                    Long dimId = value.getDimId();
                    String dimType = value.getDimType();
                    ugRoleDim = new UgRoleDim();
                    ugRoleDim.setUsrGrpId(userGroupId);
                    ugRoleDim.setRoleId(roleId);
                    ugRoleDim.setDimId(dimId);
                    // The boolean flag is stored as "1" or "0" to match the string form that
                    // afterMainEntitySave reads from saved rows.
                    ugRoleDim.setIncludeSub(value.getIncludeSub() ? "1" : "0");
                    ugRoleDim.setDimType(dimType);
                    ugRoleDim.setStarttime(value.getStartTime());
                    ugRoleDim.setEndtime(value.getEndTime());
                    delList.add(ugRoleDim);
                }
                PermResult permResult = usrGrpRoleRelateChangeBusi(null, delList);
                roleAssignUsrGrpDim2PermLog(null, delList, null, reqOri.getPermLogReq(),
                    new StringBuilder(permResult.getMsg()));
            }
            super.afterDelExt(req);
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("UsrGrpRoleService.afterDel error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Writes one permission log record; the lists become JSON under the keys add, del and update
     * together with the current language, then compressed into diff_content. Any failure is logged
     * and appended to resultMsg instead of being thrown, so logging never interrupts the caller.
     */
    private static void roleAssignUsrGrpDim2PermLog(List<UgRoleDim> addList, List<UgRoleDim> delList,
                                                    List<UgRoleDim> updateList, PermLogReq permLogReq,
                                                    StringBuilder resultMsg) {
        try {
            permLogReq.check(false);

            Map<String, Object> diffMap = new HashMap<>(4);
            diffMap.put("langStr", RequestContext.get().getLang().name());
            diffMap.put("del", delList);
            diffMap.put("add", addList);
            diffMap.put("update", updateList);

            String formNum = permLogReq.getFormIdentity();
            // An app id missing from the request is derived from the form number, and a missing
            // cloud id from that app's metadata.
            String appId = StringUtils.isEmpty(permLogReq.getAppId()) ? BizAppServiceHelp.getAppIdByFormNum(formNum)
                                                                    : permLogReq.getAppId();
            String cloudId = StringUtils.isEmpty(permLogReq.getCloudId()) ? AppHelper.getMetaAppInfo(appId).getCloudId()
                                                                        : permLogReq.getCloudId();

            Map<String, Object> map = new HashMap<>(20);
            // Uses the caller's log number only when the request says it generated one itself;
            // otherwise a new number is produced.
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());
            map.put("op_item_id", permLogReq.getOpItemId());
            map.put("op_item_number", permLogReq.getOpItemNumber());
            map.put("op_item_name", permLogReq.getOpItemName());
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientName());

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("UsrGrpRoleService.roleAssignUsrGrpDim2PermLog error.", e);
            String lineSep = System.getProperty("line.separator");
            resultMsg.append("UsrGrpRoleService.roleAssignUsrGrpDim2PermLog error.").append(lineSep).append(e.getMessage()).append(lineSep);
        }
    }

    /**
     * Applies side effects of added and deleted relations: licenses for users gained through
     * additions, clearing of all permission caches, clearing of login-org caches for affected
     * users, and hiding of forms per role. Any exception is logged and returned as a failed
     * result, not thrown.
     */
    private static PermResult usrGrpRoleRelateChangeBusi(
        List<UgRoleDim> addList, List<UgRoleDim> delList) {
        try {
            addList = null == addList ? new ArrayList<>(0) : addList;
            delList = null == delList ? new ArrayList<>(0) : delList;

            // Key:roleId
            Map<String, Set<Long>> changedRoleIdUserIdSetMap = new HashMap<>(1);
            // roleId to users that need licensing; filled only from additions, so deletions never
            // remove licenses here.
            Map<String, Set<Long>> lisenceUserIdSetMap = new HashMap<>(1);
            Set<String> roleIds = new HashSet<>(8);

            if (null != addList && !addList.isEmpty()) {
                Map<String, Set<Long>> addRoleIdUserIdsMap = new HashMap<>(8);
                Map<String, Set<Long>> addRoleIdUserIdsMapNoneEnable = new HashMap<>(8);
                // Splits each role's users into those of the first and second group lookups; only
                // the second set feeds the cache and form cancellation.
                getRoleIdUserIdsMap(addList, addRoleIdUserIdsMap, addRoleIdUserIdsMapNoneEnable);

                for (UgRoleDim ugRoleDim : addList) {
                    String roleId = ugRoleDim.getRoleId();
                    roleIds.add(roleId);
                    // 在停用时间范围内，则直接取消已建立的缓存。
                    Set<Long> addUserIdSetNoneEnable = addRoleIdUserIdsMapNoneEnable.get(roleId);
                    if (null != addUserIdSetNoneEnable && !addUserIdSetNoneEnable.isEmpty()) {
                        changedRoleIdUserIdSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).addAll(addUserIdSetNoneEnable);
                    }
                    Set<Long> addUserIdSet = addRoleIdUserIdsMap.get(roleId);
                    if (null != addUserIdSet && !addUserIdSet.isEmpty()) {
                        lisenceUserIdSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).addAll(addUserIdSet);
                    }
                }
            }

            if (null != delList && !delList.isEmpty()) {
                Map<String, Set<Long>> delRoleIdUserIdsMap = new HashMap<>(8);
                Map<String, Set<Long>> delRoleIdUserIdsMapNoneEnable = new HashMap<>(8);
                getRoleIdUserIdsMap(delList, delRoleIdUserIdsMap, delRoleIdUserIdsMapNoneEnable);

                for (UgRoleDim ugRoleDim : delList) {
                    String roleId = ugRoleDim.getRoleId();
                    roleIds.add(roleId);

                    // 在停用时间范围内，则直接取消已建立的缓存。
                    Set<Long> delUserIdSetNoneEnable = delRoleIdUserIdsMapNoneEnable.get(roleId);
                    if (null != delUserIdSetNoneEnable && !delUserIdSetNoneEnable.isEmpty()) {
                        changedRoleIdUserIdSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).addAll(delUserIdSetNoneEnable);
                    }
                }
            }

            // For each role with users, the role's app-to-entities sets are copied into lists and
            // licenses are added for those users; roles with no app entities are skipped.
            if (null != lisenceUserIdSetMap && !lisenceUserIdSetMap.isEmpty()) {
                Map<String, Map<String, Set<String>>> roleIdAppEntSetMap = PermRoleHelper.getRoleIdAppEntSetMap(lisenceUserIdSetMap.keySet());
                Map<String, List<String>> appEntityMap = null;
                Map<String, Set<String>> roleIdAppEntSet = null;
                for (Map.Entry<String, Set<Long>> lisenceUserIdSet : lisenceUserIdSetMap.entrySet()) {
                    String roleId = lisenceUserIdSet.getKey();
                    Set<Long> userIdSet = lisenceUserIdSet.getValue();
                    if (StringUtils.isEmpty(roleId) || null == userIdSet || userIdSet.isEmpty()) {
                        continue;
                    }
                    roleIdAppEntSet = roleIdAppEntSetMap.get(roleId);
                    if (null == roleIdAppEntSet || roleIdAppEntSet.isEmpty()) {
                        continue;
                    }
                    appEntityMap = new HashMap<>(roleIdAppEntSet.size());
                    for (Map.Entry<String, Set<String>> roleIdAppEnt : roleIdAppEntSet.entrySet()) {
                        appEntityMap.put(roleIdAppEnt.getKey(), new ArrayList<>(roleIdAppEnt.getValue()));
                    }
                    LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIdSet), appEntityMap);
                }
            }

            // 清理权限缓存。
            if ((null != addList && !addList.isEmpty()) || (null != delList && !delList.isEmpty())) {
                // Runs whenever anything was added or deleted, regardless of whether any users
                // were found.
                CacheMrg.clearAllCache();
                CacheMrg.clearHasEnableOldAdmin();
            }

            // 清理受影响用户的登录组织缓存。
            if (!CollectionUtils.isEmpty(changedRoleIdUserIdSetMap) && null != changedRoleIdUserIdSetMap && !changedRoleIdUserIdSetMap.isEmpty()) {
                // Users from every affected role are merged into one set so each user's login orgs
                // are cleared once.
                Set<Long> userIdSet = changedRoleIdUserIdSetMap.values().stream().flatMap(x-> x.stream()).collect(Collectors.toSet());
                UserHasPermOrgCache.clearUserLoginOrgs(userIdSet);
            }

            if (!CollectionUtils.isEmpty(roleIds)) {
                String langStr = RequestContext.get().getLang().name();
                List<LogOldDataRule> oldDataRuleList;
                LogNewDataRuleWrapper newDataRule;
                Set<String> appEntityAllSet = null;
                for (String id : roleIds) {
                    appEntityAllSet = new HashSet<>(16);
                    // Which data rules supply the app and entity pairs depends on whether the old
                    // rule mode is enabled; both paths yield "app|entity" strings.
                    if (PermCommonUtil.hasEnableOldDataRule()) {
                        oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(id, langStr);
                        for (LogOldDataRule oldDataRule : oldDataRuleList) {
                            appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
                        }
                    } else {
                        newDataRule = PermRoleLogHelper.getNewDataRule(id, langStr);
                        appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                    }
                    // 取消受影响用户的表单显示。
                    Set<Long> changedUserIdSet = null == changedRoleIdUserIdSetMap.get(id) ? new HashSet<>(0) :
                        changedRoleIdUserIdSetMap.get(id);
                    // Each pair is split on its first pipe into a one-entry map, e.g. "A1|E1"
                    // becomes {"A1": "E1"}; the limit of 2 keeps any further pipes in the entity
                    // part. A role with no changed users still triggers the call with an empty
                    // user list.
                    if (!CollectionUtils.isEmpty(appEntityAllSet)) {
                        List<Map<String, String>> appEntityAllList = appEntityAllSet.stream().map(x-> {
                            String[] split = x.split("\\|", 2);
                            Map<String, String> map = new HashMap<>(2);
                            map.put(split[0], split[1]);
                            return map;
                        }).collect(Collectors.toList());
                        PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdSet), appEntityAllList,false);
                    }
                }
            }
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("UsrGrpRoleService.usrGrpRoleRelateChangeBusi error.", e);
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * Resolves every distinct group id to its users in two lookups made once for the whole list,
     * then unions users per role. E.g. role R with group 1 {u1,u2} and group 2 {u2,u3} gives R:
     * {u1,u2,u3}. Entries with an empty role or a null or zero group id are skipped.
     */
    private static void getRoleIdUserIdsMap(List<UgRoleDim> list, Map<String, Set<Long>> roleIdUserIdsMap,
                                            Map<String, Set<Long>> roleIdUserIdsMapNoneEnable) {
        Set<Long> usrGrpIdSet = list.stream().map(UgRoleDim::getUsrGrpId).collect(Collectors.toSet());
        Map<Long, Set<Long>> grpIdUIdSetMap = UserGroupService.getGrpIdUIdSetMap(usrGrpIdSet);
        Map<Long, Set<Long>> grpIdUIdSetMapNoneEnable = UserGroupService.getGrpIdUIdSetMapNoneEnable(usrGrpIdSet);
        for (UgRoleDim ugRoleDim : list) {
            String roleId = ugRoleDim.getRoleId();
            Long usrgrpId = ugRoleDim.getUsrGrpId();
            if (StringUtils.isEmpty(roleId) || null == usrgrpId || Objects.equals(0L, usrgrpId)) {
                continue;
            }
            Set<Long> userIdSet = grpIdUIdSetMap.get(usrgrpId);
            if (null != userIdSet && !userIdSet.isEmpty()) {
                roleIdUserIdsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).addAll(userIdSet);
            }
            Set<Long> userIdSetNoneEnable = grpIdUIdSetMapNoneEnable.get(usrgrpId);
            if (null != userIdSetNoneEnable && !userIdSetNoneEnable.isEmpty()) {
                roleIdUserIdsMapNoneEnable.computeIfAbsent(roleId, k -> new HashSet<>(8)).addAll(userIdSetNoneEnable);
            }
        }
    }

}
