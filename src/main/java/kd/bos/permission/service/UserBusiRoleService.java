/*
 * Validates, saves, deletes and follows up on links between users and business roles stored in the
 * perm_userbizrole entity. Import beans go through beforeSaveCheck, which runs importCommonCheck
 * on each bean and sorts it into a passed map or into error maps keyed by line number and by role
 * number. save and del hand entities or ids to the platform operation service. afterMainEntitySave
 * and afterDel group the affected user ids by role and pass them to userBusiRoleRelateChangeBusi,
 * which assigns licence groups, clears permission caches and cancels shown forms, and then to
 * userBusiRole2PermLog, which writes a compressed permission log. Lookups can be supplied in the
 * request's checkNeedParamMap so batch callers avoid a query per bean, and each public step ends
 * by calling the matching CommonService extension hook.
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
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.imp.UserBusiRoleImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserBusiRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserBusiRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.userbusirole.GetUserBusiRoleReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Implements the IPermExt lifecycle (check, save, after-save, delete check, delete, after-delete)
 * and ends each step with the matching *Ext hook inherited from CommonService.
 */
public class UserBusiRoleService extends CommonService implements IPermExt {

    private static final Log log = LogFactory.getLog(UserBusiRoleService.class);

    /**
     * 获取人员与业务角色的关联关系
     * @param req 请求参数包装
     * @return Map<key,每一条的人员与角色关联关系对象>
     */
    public static Map<String, UserBusiRole> getUserBusiRoleMap(GetUserBusiRoleReq req){
        // Keys depend on returnType: 1 gives "userId|bizroleId", 2 gives the link row id, and any
        // other value leaves the map empty even when rows match. A later row with the same key
        // replaces the earlier one.
        Map<String, UserBusiRole> map = new HashMap<>(8);
        // Every non-empty criterion in the request adds one filter and all of them are applied
        // together; a request with no criteria yields an empty filter array, so the query is not
        // narrowed.
        List<QFilter> filterList = getFilter(req);
        Integer returnType = req.getReturnType();
        DataSet dataSet = QueryServiceHelper.queryDataSet("UserBusiRoleService.getUserBusiRoleMap",
                "perm_userbizrole",
                "id, bizrole, bizrole.number, user, user.number, starttime, endtime",
                filterList.toArray(new QFilter[filterList.size()]), "");
        try {
            StringBuilder sb = null;
            Row row = null;
            UserBusiRole userBusiRole = null;
            Long userId = null;
            String bizroleId = null;
            while (dataSet.hasNext()){
                row = dataSet.next();
                userBusiRole = new UserBusiRole();
                userId = row.getLong("user");
                bizroleId = row.getString("bizrole");
                userBusiRole.setId(row.getString("id"));
                userBusiRole.setUserId(userId);
                userBusiRole.setBusiRoleId(bizroleId);
                userBusiRole.setStartTime(row.getDate("starttime"));
                userBusiRole.setEndTime(row.getDate("endtime"));
                // For user 100 and role "200" the key is "100|200", the same form
                // importCommonCheck probes with user.getFid()+"|"+busiRole.getId().
                if(Objects.equals(1, returnType)){
                    sb = new StringBuilder().append(userId).append("|").append(bizroleId);
                    map.put(sb.toString(), userBusiRole);
                }
                else if (Objects.equals(2, returnType)) {
                    map.put(row.getString("id"), userBusiRole);
                }
            }
        }
        finally {
        	// Closed in finally so the data set is released even when reading a row throws.
        	if(dataSet!=null) dataSet.close();
        }

        return map;
    }

