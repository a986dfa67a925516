/*
 * Assigns and removes user–role–dimension grants stored as perm_userrole_multype rows, validates
 * rows of a user/common-role import, and queries existing grants. Both public assignment methods
 * go through userRoleDimAssign. A validation pass first turns requests into
 * role@@user@@dim@@dimType keys. Existing rows are then matched by key, and inserts, updates and
 * deletes run in one new transaction. After a change, userRoleRelateChangeBusi adds license
 * groups, clears permission caches and closes affected forms for the users, and the change lists
 * may be written as compressed JSON to the permission log. The IPermExt hooks wrap the platform
 * save and delete flow and then call the matching CommonService extension hook.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.imp.UserComRoleImportBean;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Static methods hold the assignment, logging and query logic. Instance methods implement the
 * IPermExt lifecycle (check, save, after save, delete, after delete) and reuse the static
 * follow-up and logging methods.
 */
public class UserRoleService extends CommonService implements IPermExt {

	private static final Log log = LogFactory.getLog(UserRoleService.class);

	/**
	 * Passed as the resource project to every ResManager.loadKDString call, so each localized
	 * message in this class is looked up under this name.
	 */
	private static final String SYSTERM_TYPE = "bos-mservice-permission";

	/**
	 * Validates role-centric requests without writing anything, and returns a map whose fixed
	 * string keys userRoleDimAssign reads back with casts, so key names must match on both sides.
	 * A bad request or entry adds a line to resultMsg and is skipped. Nothing here throws for bad
	 * data; only valid entries reach purAddMap and purDelMap.
	 */
	private static Map<String, Object> userRoleDimAssignCheck(List<RoleAssignUserDimReq> reqList) {
		Map<String, Object> map = new HashMap<String, Object>(8);
		String lineSep = System.getProperty("line.separator");
		StringBuilder resultMsg = new StringBuilder();
		// An empty request list still fills all ten keys with empty collections, so the caller's
		// casts and isEmpty checks work. userRoleDimAssign then finds both maps empty and throws
		// this message.
		if (CollectionUtils.isEmpty(reqList)) {
			resultMsg.append(String.format(
					ResManager.loadKDString("参数%1$s为空。%2$s", "UserRoleService_0", UserRoleService.SYSTERM_TYPE,
							new Object[0]),
					"reqList", lineSep));
			log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
			map.put("purAddMap", new HashMap<String, Object[]>(1));
			map.put("addRoleIds", new HashSet<String>(1));
			map.put("addRoleIdUserIdsMap", new HashMap<String, Set<Long>>(1));
			map.put("addDimIds", new HashSet<Long>(1));
			map.put("addDimTypes", new HashSet<String>(1));
			map.put("purDelMap", new HashMap<String, Object[]>(1));
			map.put("delRoleIds", new HashSet<String>(1));
			map.put("delRoleIdUserIdsMap", new HashMap<String, Set<Long>>(1));
			map.put("delDimIds", new HashSet<Long>(1));
			map.put("delDimTypes", new HashSet<String>(1));
			map.put("resultMsg", resultMsg);
			return map;
		}

		int reqListSize = reqList.size();
		// Loaded once and reused both in the collection pass and in the per-request validation
		// below.
		Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
		Set<String> roleIdSet = new HashSet<String>(reqListSize);
		Set<String> dimTypeSet = new HashSet<String>(6);
		Set<Long> userIdSet = new HashSet<Long>(reqListSize);
		Set<Long> dimIdSet = new HashSet<Long>(reqListSize);
		// The first pass gathers every role, user and dimension id, so records can be batch-loaded
		// once and the main loop only does map lookups. Dim types that fail validateDimType are
		// left out, so no dimension query runs for them.
		reqList.stream().forEach(x -> {
			roleIdSet.add(x.getRoleId());
			String dimType = x.getDimType();
			if (IsoDimHelper.validateDimType(dimType, permCtrlTypeMap)) {
				dimTypeSet.add(dimType);
			}
			if (!CollectionUtils.isEmpty(x.getAddList())) {
				x.getAddList().stream().forEach(y -> {
					userIdSet.add(y.getUserId());
					dimIdSet.add(y.getDimId());
				});
			}
			if (!CollectionUtils.isEmpty(x.getDelList())) {
				x.getDelList().stream().forEach(y -> {
					userIdSet.add(y.getUserId());
					dimIdSet.add(y.getDimId());
				});
			}
		});

		// A role or user id with no record gets no entry in these maps; the loop below treats a
		// null lookup as "does not exist".
		Map<Object, DynamicObject> roleMapDBCache = BusinessDataServiceHelper
				.loadFromCache(roleIdSet.toArray(new Object[roleIdSet.size()]), "perm_role");
		Map<Object, DynamicObject> userMapDBCache = BusinessDataServiceHelper
				.loadFromCache(userIdSet.toArray(new Object[userIdSet.size()]), "bos_user");
		Map<String, Map<Object, DynamicObject>> dimTypeMapDBCache = new HashMap<String, Map<Object, DynamicObject>>(
				dimTypeSet.size());
		// For each valid type, dimension records are fetched for all collected dim ids. The loop
		// below looks a dim up under its own request's type only.
		dimTypeSet.stream().forEach(x -> {
			String dimSelectProps = IsoDimHelper.getDimSelectProps(x);
			Map<Object, DynamicObject> dimDynMap = IsoDimHelper.getDimDynMap(new ArrayList<Long>(dimIdSet), x,
					dimSelectProps);
			dimTypeMapDBCache.put(x, dimDynMap);
		});

		// The add and delete outputs mirror each other. The pur maps hold the key-to-values data.
		// The role id sets and role-to-users maps feed the existing-row lookup and the follow-up
		// in userRoleRelateChangeBusi. The dim id and dim type sets narrow the existing-row query.
		Map<String, Object[]> purAddMap = new HashMap<String, Object[]>(256);
		Set<String> addRoleIds = new HashSet<String>(16);
		Map<String, Set<Long>> addRoleIdUserIdsMap = new HashMap<String, Set<Long>>(8);
		Set<Long> addDimIds = new HashSet<Long>(32);
		Set<String> addDimTypes = new HashSet<String>(8);
		Map<String, Object[]> purDelMap = new HashMap<String, Object[]>(16);
		Set<String> delRoleIds = new HashSet<String>(16);
		Map<String, Set<Long>> delRoleIdUserIdsMap = new HashMap<String, Set<Long>>(8);
		Set<Long> delDimIds = new HashSet<Long>(32);
		Set<String> delDimTypes = new HashSet<String>(8);

		// These loop variables are reassigned for each request and entry instead of being declared
		// inside the loop.
		RoleAssignUserDimReq req = null;
		String roleId = null;
		String dimType = null;
		Map<Object, DynamicObject> dimDynMap = null;
		List<UserDimReq> addList = null;
		List<UserDimReq> delList = null;
		Long userId = null;
		Long dimId = null;
		StringBuilder key = null;
		// The index i in the message is zero-based and counts every request, including ones
		// skipped earlier.
		for (int i = 0; i < reqList.size(); ++i) {
			req = reqList.get(i);
			roleId = req.getRoleId();
			if (StringUtils.isEmpty(roleId)) {
				resultMsg.append(
						String.format(ResManager.loadKDString("第%1$s条，角色id为空。%2$s", "UserRoleService_1",
								UserRoleService.SYSTERM_TYPE, new Object[0]), i, lineSep));
				log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
				continue;
			}
			// The role must exist in perm_role. Otherwise the whole request, adds and deletes
			// alike, is skipped.
			if (null == roleMapDBCache.get(roleId)) {
				resultMsg.append(String.format(
						ResManager.loadKDString("角色id为[%1$s]的角色不存在。%2$s", "UserRoleService_2",
								UserRoleService.SYSTERM_TYPE, new Object[0]),
						roleId, lineSep));
				log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
				continue;
			}
			dimType = req.getDimType();
			if (StringUtils.isEmpty(dimType)) {
				resultMsg.append(String.format(
						ResManager.loadKDString("角色id[%1$s]的隔离维度类型为空。%2$s", "UserRoleService_3",
								UserRoleService.SYSTERM_TYPE, new Object[0]),
						roleId, lineSep));
				log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
				continue;
			}
			// Runs the same test as the collection pass, so a type that passes here always has an
			// entry in dimTypeMapDBCache.
			if (!IsoDimHelper.validateDimType(dimType, permCtrlTypeMap)) {
				resultMsg.append(String.format(
						ResManager.loadKDString("角色id[%1$s]的隔离维度类型不合法。%2$s", "UserRoleService_4",
								UserRoleService.SYSTERM_TYPE, new Object[0]),
						roleId, lineSep));
				log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
				continue;
			}
			dimDynMap = dimTypeMapDBCache.get(dimType);
			addList = req.getAddList();
			delList = req.getDelList();
			// A request with neither adds nor deletes is reported as "no change" and contributes
			// nothing.
			if (CollectionUtils.isEmpty(addList) && CollectionUtils.isEmpty(delList)) {
				resultMsg.append(
						String.format(ResManager.loadKDString("角色id[%1$s]，无相关业务数据变更。%2$s", "UserRoleService_5",
								UserRoleService.SYSTERM_TYPE, new Object[0]), roleId, lineSep));
				log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
				continue;
			}
			if (!CollectionUtils.isEmpty(addList)) {
				// Each add entry is checked on its own. An unknown user or dimension skips only
				// that entry, and the rest of the request still goes on.
				for (UserDimReq userDimReq : addList) {
					userId = userDimReq.getUserId();
					if (null == userMapDBCache.get(userId)) {
						resultMsg.append(String.format(ResManager.loadKDString(
								"对角色[%1$s]的分配中，用户[%2$s]，不存在。%3$s", "UserRoleService_6",
								UserRoleService.SYSTERM_TYPE, new Object[0]), roleId, userId, lineSep));
						log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
						continue;
					}

					dimId = userDimReq.getDimId();
					if (null == dimDynMap.get(dimId)) {
						resultMsg.append(
								String.format(ResManager.loadKDString("对角色[%1$s]的分配中，隔离维度[%2$s]，不存在。%3$s",
										"UserRoleService_7", UserRoleService.SYSTERM_TYPE, new Object[0]), roleId,
										dimId, lineSep));
						log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
						continue;
					}
					// For role "R1", user 100, dim 200 and type "bos_org", the key is
					// "R1@@100@@200@@bos_org". Two entries with the same four parts collapse into
					// one, and the later entry's values win. userRoleDimAssign splits on "@@" to
					// get the parts back, and the lookup map from OrgUserHelper is read with this
					// same key.
					key = new StringBuilder();
					key.append(roleId).append("@@");
					key.append(userId).append("@@");
					key.append(dimId).append("@@");
					key.append(dimType);
					// The value slots are read by index later: 0 includeSub, 1 start time, 2 end
					// time, 3 fromTypeDesc.
					purAddMap.put(key.toString(),
							new Object[] { userDimReq.getIncludeSub(), userDimReq.getStartTime(),
									userDimReq.getEndTime(), userDimReq.getFromTypeDesc() });
					addRoleIds.add(roleId);
					addRoleIdUserIdsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(userId);
					addDimIds.add(dimId);
					addDimTypes.add(dimType);
				}
			}
			if (!CollectionUtils.isEmpty(delList)) {
				for (UserDimReq userDimReq : delList) {
					userId = userDimReq.getUserId();
					if (null == userMapDBCache.get(userId)) {
						resultMsg.append(String.format(ResManager.loadKDString(
								"对角色[%1$s]的删除分配中，用户[%2$s]，不存在。%3$s", "UserRoleService_8",
								UserRoleService.SYSTERM_TYPE, new Object[0]), roleId, userId, lineSep));
						log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
						continue;
					}

					dimId = userDimReq.getDimId();
					if (null == dimDynMap.get(dimId)) {
						resultMsg.append(String.format(ResManager.loadKDString(
								"对角色[%1$s]的删除分配中，隔离维度[%2$s]，不存在。%3$s", "UserRoleService_9",
								UserRoleService.SYSTERM_TYPE, new Object[0]), roleId, dimId, lineSep));
						log.warn("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
						continue;
					}
					key = new StringBuilder();
					key.append(roleId).append("@@");
					key.append(userId).append("@@");
					key.append(dimId).append("@@");
					key.append(dimType);
					// Delete values carry only three slots. The delete path later works from the
					// key alone and never reads these values.
					purDelMap.put(key.toString(), new Object[] { userDimReq.getIncludeSub(), userDimReq.getStartTime(),
							userDimReq.getEndTime() });
					delRoleIds.add(roleId);
					delRoleIdUserIdsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(userId);
					delDimIds.add(dimId);
					delDimTypes.add(dimType);
				}
			}
		}

		map.put("purAddMap", purAddMap);
		map.put("addRoleIds", addRoleIds);
		map.put("addRoleIdUserIdsMap", addRoleIdUserIdsMap);
		map.put("addDimIds", addDimIds);
		map.put("addDimTypes", addDimTypes);
		map.put("purDelMap", purDelMap);
		map.put("delRoleIds", delRoleIds);
		map.put("delRoleIdUserIdsMap", delRoleIdUserIdsMap);
		map.put("delDimIds", delDimIds);
		map.put("delDimTypes", delDimTypes);
		map.put("resultMsg", resultMsg);
		return map;
	}

	/**
	 * Runs the check, then turns valid keys into writes. An add key with no existing row becomes a
	 * new perm_userrole_multype object. An add key with rows updates the first row and deletes the
	 * rest. Every row matching a delete key is deleted. All writes share one new transaction, and
	 * the insert, update and delete lists are returned for logging together with resultMsg and
	 * dataChange.
	 */
	private static Map<String, Object> userRoleDimAssign(List<RoleAssignUserDimReq> reqList) throws Exception {
		Map<String, Object> checkMap = userRoleDimAssignCheck(reqList);
		Map<String, Object[]> purAddMap = (Map<String, Object[]>) checkMap.get("purAddMap");
		Map<String, Object[]> purDelMap = (Map<String, Object[]>) checkMap.get("purDelMap");
		StringBuilder resultMsg = (StringBuilder) checkMap.get("resultMsg");
		// With no valid add or delete left, the collected validation text becomes the exception
		// message; the public callers turn it into PermResult.fail.
		if (CollectionUtils.isEmpty(purAddMap) && CollectionUtils.isEmpty(purDelMap)) {
			throw new Exception(resultMsg.toString());
		}

		List<DynamicObject> forInsertObjs = null;
		List<DynamicObject> forUpdateObjs = null;
		Set<Object> forDelFids = new HashSet<Object>(8);
		List<PermUserRole> delList = new ArrayList<PermUserRole>(8);

		Map<String, Set<Long>> addRoleIdUserIdsMap = (Map<String, Set<Long>>) checkMap.get("addRoleIdUserIdsMap");
		// Users of all roles are merged into one set for the existing-row lookup. Only requested
		// keys are then read from its result.
		Set<Long> addUserIds = null == addRoleIdUserIdsMap ? new HashSet<Long>(0)
				: addRoleIdUserIdsMap.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());

		Set<String> addRoleIds = (Set<String>) checkMap.get("addRoleIds");
		Set<String> delRoleIds = (Set<String>) checkMap.get("delRoleIds");
		// forInsertObjs and forUpdateObjs stay null when there are no adds; the writers and
		// loggers below test for null or empty.
		if (!CollectionUtils.isEmpty(purAddMap)) {
			int addSize = purAddMap.size();
			forInsertObjs = new ArrayList<DynamicObject>(addSize);
			forUpdateObjs = new ArrayList<DynamicObject>(addSize);
			Set<Long> addDimIds = (Set<Long>) checkMap.get("addDimIds");
			Set<String> addDimTypes = (Set<String>) checkMap.get("addDimTypes");
			Map<String, List<DynamicObject>> purDBAddMap = OrgUserHelper.getByDimAndOtherMap(addRoleIds, null,
					addUserIds, addDimIds, addDimTypes);
			DynamicObject dynObj = null;
			// One operator id and timestamp serve as creator, modifier and times for every row
			// written in this call.
			long currUserId = RequestContext.get().getCurrUserId();
			Date curTime = new Date();
			for (Map.Entry<String, Object[]> entry : purAddMap.entrySet()) {
				String key = entry.getKey();
				// keySplit holds role id, user id, dim id and dim type in the order they were
				// appended in userRoleDimAssignCheck.
				String[] keySplit = key.split("@@");
				Object[] value = entry.getValue();
				List<DynamicObject> objList = purDBAddMap.get(key);
				Object includeSubOrg = value[0];
				Object startTime = value[1];
				Object endTime = value[2];
				// Source "2" and bizroleid 0 are written on every row this path inserts and also
				// on existing rows it updates.
				String source = "2";
				Object fromTypeDesc = value[3];
				long bizRoleId = 0L;
				if (CollectionUtils.isEmpty(objList)) {
					dynObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
					dynObj.set("includesuborg", includeSubOrg);
					dynObj.set("starttime", startTime);
					dynObj.set("endtime", endTime);
					dynObj.set("source", source);
					dynObj.set("bizroleid", bizRoleId);
					dynObj.set("fromtypedesc", fromTypeDesc);
					dynObj.set("creator", currUserId);
					dynObj.set("createtime", curTime);
					dynObj.set("modifier", currUserId);
					dynObj.set("modifytime", curTime);
					// The four key parts are set as strings on the role, user, itemclass (dim id)
					// and itemclasstypefield (dim type) properties.
					dynObj.set("role", keySplit[0]);
					dynObj.set("user", keySplit[1]);
					dynObj.set("itemclass", keySplit[2]);
					dynObj.set("itemclasstypefield", keySplit[3]);
					forInsertObjs.add(dynObj);
					continue;
				} else {
					// The first existing row is kept and updated, so its creator and create time
					// stay as they were. Any extra rows for the same key are deleted, which leaves
					// one row per key. Each extra row is converted to PermUserRole before deletion
					// so the log can record its content.
					DynamicObject first = objList.get(0);
					first.set("includesuborg", includeSubOrg);
					first.set("starttime", startTime);
					first.set("endtime", endTime);
					first.set("source", source);
					first.set("bizroleid", bizRoleId);
					first.set("fromtypedesc", fromTypeDesc);
					first.set("modifier", currUserId);
					first.set("modifytime", curTime);
					forUpdateObjs.add(first);
					if (objList.size() > 1) {
						List<DynamicObject> subList = objList.subList(1, objList.size());
						for (DynamicObject surplusObj : subList) {
							forDelFids.add(surplusObj.getString("id"));
							delList.add(PermUserRole.userrole2pur(surplusObj));
						}
					}
				}
			}
		}
		Map<String, Set<Long>> delRoleIdUserIdsMap = (Map<String, Set<Long>>) checkMap.get("delRoleIdUserIdsMap");
		Set<Long> delUserIds = null == delRoleIdUserIdsMap ? new HashSet<Long>(0)
				: delRoleIdUserIdsMap.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
		// Delete keys that match no existing row are skipped silently; only rows actually found
		// are deleted and logged.
		if (!CollectionUtils.isEmpty(purDelMap)) {
			Set<Long> delDimIds = (Set<Long>) checkMap.get("delDimIds");
			Set<String> delDimTypes = (Set<String>) checkMap.get("delDimTypes");
			Map<String, List<DynamicObject>> purDBDelMap = OrgUserHelper.getByDimAndOtherMap(delRoleIds, null, delUserIds,
					delDimIds, delDimTypes);
			List<DynamicObject> objList = null;
			for (Map.Entry<String, Object[]> entry : purDelMap.entrySet()) {
				String key = entry.getKey();
				objList = purDBDelMap.get(key);
				if (CollectionUtils.isEmpty(objList)) {
					continue;
				}
				for (DynamicObject delObj : objList) {
					forDelFids.add(delObj.getString("id"));
					delList.add(PermUserRole.userrole2pur(delObj));
				}
			}
		}

		// dataChange becomes true once any write call returns. It drives the follow-up in the
		// finally block and is returned so callers decide whether to log.
		boolean dataChange = false;
		// requiresNew gives these writes their own transaction, which commits or rolls back apart
		// from any surrounding one.
		try (TXHandle h = TX.requiresNew()) {
			try {
				if (!CollectionUtils.isEmpty(forInsertObjs)) {
					SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
					dataChange = true;
				}
				if (!CollectionUtils.isEmpty(forUpdateObjs)) {
					SaveServiceHelper.update(forUpdateObjs.toArray(new DynamicObject[0]));
					dataChange = true;
				}
				if (!CollectionUtils.isEmpty(forDelFids)) {
					DeleteServiceHelper.delete("perm_userrole_multype",
							new QFilter[] { new QFilter("id", "in", forDelFids) });
					dataChange = true;
				}
			} catch (Exception e) {
				// The transaction is marked for rollback, and the error text is added after the
				// validation messages before rethrowing with the cause.
				h.markRollback();
				log.warn("UserRoleService.userRoleDimAssign tx error", e);
				resultMsg.append(e.getLocalizedMessage());
				throw new Exception(resultMsg.toString(), e);
			} finally {
				// The finally block runs on success and on failure. It starts the follow-up only
				// when at least one write call finished.
				if (dataChange && !CollectionUtils.isEmpty(reqList)) {
					userRoleRelateChangeBusi(addRoleIdUserIdsMap, delRoleIdUserIdsMap, addRoleIds, delRoleIds);
				}
			}
		}
		Map<String, Object> map = new HashMap<String, Object>(8);
		map.put("forInsertObjs", forInsertObjs);
		map.put("forUpdateObjs", forUpdateObjs);
		map.put("delList", delList);
		map.put("resultMsg", resultMsg);
		map.put("dataChange", dataChange);
		return map;
	}