    /**
     * Builds the filters for getUserBusiRoleMap. Number criteria are first resolved to ids, and if
     * none of the numbers resolve, that criterion adds no filter at all rather than a filter that
     * matches nothing.
     */
    private static List<QFilter> getFilter(GetUserBusiRoleReq req){
        List<QFilter> filterList = new ArrayList<>(10);
        Set<String> mainIdSet = req.getMainIdSet();
        if(!CollectionUtils.isEmpty(mainIdSet)){
            // Link ids arrive as strings and are parsed with Long.valueOf, so a non-numeric id
            // throws NumberFormatException before any query runs.
            filterList.add(new QFilter("id", "in", mainIdSet.stream().map(x-> Long.valueOf(x)).collect(Collectors.toSet())));
        }

        Set<Long> userIdSet = req.getUserIdSet();
        if(!CollectionUtils.isEmpty(userIdSet)){
            filterList.add(new QFilter("user", "in", userIdSet));
        }

        Set<String> userNumberSet = req.getUserNumberSet();
        if(!CollectionUtils.isEmpty(userNumberSet)){
            // One number can map to several users; every matching user's fid is collected into the
            // same "in" filter.
            Map<String, Set<User>> userMap = UserHelper.getUserMap(userNumberSet, "number");
            Set<Long> userIdsByNum = userMap.values().stream().flatMap(x -> x.stream()).map(User::getFid).collect(Collectors.toSet());
            if(!CollectionUtils.isEmpty(userIdsByNum)){
                filterList.add(new QFilter("user", "in", userIdsByNum));
            }
        }

        Set<String> busiRoleIdSet = req.getBusiRoleIdSet();
        if(!CollectionUtils.isEmpty(busiRoleIdSet)){
            filterList.add(new QFilter("bizrole", "in", busiRoleIdSet.stream().map(x-> Long.valueOf(x)).collect(Collectors.toSet())));
        }

        Set<String> busiRoleNumberSet = req.getBusiRoleNumberSet();
        if(!CollectionUtils.isEmpty(busiRoleNumberSet)){
            // Role numbers are resolved the same way as user numbers, and all matching role ids go
            // into a single "in" filter on bizrole.
            Map<String, Set<BusiRole>> roleNumberBusiRoleMap = PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(busiRoleNumberSet, "number");
            Set<Long> busiRoleIdsByNum = roleNumberBusiRoleMap.values().stream().flatMap(x -> x.stream()).map(BusiRole::getId).collect(Collectors.toSet());
            if(!CollectionUtils.isEmpty(busiRoleIdsByNum)){
                filterList.add(new QFilter("bizrole", "in", busiRoleIdsByNum));
            }
        }

        return filterList;
    }

    /**
     * 保存前校验
     */
    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // A null request or an empty bean list returns pass=false with empty passed and error
        // maps, and no extension hook runs.
        if(null == req){
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }

        List<UserBusiRoleImportBean> needCheckBeanList = req.getNeedCheckBeanList();
        if(CollectionUtils.isEmpty(needCheckBeanList)){
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }

        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // Replaces a missing parameter map with an empty one, because importCommonCheck calls get
        // on it for every cached lookup.
        if(null == checkNeedParamMap){
            req.setCheckNeedParamMap(new HashMap<>(1));
        }

        boolean pass = true;
        Map<Integer, UserBusiRoleImportBean> passedMap = new HashMap<>(10);
        Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>(8);
        Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>(8);

        boolean failFast = req.isFailFast();
        OperationTypeEnum operationTypeEnum = null;
        EnumsImportType enumsImportType = req.getEnumsImportType();
        boolean checkResult = false;
        // Only NEW imports are accepted and mapped to ADD; any other type, null included, throws
        // before a single bean is checked.
        if(EnumsImportType.NEW == enumsImportType) {
            operationTypeEnum = OperationTypeEnum.ADD;
        }
        else {
            throw new KDBizException("unsurpport importType.");
        }

        // Null beans are skipped. A passing bean continues the loop. A failing bean without
        // failFast sets pass=false and continues. A failing bean with failFast sets pass=false and
        // reaches the break. Any throwable is logged and rethrown.
        for (UserBusiRoleImportBean willSaveBean : needCheckBeanList) {
            if (null == willSaveBean) {
                continue;
            }
            willSaveBean.setOperationTypeEnum(operationTypeEnum);
            try {

                checkResult = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
                if (checkResult || !failFast) {
                    if (!checkResult && !failFast) {
                        pass = false;
                    }
                    continue;
                }
                pass = false;
            } catch (Throwable throwable) {
                log.warn(throwable);
                throw throwable;
            }
            break;
        }

        // 预留扩展点，供开发者自己扩展实现人员业务角色关联关系的保存前检查
        super.beforeSaveCheckExt(req);

        return new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);
    }


    /**
     * Delegates to importCommonCheck; both branches return its result unchanged.
     */
    private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req,
                                      UserBusiRoleImportBean willSaveBean,
                                      Map<Integer, UserBusiRoleImportBean> passedMap,
                                      Map<Integer, List<String>> failedErrorMap,
                                      Map<String, List<String>> numFailedErrorMap ){

        boolean checkResult = importCommonCheck(req, willSaveBean, passedMap,failedErrorMap, numFailedErrorMap);

        boolean failFast = req.isFailFast();
        if(failFast) {
            return  checkResult;
        }

        return  checkResult;
    }

    /**
     * Runs the checks in order: operation type, role number exists, user number exists, user
     * within the current admin's org scope, link not already present, validity time. Each failure
     * adds a message through wrapFaildMsg. With failFast the first failure returns at once;
     * otherwise every message is collected. The bean enters passedMap only when no check failed.
     */
    private boolean importCommonCheck(PermBeforeSaveCheckReq req,
                                      UserBusiRoleImportBean willSaveBean,
                                      Map<Integer, UserBusiRoleImportBean> passedMap,
                                      Map<Integer, List<String>> failedErrorMap,
                                      Map<String, List<String>> numFailedErrorMap ){
        boolean checkResult = true;
        boolean failFast = req.isFailFast();
        int lineNum = willSaveBean.getLineNum();
        String busiRoleNum = willSaveBean.getBusiRoleNum();
        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        if(null == operationTypeEnum ){
            wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("非法的操作类型枚举。", "ComRoleService_31", "bos-mservice-permission"));
            checkResult = false;
            if(failFast) {
                return  checkResult;
            }
        }

        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // The current user is the admin whose org scope limits which user numbers may be linked.
        long currUserId = RequestContext.get().getCurrUserId();
        Set<BusiRole> busiRoleSet = null;
        // An empty role number skips the existence check here, and the duplicate check further
        // down is skipped as well.
        if(StringUtils.isNotEmpty(busiRoleNum)){
            // A precomputed "busiRoleNumBusiRoleMap" entry lets a batch caller resolve all role
            // numbers once; otherwise only this bean's number is looked up.
            Map<String, Set<BusiRole>> busiRoleNumBusiRoleMap = null == checkNeedParamMap.get("busiRoleNumBusiRoleMap") ?
                    PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(Sets.newHashSet(busiRoleNum), "number") :
                    (Map<String, Set<BusiRole>>) checkNeedParamMap.get("busiRoleNumBusiRoleMap");
            busiRoleSet = busiRoleNumBusiRoleMap.get(busiRoleNum);
            if(null == busiRoleSet || busiRoleSet.isEmpty()){
                wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("业务角色编码“%1$s”不存在。", "BusiRoleService_19", "bos-mservice-permission"), busiRoleNum));
                checkResult = false;
                if(failFast) {
                    return  checkResult;
                }
            }
        }

        String userNumber = willSaveBean.getUserNumber();
        // A user number counts as missing when its key is absent or mapped to false; a precomputed
        // "userNumExistMap" replaces the per-bean lookup.
        Map<String, Boolean> userNumExistMap = null == checkNeedParamMap.get("userNumExistMap") ?
                PermVerifyUtil.getExistMapByNum("bos_user", Sets.newHashSet(userNumber)) :
                ((Map<String, Boolean>)checkNeedParamMap.get("userNumExistMap"));
        if(null == userNumExistMap.get(userNumber) || !userNumExistMap.get(userNumber)){
            wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("工号“%1$s”不存在。", "UserRoleService_12", "bos-mservice-permission"), userNumber));
            checkResult = false;
            if(failFast) {
                return  checkResult;
            }
        }

        GetHasPermUserResp hasPermUser = null;
        // Without a precomputed map, the admin scope is queried for the bos_org dimension and this
        // one user number. With a precomputed map that is empty or has no bos_org entry,
        // hasPermUser stays null and the scope check below is skipped.
        if(null == checkNeedParamMap.get("dimTypeAdminHasPermUserMap")){
            hasPermUser = PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq("bos_org", currUserId, null, Sets.newHashSet(userNumber)));

        }
        else {
            Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = (Map<String, GetHasPermUserResp>) checkNeedParamMap.get("dimTypeAdminHasPermUserMap");
            hasPermUser = CollectionUtils.isEmpty(dimTypeAdminHasPermUserMap) ? null : dimTypeAdminHasPermUserMap.get("bos_org");
        }
        // The scope check applies only when a response exists and it does not grant all users.
        if(null != hasPermUser && !hasPermUser.isHasAllUser()){
            Set<PermUser> userSet = hasPermUser.getUserSet();
            // Matches on user number only; a number absent from the permitted set fails with the
            // out-of-scope message.
            PermUser permUser = userSet.stream().filter(x -> Objects.equals(userNumber, x.getUserNumber())).findFirst().orElse(null);
            if(null == permUser){
                wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("工号“%1$s”不在当前管理员行政组织范围内或例外人员范围内。", "UserRoleService_13", "bos-mservice-permission"), userNumber));
                checkResult = false;
                if(failFast) {
                    return  checkResult;
                }
            }
        }

        // 已存在的人员与业务角色关联关系
        Map<String, UserBusiRole> userBusiRoleMap = null;
        // Queries existing links by user number and role number with returnType 1, so the keys are
        // "userId|roleId". A precomputed "userBusiRoleMap" must use the same key form for the
        // containsKey probe below to match.
        if(null == checkNeedParamMap.get("userBusiRoleMap")) {
            userBusiRoleMap = getUserBusiRoleMap(new GetUserBusiRoleReq(1
                    , null
                    , null
                    , Sets.newHashSet(userNumber)
                    , null
                    , Sets.newHashSet(busiRoleNum)));
        }
        else {
            userBusiRoleMap = (Map<String, UserBusiRole>) checkNeedParamMap.get("userBusiRoleMap");
        }
        // Every user/role pair is probed. A number that matches two users and a role number that
        // matches one role give two probes, and each hit adds its own "data exists" message, so
        // without failFast one line can collect several.
        if(StringUtils.isNotEmpty(userNumber) && StringUtils.isNotEmpty(busiRoleNum)) {

            Map<String, Set<User>> userNumMap = null == checkNeedParamMap.get("userNumMap") ?
                    UserHelper.getUserMap(Sets.newHashSet(userNumber), "number") :
                    (Map<String, Set<User>>) checkNeedParamMap.get("userNumMap");
            Set<User> users = userNumMap.get(userNumber);

            Map<String, Set<BusiRole>> busiRoleNumBusiRoleMap = null == checkNeedParamMap.get("busiRoleNumBusiRoleMap") ?
                    PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(Sets.newHashSet(busiRoleNum), "number") :
                    (Map<String, Set<BusiRole>>) checkNeedParamMap.get("busiRoleNumBusiRoleMap");
            Set<BusiRole> busiRoles = busiRoleNumBusiRoleMap.get(busiRoleNum);

            if(!CollectionUtils.isEmpty(users) && !CollectionUtils.isEmpty(busiRoles)){
                for (User user : users) {
                    for (BusiRole busiRole : busiRoles) {
                        if(userBusiRoleMap.containsKey(user.getFid()+"|"+busiRole.getId())){
                            wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("数据已存在。", "UserRoleService_18", "bos-mservice-permission"));
                            checkResult = false;
                            if(failFast) {
                                return  checkResult;
                            }
                        }
                    }
                }
            }
        }

        // A precomputed "enableValidateTime" flag overrides the global setting read from
        // PermCommonUtil.
        boolean enableValidateTime =  null == checkNeedParamMap.get("enableValidateTime") ? PermCommonUtil.isEnableValidateTime() :
                (boolean) checkNeedParamMap.get("enableValidateTime");

        if(enableValidateTime){
            Date startTime = willSaveBean.getStartTime();
            Date endTime = willSaveBean.getEndTime();
            // The parameter map is passed through so the time check can use its cached values.
            // Each returned message is recorded separately, and with failFast only the first one
            // is recorded.
            List<String> list = PermCommonUtil.checkValidateTime(startTime, endTime, checkNeedParamMap);
            if (null != list && !list.isEmpty()) {
                for (String dataValidStr : list) {
                    wrapFaildMsg(lineNum, busiRoleNum, failedErrorMap, numFailedErrorMap, dataValidStr);
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
            }
        }
        else {
            // With validity time disabled, both dates are cleared on the bean itself, even when
            // other checks failed, so a saved link carries no validity period.
            willSaveBean.setStartTime(null);
            willSaveBean.setEndTime(null);
        }

        if(checkResult) {
            // Keyed by line number, so two beans with the same line number keep only the later
            // one.
            passedMap.put(lineNum, willSaveBean);
        }

        return checkResult;
    }


    /**
     * 保存方法
     */
    @Override
    public PermResult save(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        DynamicObject[] dataEntities = req.getDataEntities();
        OperateOption option = req.getOption();
        // The operation runs only when there are entities; the extension hook and the ok result
        // follow in either case.
        if(null != dataEntities && dataEntities.length > 0){
            OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        }

        super.saveExt(req);

        return  PermResult.ok();
    }


    /**
     * 主表保存之后
     *
     * @param reqOri 操作请求对象实例
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            // The request must be a UserBusiRoleAfterSaveReq; any exception in this method,
            // including a failed cast, is logged and rethrown as KDBizException carrying only the
            // message.
            UserBusiRoleAfterSaveReq req = (UserBusiRoleAfterSaveReq) reqOri;
            Set<String> userBizRoleIdSet = req.getMainIdSet();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(userBizRoleIdSet.stream().map(x -> Long.valueOf(x)).toArray(),
                    EntityMetadataCache.getDataEntityType("perm_userbizrole"));
            // When nothing loads for the saved ids, the method returns early with no licence work,
            // no cache clearing, no log and no after-save hook.
            if (null == dynamicObjects || Objects.equals(0, dynamicObjects.length)) {
                return PermResult.ok();
            }

            // 人员与业务角色的关联关系发生了变化, 接下来将处理业务角色与用户发生关联关系的相关的环节:
            // 授权包分配、清空权限缓存及"已启用新管理员界面开关"的缓存、处理相关人员的表单
            Map<String, Set<Long>> addBusiRoleIdUserIdsMap = new HashMap<>(8);
            Set<String> addBusiRoleIds = new HashSet<>(8);
            List<UserBusiRole> addList = new ArrayList<>(10);
            UserBusiRole userBusiRole = null;
            for (DynamicObject userBizRoleObj : dynamicObjects) {
                if (null == userBizRoleObj) {
                    continue;
                }

                // The "_id" suffix reads the referenced role and user ids rather than the
                // referenced objects.
                String bizRoleId = userBizRoleObj.getString("bizrole_id");
                Long userId = userBizRoleObj.getLong("user_id");
                String startTimeStr = userBizRoleObj.getString("starttime");
                String endTimeStr = userBizRoleObj.getString("endtime");
                // Keeps the first 19 characters, the length of the pattern yyyy-MM-dd HH:mm:ss, so
                // any fractional part is dropped; a non-empty string shorter than 19 characters
                // makes substring throw.
                Date startTime = StringUtils.isEmpty(startTimeStr) ? null :
                        DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                Date endTime = StringUtils.isEmpty(endTimeStr) ? null :
                        DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");

                userBusiRole = new UserBusiRole();
                userBusiRole.setUserId(userId);
                userBusiRole.setBusiRoleId(bizRoleId);
                userBusiRole.setStartTime(startTime);
                userBusiRole.setEndTime(endTime);
                userBusiRole.setFromTypeDesc(userBizRoleObj.getString("fromtypedesc"));

                // Groups user ids by role, the shape userBusiRoleRelateChangeBusi needs to assign
                // licences per role.
                addBusiRoleIdUserIdsMap.computeIfAbsent(bizRoleId, k-> new HashSet<>(8)).add(userId);
                addBusiRoleIds.add(bizRoleId);

                addList.add(userBusiRole);
            }

            // 处理业务角色与用户发生关联关系的相关的环节
            PermResult permResult = userBusiRoleRelateChangeBusi(addBusiRoleIdUserIdsMap, null, addBusiRoleIds, null);

            userBusiRole2PermLog(addList, null, null, reqOri.getPermLogReq(), new StringBuilder(permResult.getMsg()));

            super.afterMainEntitySaveExt(req);

            return PermResult.ok();
        }
        catch (Exception e){
            log.warn("UserBusiRoleService.afterMainEntitySave error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public PermCheckResp beforeDelCheck(PermCheckReq req) {

        // Uses the interface's default delete check and then runs the extension hook; its result
        // is returned unchanged.
        PermCheckResp permCheckResp = IPermExt.super.beforeDelCheck(req);

        super.beforeDelCheckExt(req);

        return permCheckResp;
    }


    /**
     * 删除操作
     */
    @Override
    public PermResult del(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        // A null id set becomes an empty array, so no operation runs.
        Object[] ids = null == req.getMainIdSet() ? new Object[0] : req.getMainIdSet().toArray();
        OperateOption option = req.getOption();
        if (null != ids && ids.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
        }

        super.delExt(req);

        return PermResult.ok();
    }

    /**
     * 主实体删除后事件
     *
     * @param reqOri 操作请求对象实例
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            UserBusiRoleAfterDelReq req = (UserBusiRoleAfterDelReq) reqOri;
            // The deleted links come from the request instead of a reload by id, and an empty map
            // skips both cache processing and logging.
            Map<String, UserBusiRole> delUserBusiRoleMap = req.getDelUserBusiRoleMap();

            if (!CollectionUtils.isEmpty(delUserBusiRoleMap)) {
                List<UserBusiRole> delList = new ArrayList<>(10);
                Map<String, Set<Long>> delBusiRoleIdUserIdsMap = new HashMap<>(8);
                Set<String> delBusiRoleIds = new HashSet<>(8);

                for (Map.Entry<String, UserBusiRole> delUserBusiRole : delUserBusiRoleMap.entrySet()) {
                    UserBusiRole value = delUserBusiRole.getValue();
                    if (null == value) {
                        continue;
                    }

                    // Role ids are grouped with their user ids in the same way as after save, so
                    // the later form handling covers each removed user.
                    delBusiRoleIdUserIdsMap.computeIfAbsent(value.getBusiRoleId(), k -> new HashSet<>(8)).add(value.getUserId());
                    delBusiRoleIds.add(value.getBusiRoleId());
                    delList.add(value);
                }

                // 人员与业务角色的关联关系发生了变化, 接下来将处理业务角色与用户发生关联关系的相关的环节:
                // 清空权限缓存及"已启用新管理员界面开关"的缓存、处理相关人员的表单
                PermResult permResult = userBusiRoleRelateChangeBusi(null, delBusiRoleIdUserIdsMap, null, delBusiRoleIds);

                userBusiRole2PermLog(null, null, delList, reqOri.getPermLogReq(), new StringBuilder(permResult.getMsg()));
            }

            super.afterDelExt(req);

            return PermResult.ok();
        }
        catch (Exception e){
            log.warn("UserBusiRoleService.afterDel error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 处理业务角色与用户发生关联关系的相关的环节:
     * 授权包分配, 清空权限缓存及"已启用新管理员界面开关"的缓存, 处理相关人员的表单
     * @param addBusiRoleIdUserIdsMap 新增,更新的数据
     * @param delBusiRoleIdUserIdsMap 删除的数据
     * @param addBusRoleIds 新增更新的业务角色id
     * @param delBusiRoleIds 删除的业务角色id
     */
    private static PermResult userBusiRoleRelateChangeBusi(Map<String, Set<Long>> addBusiRoleIdUserIdsMap,
                                                           Map<String, Set<Long>> delBusiRoleIdUserIdsMap,
                                                           Set<String> addBusRoleIds,
                                                           Set<String> delBusiRoleIds){
        try {
            // Null arguments become empty collections so the loops below need no null checks, and
            // either callers' half of the arguments can be null.
            addBusiRoleIdUserIdsMap = null == addBusiRoleIdUserIdsMap ? new HashMap<>(1) : addBusiRoleIdUserIdsMap;
            delBusiRoleIdUserIdsMap = null == delBusiRoleIdUserIdsMap ? new HashMap<>(1) : delBusiRoleIdUserIdsMap;
            addBusRoleIds = null == addBusRoleIds ? new HashSet<>(1) : addBusRoleIds;
            delBusiRoleIds = null == delBusiRoleIds ? new HashSet<>(1) : delBusiRoleIds;

            // 为新增关联的人员按业务角色的应用与实体分配授权包
            Map<String, Map<String, List<String>>> busiRoleIdAppEntSetMap = PermBusiRoleHelper.getAppEntityByBizRole(addBusRoleIds, "id");
            for (Map.Entry<String, Set<Long>> addRoleIdUserIds : addBusiRoleIdUserIdsMap.entrySet()) {
                String busiRoleId = addRoleIdUserIds.getKey();
                Set<Long> userIds = addRoleIdUserIds.getValue();
                // Blank role ids, empty user sets and roles with no apps or entities are skipped,
                // so only roles with something to license get an assignment.
                if (StringUtils.isEmpty(busiRoleId) || null == userIds || userIds.isEmpty()) {
                    continue;
                }

                Map<String, List<String>> appEntityMap = busiRoleIdAppEntSetMap.get(busiRoleId);
                if (null == appEntityMap || appEntityMap.isEmpty()) {
                    continue;
                }

                // 授权包分配
                LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIds), appEntityMap);
            }

            // 关联关系有变化时清除权限缓存
            if ((null != addBusiRoleIdUserIdsMap && !addBusiRoleIdUserIdsMap.isEmpty()) ||
                    (null != delBusiRoleIdUserIdsMap && !delBusiRoleIdUserIdsMap.isEmpty()) ||
                    (null != addBusRoleIds && !addBusRoleIds.isEmpty()) ||
                    (null != delBusiRoleIds && !delBusiRoleIds.isEmpty())) {

                // Clears the whole permission cache rather than entries for the affected users;
                // after the normalization above, the null checks in this condition always pass.
                CacheMrg.clearAllCache();

                // 清空授权缓存"已启用新管理员界面开关"的缓存
                CacheMrg.clearHasEnableOldAdmin();
            }

            // Merges added and deleted user ids per role, so form cancellation covers both users
            // who gained and users who lost the role.
            Map<String, Set<Long>> allBizRoleIdUserIdsMap = new HashMap<>(8);
            for (Map.Entry<String, Set<Long>> roleIdUserIds : addBusiRoleIdUserIdsMap.entrySet()) {
                allBizRoleIdUserIdsMap.computeIfAbsent(roleIdUserIds.getKey(), k -> new HashSet<>(8)).addAll(roleIdUserIds.getValue());
            }
            for (Map.Entry<String, Set<Long>> roleIdUserIds : delBusiRoleIdUserIdsMap.entrySet()) {
                allBizRoleIdUserIdsMap.computeIfAbsent(roleIdUserIds.getKey(), k -> new HashSet<>(8)).addAll(roleIdUserIds.getValue());
            }

            // 汇总所有变动的业务角色
            String langStr = RequestContext.get().getLang().toString();
            // Mutates the caller's add-id set so it now holds every changed role id.
            addBusRoleIds.addAll(delBusiRoleIds);

            Map<String, Set<String>> bizRoleIdAppEntitySetMap = new HashMap<>(8);

            // 查询每个业务角色包含的标准角色, 按其数据规则收集相关的应用与实体
            Map<String, Set<BusiRoleComRole>> comRoleSetMap = PermBusiRoleHelper.getComRoleSetMap(addBusRoleIds, "id");
            for (Map.Entry<String, Set<BusiRoleComRole>> comRoleSet : comRoleSetMap.entrySet()) {
                String busiRoleId = comRoleSet.getKey();
                Set<BusiRoleComRole> value = comRoleSet.getValue();
                if(null == value || value.isEmpty()){
                    continue;
                }

                for (BusiRoleComRole busiRoleComRole : value) {

                    // 获取标准角色相关的数据规则
                    LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(busiRoleComRole.getComRoleId(), langStr);
                    // A standard role with no data rule contributes an empty set, so the role
                    // still gets its map entry.
                    Set<String> newDRAppEntitySet = null == newDataRule ? new HashSet<>(0) : newDataRule.getNewDRAppEntitySet();

                    bizRoleIdAppEntitySetMap.computeIfAbsent(busiRoleId, k-> new HashSet<>(8)).addAll(newDRAppEntitySet);
                }
            }

            // 遍历变动的业务角色，按其应用与实体处理相关人员的表单
            for (String bizRoleId : addBusRoleIds) {
                Set<String> appEntityAllSet = null == bizRoleIdAppEntitySetMap.get(bizRoleId) ? new HashSet<>(0) :
                        bizRoleIdAppEntitySetMap.get(bizRoleId);

                // Each entry is split at the first '|' into a one-entry app-to-entity map;
                // "a1|e1|x" becomes a1 -> "e1|x". An entry without '|' makes split[1] throw, which
                // the outer catch turns into a fail result.
                List<Map<String, String>> appEntityAllList = appEntityAllSet.stream().map(x -> {
                    String[] split = x.split("\\|", 2);
                    Map<String, String> appEntityMap = new HashMap<>(2);
                    appEntityMap.put(split[0], split[1]);
                    return appEntityMap;
                }).collect(Collectors.toList());

                Set<Long> userIdSet = allBizRoleIdUserIdsMap.get(bizRoleId);
                // Receives every user whose link to this role was added or removed together with
                // the role's app-entity pairs.
                PermCommonUtil.cancelShowForm(new ArrayList<>(userIdSet), appEntityAllList, false);
            }

            return PermResult.ok();
        }
        catch (Exception e){
            log.warn("UserBusiRoleService.userBusiRoleRelateChangeBusi error.", e);
            return PermResult.fail(e.getMessage());
        }
    }


    /* ======================================================权限日志操作 Start- ========================================================= */

    /**
     * @Desc 人员与业务角色的关联关系,将增删改操作包装到权限日志中
     * @param addList 新增的关联关系
     * @param updateList 修改的关联关系
     * @param delList 删除的关联关系
     * @param permLogReq 权限日志请求包装对象
     * @param resultMsg 最终结果反馈字符串
     */
    private static void userBusiRole2PermLog(List<UserBusiRole> addList, List<UserBusiRole> updateList, List<UserBusiRole> delList, PermLogReq permLogReq, StringBuilder resultMsg){
        // Validates the log request first; if it throws, no log is written and the error text is
        // appended to resultMsg.
        try {
            permLogReq.check(false);
            // Holds the language and the add, update and delete lists, with null lists replaced by
            // empty ones. It is serialized to JSON with Jackson and compressed into diff_content.
            Map<String, Object> diffMap = new HashMap<>(4);
            diffMap.put("langStr", RequestContext.get().getLang().name());
            diffMap.put("add", null == addList ? new ArrayList<>(0) : addList);
            diffMap.put("update", null == updateList ? new ArrayList<>(0) : updateList);
            diffMap.put("del", null == delList ? new ArrayList<>(0) : delList);

            String formNum = permLogReq.getFormIdentity();
            // A missing app id is derived from the form number, and a missing cloud id from that
            // app's metadata, so the form number must resolve whenever both are absent.
            String appId = StringUtils.isEmpty(permLogReq.getAppId()) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : permLogReq.getAppId();
            String cloudId = StringUtils.isEmpty(permLogReq.getCloudId()) ? AppHelper.getMetaAppInfo(appId).getCloudId() : permLogReq.getCloudId();

            Map<String, Object> map = new HashMap<>(20);
            // Uses the caller's own log number when the request says it generated one, and
            // otherwise takes a new number from PermLogUtil.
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
            // Operator and org come from the current request context, not from the log request.
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientName());
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // A single-record batch of PERM-type log entries is submitted.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        }
        catch (Exception e){
            // Logging failures never propagate; the message is appended to resultMsg between line
            // separators so the caller's save or delete still completes.
            log.warn("UserBusiRoleService.userBusiRole2PermLog error.", e);
            String lineSep = System.getProperty("line.separator");
            resultMsg.append("UserBusiRoleService.userBusiRole2PermLog error.")
                    .append(lineSep).append(e.getMessage()).append(lineSep);
        }
    }


    /* ======================================================权限日志操作 End-   ========================================================= */
}