	/**
	 * Follow-up after grants change, run by the assignment path and by both after-hooks. Null
	 * arguments become empty collections. Licenses are added for added users, caches are cleared,
	 * login-org caches are cleared for every affected user, and each role's data-rule forms are
	 * closed for its users. Any exception is logged and returned as PermResult.fail, so written
	 * grants are never undone here.
	 */
	private static PermResult userRoleRelateChangeBusi(Map<String, Set<Long>> addRoleIdUserIdsMap,
			Map<String, Set<Long>> delRoleIdUserIdsMap, Set<String> addRoleIds, Set<String> delRoleIds) {
		try {
			addRoleIdUserIdsMap = null == addRoleIdUserIdsMap ? new HashMap<String, Set<Long>>(1) : addRoleIdUserIdsMap;
			delRoleIdUserIdsMap = null == delRoleIdUserIdsMap ? new HashMap<String, Set<Long>>(1) : delRoleIdUserIdsMap;
			addRoleIds = null == addRoleIds ? new HashSet<>(1) : addRoleIds;
			delRoleIds = null == delRoleIds ? new HashSet<>(1) : delRoleIds;

			// For each added role this gives app id to entity numbers; it is used only for adding
			// license groups to the added users.
			Map<String, Map<String, Set<String>>> roleIdAppEntSetMap = PermRoleHelper
					.getRoleIdAppEntSetMap(addRoleIds);
			Map<String, Set<String>> roleIdAppEntSet = null;
			Map<String, List<String>> appEntityMap = null;
			for (Map.Entry<String, Set<Long>> addRoleIdUserIds : addRoleIdUserIdsMap.entrySet()) {
				String roleId = addRoleIdUserIds.getKey();
				Set<Long> userIds = addRoleIdUserIds.getValue();
				// Roles with a blank id or no users, and roles with no app/entity entries, get no
				// license call.
				if (null == roleId || roleId.isEmpty() || null == userIds || userIds.isEmpty()) {
					continue;
				}
				roleIdAppEntSet = roleIdAppEntSetMap.get(roleId);
				if (null == roleIdAppEntSet || roleIdAppEntSet.isEmpty()) {
					continue;
				}
				// The sets are copied into lists because the license service takes lists of entity
				// numbers per app.
				appEntityMap = new HashMap<>(roleIdAppEntSet.size());
				for (Map.Entry<String, Set<String>> roleIdAppEnt : roleIdAppEntSet.entrySet()) {
					appEntityMap.put(roleIdAppEnt.getKey(), new ArrayList<String>(roleIdAppEnt.getValue()));
				}
				LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<Long>(userIds), appEntityMap);
			}

			// After the null replacements above, every argument is non-null, so caches are cleared
			// whenever any of the four holds an entry.
			if (null != addRoleIdUserIdsMap && !addRoleIdUserIdsMap.isEmpty()
					|| null != delRoleIdUserIdsMap && !delRoleIdUserIdsMap.isEmpty() || null != addRoleIds && !addRoleIds.isEmpty()
					|| null != delRoleIds && !delRoleIds.isEmpty()) {
				CacheMrg.clearAllCache();
				CacheMrg.clearHasEnableOldAdmin();
			}

			// Added and removed users are merged per role, so a role that appears on both sides
			// gets the union of its users.
			Set<Long> allUserIdSet = new HashSet<Long>(8);
			Map<String, Set<Long>> allRoleIdUserIdsMap = new HashMap<String, Set<Long>>(8);
			for (Map.Entry<String, Set<Long>> entry : addRoleIdUserIdsMap.entrySet()) {
				allRoleIdUserIdsMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(8)).addAll(entry.getValue());
				allUserIdSet.addAll(entry.getValue());
			}
			for (Map.Entry<String, Set<Long>> entry : delRoleIdUserIdsMap.entrySet()) {
				allRoleIdUserIdsMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(8)).addAll(entry.getValue());
				allUserIdSet.addAll(entry.getValue());
			}

			UserHasPermOrgCache.clearUserLoginOrgs(allUserIdSet);

			// The caller's addRoleIds set itself is extended with the deleted roles, so the caller
			// sees these extra ids afterwards. It then serves as the full role list for the
			// data-rule lookups.
			addRoleIds.addAll(delRoleIds);
			String langStr = RequestContext.get().getLang().name();
			Map<String, Set<NewDrPerm>> newDrPermSetDBMap = PermRoleHelper
					.getNewDrPermSetMap(addRoleIds, null);
			Map<String, Set<NewDrPrPerm>> newDrPrPermSetDBMap = PermRoleHelper
					.getNewDrPrPermSetMap(addRoleIds, null);
			// Roles are skipped when no user was added to or removed from them.
			for (String roleId : addRoleIds) {
				Set<Long> userIdSet = allRoleIdUserIdsMap.get(roleId);
				if (null == userIdSet || userIdSet.isEmpty()) {
					continue;
				}

				Set<String> appEntityAllSet = new HashSet<String>(8);

				// This is evaluated for each role and picks the rule source. The new model reads
				// the preloaded NewDrPerm and NewDrPrPerm sets. Otherwise the role's rules are
				// read through PermRoleLogHelper.
				boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
				if (hasEnableRoleDataRuleNewModel) {
					Set<NewDrPerm> newDrPerms = null == newDrPermSetDBMap.get(roleId) ? new HashSet<NewDrPerm>(0)
							: newDrPermSetDBMap.get(roleId);
					Set<NewDrPrPerm> newDrPrPerms = null == newDrPrPermSetDBMap.get(roleId)
							? new HashSet<NewDrPrPerm>(0)
							: newDrPrPermSetDBMap.get(roleId);
					// Pairs are built as appId|entityNumber, for example "app1|bd_material". The
					// set removes duplicates that appear in both rule sets.
					appEntityAllSet.addAll(newDrPerms.stream()
							.map(rule -> rule.getAppId() + "|" + rule.getEntityNumber())
							.collect(Collectors.toSet()));
					appEntityAllSet.addAll(newDrPrPerms.stream()
							.map(rule -> rule.getAppId() + "|" + rule.getEntityNumber())
							.collect(Collectors.toSet()));
				} else {
					LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
					appEntityAllSet = null == newDataRule ? new HashSet<String>(0)
							: newDataRule.getNewDRAppEntitySet();
				}
				List<Map<String, String>> appEntityAllList = new ArrayList<Map<String, String>>(10);
				String appId = null;
				String entNum = null;
				Map<String, String> appIdEntNumMap = null;
				for (String appEntity : appEntityAllSet) {
					// The limit of 2 keeps any further "|" inside the entity number. Pairs with an
					// empty app id or entity number are skipped.
					String[] split = appEntity.split("\\|", 2);
					if (null == split || 0 == split.length) {
						continue;
					}

					appId = split[0];
					entNum = split[1];
					if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum)) {
						continue;
					}

					// Each pair becomes its own single-entry map, because the list lets one app
					// appear with several entity numbers.
					appIdEntNumMap = new HashMap<String, String>(1);
					appIdEntNumMap.put(appId, entNum);
					appEntityAllList.add(appIdEntNumMap);
				}
				PermCommonUtil.cancelShowForm(new ArrayList<>(userIdSet), appEntityAllList, false);
			}
			return PermResult.ok();
		} catch (Exception e) {
			log.warn("UserRoleService.userRoleRelateChangeBusi error.", e);
			return PermResult.fail(e.getMessage());
		}
	}

	/**
	 * Writes permission-log records for the change lists. Each non-empty list is cut into m parts,
	 * where m comes from SqlUtil.getBatchCount with the list size and PermHelperConst.CONST_10000,
	 * and each part gets its own record holding only one kind of change. Errors are not rethrown;
	 * they are appended to resultMsg, so a logging failure never turns the assignment result into
	 * a failure.
	 */
	private static void roleAssignUserDim2PermLog(List<DynamicObject> forInsertObjs, List<DynamicObject> forUpdateObjs,
			List<PermUserRole> delList, PermLogReq permLogReq, StringBuilder resultMsg) {
		try {
			// Validates the log request; an invalid request goes to the catch below and is
			// reported in resultMsg.
			permLogReq.check(false);
			if (null != forInsertObjs && !forInsertObjs.isEmpty() && forInsertObjs.size() > 0) {
				int m = SqlUtil.getBatchCount(PermHelperConst.CONST_10000, forInsertObjs.size());
				List<List<DynamicObject>> listAvg = ListUtil.averageAssign(forInsertObjs, m);
				for (List<DynamicObject> avg : listAvg) {
					roleAssignUserDim2PermLogSplit(avg, null, null, permLogReq);
				}
			}
			if (null != forUpdateObjs && !forUpdateObjs.isEmpty() && forUpdateObjs.size() > 0) {
				int m = SqlUtil.getBatchCount(PermHelperConst.CONST_10000, forUpdateObjs.size());
				List<List<DynamicObject>> listAvg = ListUtil.averageAssign(forUpdateObjs, m);
				for (List<DynamicObject> avg : listAvg) {
					roleAssignUserDim2PermLogSplit(null, avg, null, permLogReq);
				}
			}
			if (null != delList && !delList.isEmpty() && delList.size() > 0) {
				int m = SqlUtil.getBatchCount(PermHelperConst.CONST_10000, delList.size());
				List<List<PermUserRole>> listAvg = ListUtil.averageAssign(delList, m);
				for (List<PermUserRole> avg : listAvg) {
					roleAssignUserDim2PermLogSplit(null, null, avg, permLogReq);
				}
			}
		} catch (Exception e) {
			log.warn("UserRoleService.roleAssignUserDim2PermLog error.", e);
			String lineSep = System.getProperty("line.separator");
			resultMsg.append("UserRoleService.roleAssignUserDim2PermLog error.").append(lineSep).append(e.getMessage())
					.append(lineSep);
		}
	}

	/**
	 * Builds one log record from a single part of the changes. A diff map with langStr and add,
	 * update and del lists of PermUserRole is written as JSON with Jackson, compressed with
	 * StrUtil.compress, and stored as diff_content. Unlike its caller, this method rethrows after
	 * logging the error.
	 */
	private static void roleAssignUserDim2PermLogSplit(List<DynamicObject> forInsertObjs,
			List<DynamicObject> forUpdateObjs, List<PermUserRole> delList, PermLogReq permLogReq) throws Exception {
		try {
			// Null lists become empty, so each call can pass only the one kind of change it logs.
			forInsertObjs = null == forInsertObjs ? new ArrayList<DynamicObject>(0) : forInsertObjs;
			forUpdateObjs = null == forUpdateObjs ? new ArrayList<DynamicObject>(0) : forUpdateObjs;
			delList = null == delList ? new ArrayList<PermUserRole>(0) : delList;
			Map<String, Object> diffMap = new HashMap<String, Object>(4);
			diffMap.put("langStr", RequestContext.get().getLang().name());
			// All three keys are present even when empty, so the JSON always contains add, update
			// and del arrays.
			diffMap.put("add", new ArrayList<PermUserRole>(1));
			diffMap.put("update", new ArrayList<PermUserRole>(1));
			diffMap.put("del", new ArrayList<PermUserRole>(1));
			
			if (!CollectionUtils.isEmpty(forInsertObjs)) {
				List<PermUserRole> addList = forInsertObjs.stream().map(x -> PermUserRole.userrole2pur(x))
						.collect(Collectors.toList());
				diffMap.put("add", addList);
			}
			if (!CollectionUtils.isEmpty(forUpdateObjs)) {
				List<PermUserRole> updateList = forUpdateObjs.stream().map(x -> PermUserRole.userrole2pur(x))
						.collect(Collectors.toList());
				diffMap.put("update", updateList);
			}
			if (!CollectionUtils.isEmpty(delList)) {
				diffMap.put("del", delList);
			}
			
			String formNum = permLogReq.getFormIdentity();
			// App id and cloud id come from the log request when given; otherwise they are derived
			// from the form identity, and the cloud is found through the app's metadata.
			String appId = StringUtils.isEmpty(permLogReq.getAppId()) ? BizAppServiceHelp.getAppIdByFormNum(formNum)
					: permLogReq.getAppId();
			String cloudId = StringUtils.isEmpty(permLogReq.getCloudId()) ? AppHelper.getMetaAppInfo(appId).getCloudId()
					: permLogReq.getCloudId();
			Map<String, Object> map = new HashMap<String, Object>(20);
			// The record number is the caller's own when permNumberSelfGen is set; otherwise a new
			// one comes from PermLogUtil.
			map.put("number",
					permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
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
			map.put("diff_content",
					StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
			map.put("oper_id", RequestContext.get().getCurrUserId());
			map.put("oper_org_id", RequestContext.get().getOrgId());
			map.put("oper_time", permLogReq.getOperTime());
			map.put("client_type", permLogReq.getClientType());
			map.put("client_ip", permLogReq.getClientIp());
			map.put("client_name", permLogReq.getClientName());
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			log.warn("UserRoleService.roleAssignUserDim2PermLogSplit error.", e);
			throw e;
		}
	}

	/**
	 * Public entry for role-centric assignment. Validation messages for rejected entries come back
	 * inside an ok result, so a caller must read the message to see partial rejects. The log is
	 * written only when the request asks for it, the permission log is enabled, and some row
	 * actually changed. A thrown exception, including the "nothing valid" case, becomes
	 * PermResult.fail.
	 */
	public static PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
		try {
			Map<String, Object> map = userRoleDimAssign(reqList);
			List<DynamicObject> forInsertObjs = (List<DynamicObject>) map.get("forInsertObjs");
			List<DynamicObject> forUpdateObjs = (List<DynamicObject>) map.get("forUpdateObjs");
			List<PermUserRole> delList = (List<PermUserRole>) map.get("delList");
			StringBuilder resultMsg = (StringBuilder) map.get("resultMsg");
			boolean dataChange = (boolean) map.get("dataChange");
			if (permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog() && dataChange) {
				roleAssignUserDim2PermLog(forInsertObjs, forUpdateObjs, delList, permLogReq, resultMsg);
			}
			return PermResult.ok(resultMsg);
		} catch (Exception e) {
			log.warn("UserRoleService.roleAssignUserDim, exception", e);
			return PermResult.fail(e.getLocalizedMessage());
		}
	}

	private static List<RoleAssignUserDimReq> UADRReq2RAURReq(List<UserAssignDimRoleReq> reqList) {
		if (CollectionUtils.isEmpty(reqList)) {
			return new ArrayList<RoleAssignUserDimReq>(1);
		}

		int size = reqList.size();
		Map<String, List<UserDimReq>> addMap = new HashMap<String, List<UserDimReq>>(size);
		Map<String, List<UserDimReq>> delMap = new HashMap<String, List<UserDimReq>>(size);

		Long userId = null;
		String dimType = null;
		List<DimRoleReq> addList = null;
		List<DimRoleReq> delList = null;
		UserDimReq udr = null;
		for (UserAssignDimRoleReq uadrReq : reqList) {
			userId = uadrReq.getUserId();
			dimType = uadrReq.getDimType();
			// A missing add or delete list is treated as empty, so a user request may carry only
			// one side.
			addList = null == uadrReq.getAddList() ? new ArrayList<DimRoleReq>(0) : uadrReq.getAddList();
			for (DimRoleReq dimRoleReq : addList) {
				udr = new UserDimReq();
				udr.setUserId(userId);
				udr.setDimId(dimRoleReq.getDimId());
				udr.setIncludeSub(dimRoleReq.getIncludeSub());
				udr.setStartTime(dimRoleReq.getStartTime());
				udr.setEndTime(dimRoleReq.getEndTime());
				// fromTypeDesc is copied only for adds, because the delete path never reads
				// anything beyond the key.
				udr.setFromTypeDesc(dimRoleReq.getFromTypeDesc());
				addMap.computeIfAbsent(dimRoleReq.getRoleId() + "@@" + dimType,
						k -> new ArrayList<UserDimReq>(8)).add(udr);
			}

			delList = null == uadrReq.getDelList() ? new ArrayList<DimRoleReq>(0) : uadrReq.getDelList();
			for (DimRoleReq dimRoleReq : delList) {
				udr = new UserDimReq();
				udr.setUserId(userId);
				udr.setDimId(dimRoleReq.getDimId());
				udr.setIncludeSub(dimRoleReq.getIncludeSub());
				udr.setStartTime(dimRoleReq.getStartTime());
				udr.setEndTime(dimRoleReq.getEndTime());
				delMap.computeIfAbsent(dimRoleReq.getRoleId() + "@@" + dimType,
						k -> new ArrayList<UserDimReq>(8)).add(udr);
			}
		}

		List<RoleAssignUserDimReq> list = new ArrayList<RoleAssignUserDimReq>(8);
		RoleAssignUserDimReq req = null;
		String[] split = null;
		// Each add key gives one request and takes the delete list for the same key, which is null
		// if there is none. The delete loop then emits only the keys with no adds, so every
		// roleId@@dimType key appears exactly once.
		for (Map.Entry<String, List<UserDimReq>> add : addMap.entrySet()) {
			req = new RoleAssignUserDimReq();
			String addKey = add.getKey();
			split = addKey.split("@@");
			req.setRoleId(split[0]);
			req.setDimType(split[1]);
			req.setAddList(add.getValue());
			req.setDelList(delMap.get(addKey));
			list.add(req);
		}
		for (Map.Entry<String, List<UserDimReq>> del : delMap.entrySet()) {
			String delKey = del.getKey();
			if (addMap.containsKey(delKey)) {
				continue;
			}
			split = delKey.split("@@");
			req = new RoleAssignUserDimReq();
			req.setRoleId(split[0]);
			req.setDimType(split[1]);
			// For a delete-only key this get returns null, and userRoleDimAssignCheck treats a
			// null add list as empty.
			req.setAddList(addMap.get(delKey));
			req.setDelList(del.getValue());
			list.add(req);
		}
		return list;
	}

	/**
	 * Permission log for user-centric assignment. All changes go into a single record with no
	 * batching, and the diff map is nested under diffPURMap beside langStr. App and cloud ids here
	 * are always derived from the form identity. Errors are appended to resultMsg rather than
	 * rethrown.
	 */
	private static void userAssignDimRole2PermLog(List<DynamicObject> forInsertObjs, List<DynamicObject> forUpdateObjs,
			List<PermUserRole> delList, PermLogReq permLogReq, StringBuilder resultMsg) {
		try {
			permLogReq.check(false);
			Map<String, Object> diffMap = new HashMap<String, Object>(4);
			diffMap.put("langStr", RequestContext.get().getLang().name());
			diffMap.put("add", new ArrayList<PermUserRole>(1));
			diffMap.put("update", new ArrayList<PermUserRole>(1));
			// del starts as the caller's list, even if it is null, and is replaced below only when
			// that list is non-empty.
			diffMap.put("del", delList);
			
			if (!CollectionUtils.isEmpty(forInsertObjs)) {
				List<PermUserRole> addList = forInsertObjs.stream().map(x -> PermUserRole.userrole2pur(x))
						.collect(Collectors.toList());
				diffMap.put("add", addList);
			}
			if (!CollectionUtils.isEmpty(forUpdateObjs)) {
				List<PermUserRole> updateList = forUpdateObjs.stream().map(x -> PermUserRole.userrole2pur(x))
						.collect(Collectors.toList());
				diffMap.put("update", updateList);
			}
			if (!CollectionUtils.isEmpty(delList)) {
				diffMap.put("del", delList);
			}
			
			Map<String, Object> logMap = new HashMap<String, Object>(2);
			logMap.put("langStr", RequestContext.get().getLang().name());
			// This nesting makes diff_content here a different JSON layout from
			// roleAssignUserDim2PermLogSplit, which stores the diff map directly.
			logMap.put("diffPURMap", CollectionUtils.isEmpty(diffMap) ? new HashMap<>(1) : diffMap);
			
			String formNum = permLogReq.getFormIdentity();
			String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
			String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
			Map<String, Object> map = new HashMap<String, Object>(20);
			map.put("number",
					permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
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
			map.put("diff_content",
					StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));
			map.put("oper_id", RequestContext.get().getCurrUserId());
			map.put("oper_org_id", RequestContext.get().getOrgId());
			map.put("oper_time", permLogReq.getOperTime());
			map.put("client_type", permLogReq.getClientType());
			map.put("client_ip", permLogReq.getClientIp());
			map.put("client_name", permLogReq.getClientName());
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			log.warn("UserRoleService.userAssignDimRole2PermLog error.", e);
			String lineSep = System.getProperty("line.separator");
			resultMsg.append("UserRoleService.userAssignDimRole2PermLog error.").append(lineSep).append(e.getMessage())
					.append(lineSep);
		}
	}

	/**
	 * Public entry for user-centric assignment. Requests are regrouped by role and dim type, then
	 * go through the same write path and the same result rules as roleAssignUserDim, but with the
	 * single-record log format.
	 */
	public static PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
		try {
			Map<String, Object> map = userRoleDimAssign(UADRReq2RAURReq(reqList));
			List<DynamicObject> forInsertObjs = (List<DynamicObject>) map.get("forInsertObjs");
			List<DynamicObject> forUpdateObjs = (List<DynamicObject>) map.get("forUpdateObjs");
			List<PermUserRole> delList = (List<PermUserRole>) map.get("delList");
			StringBuilder resultMsg = (StringBuilder) map.get("resultMsg");
			boolean dataChange = (boolean) map.get("dataChange");
			if (permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog() && dataChange) {
				userAssignDimRole2PermLog(forInsertObjs, forUpdateObjs, delList, permLogReq, resultMsg);
			}
			return PermResult.ok(resultMsg);
		} catch (Exception e) {
			log.warn("UserRoleService.userAssignDimRole, exception", e);
			return PermResult.fail(e.getLocalizedMessage());
		}
	}

	@Override
	public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
		// A null request or an empty bean list gives a failing response with empty maps, not an
		// exception.
		if (null == req) {
			return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
		}
		List<UserComRoleImportBean> needCheckBeanList = req.getNeedCheckBeanList();
		if (CollectionUtils.isEmpty(needCheckBeanList)) {
			return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
		}
		Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
		// Without a prefetched parameter map, an empty one is set so importCommonCheck can call
		// get safely. Every lookup then falls back to a query per bean.
		if (null == checkNeedParamMap) {
			req.setCheckNeedParamMap(new HashMap<>(1));
		}

		boolean pass = true;
		Map<Integer, UserComRoleImportBean> passedMap = new HashMap<Integer, UserComRoleImportBean>(10);
		Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<Integer, List<String>>(8);
		Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<String, List<String>>(8);
		boolean failFast = req.isFailFast();

		UserComRoleImportBean willSaveBean = null;
		OperationTypeEnum operationTypeEnum = null;
		EnumsImportType enumsImportType = req.getEnumsImportType();
		// Only the NEW import type is handled. Any other type throws before a single bean is
		// checked.
		if (EnumsImportType.NEW == enumsImportType) {
			operationTypeEnum = OperationTypeEnum.ADD;
		} else {
			throw new KDBizException("unsurpport importType.");
		}

		for (Iterator<UserComRoleImportBean> iterator = needCheckBeanList.iterator(); iterator.hasNext();) {
			willSaveBean = iterator.next();
			if (null == willSaveBean) {
				continue;
			}
			// Every non-null bean is marked as ADD before checking; importCommonCheck fails a bean
			// whose operation type is null.
			willSaveBean.setOperationTypeEnum(operationTypeEnum);
			try {
				boolean oneSuccess = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
				if (!oneSuccess && failFast) {
					pass = false;
					break;
				} else if (!oneSuccess) {
					pass = false;
				}
			} catch (Throwable throwable) {
				log.warn(throwable);
				throw throwable;
			}
		}

		PermCheckResp permCheckResp = new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);
		// The extension hook runs after the response is built and cannot change it.
		super.beforeSaveCheckExt(req);
		return permCheckResp;
	}

	/**
	 * @Description 校验
	 * @return 是否校验通过
	 */
	private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req, UserComRoleImportBean willSaveBean,
			Map<Integer, UserComRoleImportBean> passedMap, Map<Integer, List<String>> failedErrorMap,
			Map<String, List<String>> numFailedErrorMap) {
		// Returns importCommonCheck's result whether or not failFast is set.
		boolean checkResult = importCommonCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
		boolean failFast = req.isFailFast();
		if (failFast) {
			return checkResult;
		}
		return checkResult;
	}

	/**
	 * @Description 导入校验
	 */
	private boolean importCommonCheck(PermBeforeSaveCheckReq req, UserComRoleImportBean willSaveBean,
			Map<Integer, UserComRoleImportBean> passedMap, Map<Integer, List<String>> failedErrorMap,
			Map<String, List<String>> numFailedErrorMap) {
		// Runs the field checks in a fixed order: operation type, role number, control type,
		// dimension, admin's dimension scope, user number, admin's user scope, duplicate grant,
		// validity time and include-sub flag. Each failure records a message through wrapFaildMsg
		// and sets checkResult to false. With failFast the first failure returns at once;
		// otherwise later checks still run and messages pile up. Each lookup first tries a named
		// entry in checkNeedParamMap and only queries for this bean when that entry is absent.
		boolean checkResult = true;
		boolean failFast = req.isFailFast();

		int lineNum = willSaveBean.getLineNum();
		String roleNum = willSaveBean.getRoleNum();
		OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
		if (null == operationTypeEnum) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					ResManager.loadKDString("非法的操作类型枚举。", "ComRoleService_31", UserRoleService.SYSTERM_TYPE));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}
		// A role number of only whitespace counts as empty.
		if (StringUtils.isEmpty(roleNum.trim())) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					ResManager.loadKDString("通用角色编码不能为空。", "UserRoleService_19", UserRoleService.SYSTERM_TYPE));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
		long currUserId = RequestContext.get().getCurrUserId();

		Map<String, Set<ComRole>> roleNumberComRoleMap = null;
		if (StringUtils.isNotEmpty(roleNum)) {
			// Roles are matched by number, and the number must give at least one ComRole.
			roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap")
					? PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(roleNum), "number")
					: (Map<String, Set<ComRole>>) checkNeedParamMap.get("roleNumberComRoleMap");
			Set<ComRole> comRoleSet = roleNumberComRoleMap.get(roleNum);
			if (null == comRoleSet || comRoleSet.isEmpty()) {
				wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("通用角色编码“%1$s”不存在。", "BusiRoleService_16",
								UserRoleService.SYSTERM_TYPE, new Object[0]), roleNum));
				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			}
		}

		String dimTypeNumBig = willSaveBean.getDimTypeBig();
		// A non-empty big control type must be found in the big-type map; an empty one fails with
		// "cannot be empty".
		if (StringUtils.isNotEmpty(dimTypeNumBig)) {
			Map<String, PermCtrlType> bigPermCtrlTypeMap = null != checkNeedParamMap.get("bigPermCtrlTypeMap")
					? (Map<String, PermCtrlType>) checkNeedParamMap.get("bigPermCtrlTypeMap")
					: IsoDimHelper.getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null));
			PermCtrlType bigPermCtrlType = bigPermCtrlTypeMap.get(dimTypeNumBig);
			if (null == bigPermCtrlType) {
				wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("权限控制类型编码“%1$s”不存在。", "ComRoleService_41",
								UserRoleService.SYSTERM_TYPE, new Object[0]), dimTypeNumBig));
				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			}
		} else if (StringUtils.isBlank(dimTypeNumBig)) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					ResManager.loadKDString("权限控制类型不能为空。", "UserRoleService_20", UserRoleService.SYSTERM_TYPE));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		// The dimension checks below use dimType, not dimTypeBig.
		String dimType = willSaveBean.getDimType();
		String dimNum = willSaveBean.getDimNum();
		if (StringUtils.isEmpty(dimNum.trim())) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					ResManager.loadKDString("权限控制对象编码不能为空。", "UserRoleService_21", UserRoleService.SYSTERM_TYPE));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = null;
		// The existence map goes from dim type to dim number to Boolean. A missing entry or false
		// means the number does not exist for that type.
		if (null == checkNeedParamMap.get("dimTypeDimNumExistMap")) {
			Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimType, Sets.newHashSet(dimNum));
			dimTypeDimNumExistMap = new HashMap<String, Map<String, Boolean>>(8);
			dimTypeDimNumExistMap.put(dimType, dimNumExistMap);
		} else {
			dimTypeDimNumExistMap = (Map<String, Map<String, Boolean>>) checkNeedParamMap.get("dimTypeDimNumExistMap");
		}
		if (!CollectionUtils.isEmpty(dimTypeDimNumExistMap)
				&& !CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
			Map<String, Boolean> dimNumExistMap = dimTypeDimNumExistMap.get(dimType);
			if (null == dimNumExistMap.get(dimNum) || !dimNumExistMap.get(dimNum)) {
				wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10",
								UserRoleService.SYSTERM_TYPE, new Object[0]), dimNum));
				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			}
		}
		// When no existence data is found for the type at all, the same "does not exist" message
		// is recorded.
		if (CollectionUtils.isEmpty(dimTypeDimNumExistMap)
				|| CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10",
							UserRoleService.SYSTERM_TYPE, new Object[0]), dimNum));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		GetHasPermPermCtrlObjResp hasPermDimResult = null;
		// When the admin result reports hasAllDimPerm, any dimension passes. Otherwise the dim
		// number must be among the dims the current admin may manage.
		if (null == checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap")) {
			hasPermDimResult = PermCtrlTypeService
					.getAdminHasPermPermCtrlObj(
							new GetHasPermPermCtrlObjReq(dimType, currUserId, null, Sets.newHashSet(dimNum)));
		} else {
			Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = (Map<String, GetHasPermPermCtrlObjResp>) checkNeedParamMap
					.get("dimTypeAdminHasPermPermCtrlObjMap");
			hasPermDimResult = CollectionUtils.isEmpty(dimTypeAdminHasPermPermCtrlObjMap) ? null
					: dimTypeAdminHasPermPermCtrlObjMap.get(dimType);
		}
		if (null != hasPermDimResult && !hasPermDimResult.isHasAllDimPerm()) {
			Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
			Dim dim = hasPermDimSet.stream().filter(x -> Objects.equals(dimNum, x.getDimNumber())).findFirst()
					.orElse(null);
			if (null == dim) {
				wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11",
								UserRoleService.SYSTERM_TYPE, new Object[0]), dimNum));
				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			}
		}
		// An empty dimType with no scope result also fails as "outside the admin's range".
		if (StringUtils.isEmpty(dimType) && null == hasPermDimResult) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11",
							UserRoleService.SYSTERM_TYPE, new Object[0]), dimNum));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		Map<String, Boolean> userNumExistMap = null;
		String userNumber = willSaveBean.getUserNumber();
		if (StringUtils.isEmpty(userNumber.trim())) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					ResManager.loadKDString("用户工号不能为空。", "UserRoleService_22", UserRoleService.SYSTERM_TYPE));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		// A user number passes only when the existence map has it mapped to true; the prefetched
		// map is used as-is when present.
		userNumExistMap = null == checkNeedParamMap.get("userNumExistMap") ? PermVerifyUtil
				.getExistMapByNum("bos_user", Sets.newHashSet(userNumber))
				: (Map<String, Boolean>) checkNeedParamMap.get("userNumExistMap");
		if (null == userNumExistMap.get(userNumber) || !userNumExistMap.get(userNumber)) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					String.format(ResManager.loadKDString("工号“%1$s”不存在。", "UserRoleService_12",
							UserRoleService.SYSTERM_TYPE, new Object[0]), userNumber));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		GetHasPermUserResp hasPermUser = null;
		if (null == checkNeedParamMap.get("dimTypeAdminHasPermUserMap")) {
			hasPermUser = PermCtrlTypeService.getAdminHasPermUser(
					new GetHasPermUserReq(dimType, currUserId, null, Sets.newHashSet(userNumber)));
		} else {
			Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = (Map<String, GetHasPermUserResp>) checkNeedParamMap
					.get("dimTypeAdminHasPermUserMap");
			hasPermUser = CollectionUtils.isEmpty(dimTypeAdminHasPermUserMap) ? null
					: dimTypeAdminHasPermUserMap.get(dimType);
		}
		// When the result reports hasAllUser, every user passes. Otherwise the number must be
		// among the users returned for the current admin.
		if (null != hasPermUser && !hasPermUser.isHasAllUser()) {
			Set<PermUser> userSet = hasPermUser.getUserSet();
			PermUser permUser = userSet.stream().filter(x -> Objects.equals(userNumber, x.getUserNumber())).findFirst()
					.orElse(null);
			if (null == permUser) {
				wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("工号“%1$s”不在当前管理员行政组织范围内或例外人员范围内。", "UserRoleService_13",
								UserRoleService.SYSTERM_TYPE, new Object[0]), userNumber));
				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			}
		}
		if (StringUtils.isEmpty(dimType) && null == hasPermUser) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					String.format(ResManager.loadKDString("工号“%1$s”不在当前管理员行政组织范围内或例外人员范围内。", "UserRoleService_13",
							UserRoleService.SYSTERM_TYPE, new Object[0]), userNumber));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		Map<String, UserRoleDim> userRoleDimMap = null;
		// Existing grants are loaded with returnType 1, so keys take the form
		// userId|roleId|dimType|dimId, the same shape as the key built in the loop below.
		if (null == checkNeedParamMap.get("userRoleDimMap")) {
			Map<String, Set<String>> dimTypeDimNumSetMap = new HashMap<>(8);
			dimTypeDimNumSetMap.put(dimType, Sets.newHashSet(dimNum));
			userRoleDimMap = getUserRoleDimMap(new GetUserRoleDimReq(1, null, null,
					Sets.newHashSet(userNumber), null, Sets.newHashSet(roleNum), null, null, dimTypeDimNumSetMap));
		} else {
			userRoleDimMap = (Map<String, UserRoleDim>) checkNeedParamMap.get("userRoleDimMap");
		}
		if (StringUtils.isNotEmpty(userNumber) && StringUtils.isNotEmpty(roleNum)) {
			Map<String, Set<User>> userNumMap = null == checkNeedParamMap.get("userNumMap")
					? UserHelper.getUserMap(Sets.newHashSet(userNumber), "number")
					: (Map<String, Set<User>>) checkNeedParamMap.get("userNumMap");
			Set<User> users = userNumMap.get(userNumber);

			roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap")
					? PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(roleNum), "number")
					: (Map<String, Set<ComRole>>) checkNeedParamMap.get("roleNumberComRoleMap");
			Set<ComRole> comRoles = roleNumberComRoleMap.get(roleNum);

			Map<String, Set<Dim>> dimNumDimMap = null;
			Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = null;
			if (null == checkNeedParamMap.get("dimTypeDimNumDimMap")) {
				dimTypeDimNumDimMap = new HashMap<String, Map<String, Set<Dim>>>(8);
				dimNumDimMap = IsoDimHelper.getDimSetMap(Sets.newHashSet(dimNum), "number", dimType);
				dimTypeDimNumDimMap.put(dimType, dimNumDimMap);
			} else {
				dimTypeDimNumDimMap = (Map<String, Map<String, Set<Dim>>>) checkNeedParamMap.get("dimTypeDimNumDimMap");
			}

			dimNumDimMap = dimTypeDimNumDimMap.get(dimType);
			// All dims found for the number are taken, so a number shared by several dims is
			// checked against each of them.
			Set<Long> dimIdSet = null == dimNumDimMap ? new HashSet<Long>(1)
					: dimNumDimMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId)
							.collect(Collectors.toSet());
			// Every combination of the users with this number, the roles with this number and the
			// matching dims is tested. Any grant that already exists fails the bean as "data
			// already exists".
			if (!CollectionUtils.isEmpty(users) && !CollectionUtils.isEmpty(comRoles)
					&& !CollectionUtils.isEmpty(dimIdSet)) {
				for (User user : users) {
					for (ComRole comRole : comRoles) {
						for (Long dimId : dimIdSet) {
							// For user 100, role "R1", type "bos_org" and dim 200, the key is
							// "100|R1|bos_org|200", which matches getUserRoleDimMap's returnType 1
							// format.
							String key = user.getFid() + "|" + comRole.getId() + "|" + dimType + "|" + dimId;
							if (userRoleDimMap.containsKey(key)) {
								wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, ResManager.loadKDString(
										"数据已存在。", "UserRoleService_18", UserRoleService.SYSTERM_TYPE, new Object[0]));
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

		// When validity time is enabled, each message from checkValidateTime is recorded; with
		// failFast only the first is recorded. When it is disabled, the bean's times are cleared
		// so no time range is saved.
		boolean enableValidateTime = null == checkNeedParamMap.get("enableValidateTime")
				? PermCommonUtil.isEnableValidateTime()
				: (boolean) checkNeedParamMap.get("enableValidateTime");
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
			willSaveBean.setStartTime(null);
			willSaveBean.setEndTime(null);
		}

		// The include-sub flag must be explicitly true or false; a null value fails the bean.
		Boolean includeSub = willSaveBean.getIncludeSub();
		if (null == includeSub) {
			wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
					ResManager.loadKDString("分配组织及下级不正确，应为是或否。", "UserRoleService_17", UserRoleService.SYSTERM_TYPE));
			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		// Only a bean that passed every check is placed in passedMap under its line number.
		if (checkResult) {
			passedMap.put(lineNum, willSaveBean);
		}
		return checkResult;
	}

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

	@Override
	public PermResult afterMainEntitySave(PermOperationReq reqOri) {
		try {
			UserComRoleAfterSaveReq req = (UserComRoleAfterSaveReq) reqOri;
			Set<String> userRoleIdSet = req.getMainIdSet();
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
					userRoleIdSet.toArray(new String[userRoleIdSet.size()]),
					EntityMetadataCache.getDataEntityType("perm_userrole_multype"));
			// When no rows are found for the ids, the method returns ok before the follow-up and
			// before the extension hook.
			if (null == dynamicObjects || Objects.equals(0, dynamicObjects.length)) {
				return PermResult.ok();
			}

			Map<String, Set<Long>> addRoleIdUserIdsMap = new HashMap<String, Set<Long>>(8);
			Set<String> addRoleIds = new HashSet<>(8);
			
			List<DynamicObject> forInsertObjs = new ArrayList<>(dynamicObjects.length);
			
			String roleId = null;
			Long userId = null;
			for (DynamicObject userRole : dynamicObjects) {
				// role_id and user_id are the reference ids of the role and user properties.
				roleId = userRole.getString("role_id");
				userId = userRole.getLong("user_id");
				addRoleIdUserIdsMap.computeIfAbsent(roleId, k -> new HashSet<Long>(8)).add(userId);
				addRoleIds.add(roleId);
				
				forInsertObjs.add(userRole);
			}
			PermResult permResult = userRoleRelateChangeBusi(addRoleIdUserIdsMap, null, addRoleIds, null);
			// The follow-up's message seeds the builder that receives any logging error. This
			// method does not return that builder, and the follow-up's own failure does not stop
			// the log.
			roleAssignUserDim2PermLog(forInsertObjs, null, null, reqOri.getPermLogReq(), new StringBuilder(permResult.getMsg()));
			super.afterMainEntitySaveExt(req);
			return PermResult.ok();
		} catch (Exception e) {
			log.warn("UserRoleService.afterMainEntitySave error.", e);
			throw new KDBizException(e.getMessage());
		}
	}

	@Override
	public PermCheckResp beforeDelCheck(PermCheckReq req) {
		// Keeps the IPermExt default check result and then runs the extension hook, which cannot
		// change that result.
		PermCheckResp permCheckResp = IPermExt.super.beforeDelCheck(req);
		super.beforeDelCheckExt(req);
		return permCheckResp;
	}

	@Override
	public PermResult del(PermOperationReq req) {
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

	@Override
	public PermResult afterDel(PermOperationReq reqOri) {
		try {
			UserComRoleAfterDelReq req = (UserComRoleAfterDelReq) reqOri;
			Map<String, UserRoleDim> delUserRoleDimMap = req.getDelUserRoleDimMap();
			if (!CollectionUtils.isEmpty(delUserRoleDimMap)) {
				List<PermUserRole> delList = new ArrayList<PermUserRole>(10);
				Map<String, Set<Long>> delRoleIdUserIdsMap = new HashMap<String, Set<Long>>(8);
				Set<String> delRoleIds = new HashSet<>(8);

				UserRoleDim value = null;
				for (Map.Entry<String, UserRoleDim> delUserRoleDim : delUserRoleDimMap.entrySet()) {
					value = delUserRoleDim.getValue();
					if (null == value) {
						continue;
					}

					delRoleIdUserIdsMap.computeIfAbsent(value.getRoleId(), k -> new HashSet<Long>(8))
							.add(value.getUserId());
					delRoleIds.add(value.getRoleId());
					
					delList.add(new PermUserRole(value.getId(), value.getDimId(), value.getUserId(), value.getRoleId(),
							value.getIncludeSub() ? "1" : "0", value.getDimType(), value.getStartTime(),
							value.getEndTime()));
				}
				PermResult permResult = userRoleRelateChangeBusi(null, delRoleIdUserIdsMap, null, delRoleIds);
				roleAssignUserDim2PermLog(null, null, delList, reqOri.getPermLogReq(), new StringBuilder(permResult.getMsg()));
			}
			super.afterDelExt(req);
			return PermResult.ok();
		} catch (Exception e) {
			log.warn("UserRoleService.afterDel error.", e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * @param req
	 * @return returnType 1: key userId|roleId|dimType|dimId; returnType 2: key id; value {@link UserRoleDim}
	 */
	public static Map<String, UserRoleDim> getUserRoleDimMap(GetUserRoleDimReq req) {
		// Queries perm_userrole_multype with the filters from getFilter and maps each row to a
		// UserRoleDim. returnType 1 keys entries by userId|roleId|dimType|dimId, so rows that
		// share all four keep only the last one read. returnType 2 keys by row id. Any other
		// value, or null, still runs the query but returns an empty map.
		Map<String, UserRoleDim> map = new HashMap<String, UserRoleDim>(8);
		List<QFilter> filterList = getFilter(req);
		Integer returnType = req.getReturnType();
		
		// try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserRoleService.getUserRoleDimMap",
				"perm_userrole_multype", "id, role, role.number, user, user.number, itemclasstypefield, itemclass, includesuborg, starttime, endtime",
				filterList.toArray(new QFilter[filterList.size()]), "")) {
			UserRoleDim userRoleDim = null;
			StringBuilder sb = null;
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				userRoleDim = new UserRoleDim();
				Long userId = row.getLong("user");
				String roleId = row.getString("role");
				String dimType = row.getString("itemclasstypefield");
				Long dimId = row.getLong("itemclass");
				
				userRoleDim.setId(row.getString("id"));
				userRoleDim.setUserId(userId);
				userRoleDim.setRoleId(roleId);
				userRoleDim.setDimType(dimType);
				userRoleDim.setDimId(dimId);
				
				userRoleDim.setIncludeSub(row.getBoolean("includesuborg"));
				userRoleDim.setStartTime(row.getDate("starttime"));
				userRoleDim.setEndTime(row.getDate("endtime"));
				if (Objects.equals(1, returnType)) {
					sb = new StringBuilder().append(userId).append("|")
							.append(roleId).append("|").append(dimType)
							.append("|").append(dimId);
					map.put(sb.toString(), userRoleDim);
				} else if (Objects.equals(2, returnType)) {
					map.put(row.getString("id"), userRoleDim);
				}
			}
		}
		return map;
	}

	/**
	 * @param req
	 * @return 隔离维度类型集合
	 */
	public static Set<String> getDimTypeSet(GetUserRoleDimReq req) {
		// Runs the same filters as getUserRoleDimMap but selects only the type field. The set
		// holds each dim type once, in no set order.
		Set<String> result = new HashSet<String>(8);
		List<QFilter> filterList = getFilter(req);
		
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserRoleService.getDimTypeSet",
				"perm_userrole_multype", "itemclasstypefield",
				filterList.toArray(new QFilter[filterList.size()]), "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				result.add(row.getString("itemclasstypefield"));
			}
		}
		return result;
	}

	/**
	 * Adds one filter for each criterion in the request that is not empty. User and role numbers
	 * are first turned into ids. If the numbers match no ids, no filter is added for that
	 * criterion. With every criterion empty, the list is empty and the query has no conditions.
	 */
	private static List<QFilter> getFilter(GetUserRoleDimReq req) {
		List<QFilter> filterList = new ArrayList<QFilter>(10);

		// userrole主键
		Set<String> mainIdSet = req.getMainIdSet();
		if (!CollectionUtils.isEmpty(mainIdSet)) {
			filterList.add(new QFilter("id", "in", mainIdSet));
		}
		// 用户
		Set<Long> userIdSet = req.getUserIdSet();
		if (!CollectionUtils.isEmpty(userIdSet)) {
			filterList.add(new QFilter("user", "in", userIdSet));
		}
		Set<String> userNumberSet = req.getUserNumberSet();
		if (!CollectionUtils.isEmpty(userNumberSet)) {
			Map<String, Set<User>> userMap = UserHelper.getUserMap(userNumberSet, "number");
			Set<Long> userIdsByNum = userMap.values().stream().flatMap(x -> x.stream()).map(User::getFid)
					.collect(Collectors.toSet());
			if (!CollectionUtils.isEmpty(userIdsByNum)) {
				filterList.add(new QFilter("user", "in", userIdsByNum));
			}
		}
		// 角色
		Set<String> roleIdSet = req.getRoleIdSet();
		if (!CollectionUtils.isEmpty(roleIdSet)) {
			filterList.add(new QFilter("role", "in", roleIdSet));
		}
		Set<String> roleNumberSet = req.getRoleNumberSet();
		if (!CollectionUtils.isEmpty(roleNumberSet)) {
			Map<String, Set<ComRole>> roleNumberComRoleMap = PermRoleHelper
					.getRoleIdOrNumOrNameComRoleMap(roleNumberSet, "number");
			Set<String> roleIdsByNum = roleNumberComRoleMap.values().stream().flatMap(x -> x.stream()).map(ComRole::getId)
					.collect(Collectors.toSet());
			if (!CollectionUtils.isEmpty(roleIdsByNum)) {
				filterList.add(new QFilter("role", "in", roleIdsByNum));
			}
		}
		// 隔离维度类型字段
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (!CollectionUtils.isEmpty(dimTypeSet)) {
			filterList.add(new QFilter("itemclasstypefield", "in", dimTypeSet));
		}
		// 隔离维度
		Set<Long> dimIdSet = req.getDimIdSet();
		if (!CollectionUtils.isEmpty(dimIdSet)) {
			filterList.add(new QFilter("itemclass", "in", dimIdSet));
		}
		// 隔离维度key dimType, value dimNumber
		Map<String, Set<String>> dimTypeDimNumSetMap = req.getDimTypeDimNumSetMap();
		// Types and dim ids from all entries go into two separate "in" filters, so a dim is not
		// tied to its own type. For example, {T1:[a], T2:[b]} gives type in (T1, T2) and dim in
		// (ids of a and b).
		if (null != dimTypeDimNumSetMap && !dimTypeDimNumSetMap.isEmpty()) {
			String dimType = null;
			Set<String> dimNumberSet = null;
			Map<String, Set<Dim>> dimNumDimSetMap = null;
			Set<String> innerDimTypeSet = new HashSet<>(8);
			Set<Long> innerDimIdSet = new HashSet<>(8);
			for (Map.Entry<String, Set<String>> dimTypeDimNumSet : dimTypeDimNumSetMap.entrySet()) {
				dimType = dimTypeDimNumSet.getKey();
				dimNumberSet = dimTypeDimNumSet.getValue();
				// Entries with an empty type or no numbers are skipped.
				if (StringUtils.isEmpty(dimType) || CollectionUtils.isEmpty(dimNumberSet)) {
					continue;
				}
				dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumberSet, "number", dimType);
				Set<Long> dimIdsByNum = dimNumDimSetMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId)
						.collect(Collectors.toSet());
				innerDimTypeSet.add(dimType);
				innerDimIdSet.addAll(dimIdsByNum);
			}
			if (!CollectionUtils.isEmpty(innerDimTypeSet)) {
				filterList.add(new QFilter("itemclasstypefield", "in", innerDimTypeSet));
			}
			if (!CollectionUtils.isEmpty(innerDimIdSet)) {
				filterList.add(new QFilter("itemclass", "in", innerDimIdSet));
			}
		}
		return filterList;
	}

}
