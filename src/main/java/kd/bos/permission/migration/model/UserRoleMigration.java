/*
 * Moves user–role–dimension assignments (perm_userrole_multype) between environments as JSON,
 * keyed by business numbers instead of internal ids. generateJson reads assignments by id and
 * turns each id reference into a number. importData parses that JSON into UserRoleDim objects and
 * runs validate on each. It then turns the numbers back into ids, loads or creates the matching
 * assignment, sets its time window and saves it in its own transaction. When permission logging is
 * on, it snapshots each touched role's user list before that role's first save and, after the
 * loop, writes one difference log per role.
 */
package kd.bos.permission.migration.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigrationHelper;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class UserRoleMigration implements PermMigratedBean{

	@Override
	public String generateJson(Set<Object> exportDataIds) {
		// Only the role and user numbers come back directly; itemclass is a raw id and
		// itemclasstypefield names the entity holding it, so the dimension number needs one more
		// query per row.
		DynamicObjectCollection userRoleObjCol = QueryServiceHelper.query("perm_userrole_multype",
				"role.number,user.number,itemclass,itemclasstypefield,includesuborg,starttime,endtime",
				new QFilter[] { new QFilter("id","in",exportDataIds)});
		// An empty string is returned instead of an empty array; on import a blank json leads to
		// the early return with nothing imported.
		if (userRoleObjCol.size() ==0) {
			logger.info("UserRoleMigration.generateJson: userRoleObjCol.size() == 0");
			return "";
		}
		
		List<UserRoleDim> userRoleDims = new ArrayList<>(10);
		for (DynamicObject userRoleObj : userRoleObjCol) {
			UserRoleDim userRoleDim = new UserRoleDim();
			userRoleDim.setUserNumber(userRoleObj.getString("user.number"));
			
			Object dimTypeId = userRoleObj.get("itemclass");
			String dimType = userRoleObj.getString("itemclasstypefield");
			// The entity name read from the row is used as the query target, so each row can point
			// at a different dimension entity.
			DynamicObject dimTypeObj = QueryServiceHelper.queryOne(dimType, "number",
					new QFilter[] { new QFilter("id","=",dimTypeId) }); 
			// Rows whose dimension record is gone are skipped without a message, so the JSON can
			// hold fewer entries than exportDataIds.
			if (dimTypeObj == null) {
				continue;
			}
			userRoleDim.setDimNumber(dimTypeObj.getString("number"));
			userRoleDim.setRoleNumber(userRoleObj.getString("role.number"));
			userRoleDim.setIncludeSub(userRoleObj.getBoolean("includesuborg"));
			// Element 0 is exported as the control-type number; on import the same helper is
			// called with that number, and its element 1 gives back the entity to search by
			// dimNumber.
			userRoleDim.setDimType(PermCommonUtil.getSuitableDimType(dimType)[0]);
			userRoleDim.setStartTime(userRoleObj.getDate("starttime"));
			userRoleDim.setEndTime(userRoleObj.getDate("endtime"));
			userRoleDims.add(userRoleDim);
		}
		return JSON.toJSONString(userRoleDims,	SerializerFeature.PrettyFormat);
	}

	@Override
	public boolean validate(Object data, StringBuilder mes) {
		List<String> errorList = new ArrayList<String>(10);
		UserRoleDim userRoleDim = (UserRoleDim)data;
		// A new builder here is local only, so messages are lost when the caller passes null.
		if (mes == null) {
			mes = new StringBuilder();
		}
		String roleNumber = userRoleDim.getRoleNumber();
		String userNumber = userRoleDim.getUserNumber();
		String dimNumber = userRoleDim.getDimNumber();
		// Each check adds to errorList instead of returning, so one record's message lists every
		// failed lookup at once.
		if (!QueryServiceHelper.exists("perm_role",
				new QFilter[] { new QFilter("number", "=", roleNumber) })) {
			errorList.add(String.format(
					ResManager.loadKDString("编码为 “%1$s” 的通用角色不存在",
							"PermDataMigrationValidator_12", 
							"bos-mservice-permission", new Object[0]),
					roleNumber));
		}
		if (!QueryServiceHelper.exists("bos_user", new QFilter[] { new QFilter("number", "=", userNumber) })) {
			errorList.add(String.format(ResManager.loadKDString("工号为 “%1$s” 的用户不存在",
					"PermDataMigrationValidator_13", "bos-mservice-permission", new Object[0]), userNumber));
		}
		String dimTypeNum = userRoleDim.getDimType();
		// An empty control type skips this check, and the dimension check below then also depends
		// on what the helper returns for it.
		if(StringUtils.isNotEmpty(dimTypeNum) && !QueryServiceHelper.exists("perm_ctrltype", new QFilter[]{new QFilter("number","=",dimTypeNum)})) {
			errorList.add(String.format(ResManager.loadKDString("编码为 “%1$s” 的权限控制类型不存在", "PermDataMigrationValidator_5", "bos-mservice-permission", new Object[0]), dimTypeNum));
		}
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);
		String bizObjectId = null == suitableDimType ? null : suitableDimType[1];
		// Element 1 is the entity searched by number and element 3 is its display name in the
		// message; the check is skipped when element 1 is empty or the type is unknown.
		if(StringUtils.isNotEmpty(bizObjectId) && !QueryServiceHelper.exists(bizObjectId, new QFilter[]{new QFilter("number","=",dimNumber)})) {
			errorList.add(String.format(ResManager.loadKDString("编码为 “%1$s” 的%2$s不存在", "PermDataMigrationValidator_14", "bos-mservice-permission", new Object[0]), dimNumber, suitableDimType[3]));
		}
		
		// All failures are joined into one line naming the role, user and dimension numbers; the
		// caller counts the record as one error.
		if (errorList.size() > 0) {
			StringBuilder sb = appenSb(errorList);
			mes.append(String.format(
					ResManager.loadKDString(
							"[通用角色编码 “%1$s” ,用户编码 “%2$s” ,权限控制对象编码 “%3$s” ]的数据导入失败：%4$s。\r\n",
							"PermDataMigrationValidator_11", "bos-mservice-permission", new Object[0]),
					roleNumber,userNumber,dimNumber, sb.toString()));
			return false;
		}
		return true;
	}

	@Override
	public ImportResult importData(String json, StringBuilder mes) {
		List<UserRoleDim> userRoleDims = JSON.parseArray(json,UserRoleDim.class);
		Map<String, String> roleIdNameMap = new HashMap<String, String>(10);
		Map<String,List<PermUserRole>> roleIdPreDataMap = new HashMap <>(10);
		ImportResult importResult = new ImportResult();
		// Each record counts exactly once: as success after its save block runs without an
		// exception, or as error after a failed validation or save.
		int successCount = 0;
		int errorCount = 0;
		importResult.setErrorMes(mes);
		// A blank json parses to null: there is nothing to import.
		if (userRoleDims == null) {
			return importResult;
		}
		for (UserRoleDim userRoleDim : userRoleDims) {
			// validate has already written the reason to mes, so the record is only counted and
			// skipped.
			if (!this.validate(userRoleDim, mes)) {
				errorCount++;
				importResult.setAllSuccess(false);
				continue;
			}
			Set<Long> changedUserIdSet = new HashSet<Long>(1);
			String dimTypeNum = userRoleDim.getDimType();
			String dimEntNum = PermCommonUtil.getSuitableDimType(dimTypeNum)[1];
			String roleNumber = userRoleDim.getRoleNumber();
			// These lookups read their results without null checks and depend on the existence
			// checks validate has just made for the same numbers.
			DynamicObject roleObj = QueryServiceHelper.queryOne("perm_role", "id,name",
					new QFilter[] { new QFilter("number", "=", roleNumber) });
			String roleId = roleObj.getString("id");
			roleIdNameMap.putIfAbsent(roleId, roleObj.getString("name"));
			String userNumber = userRoleDim.getUserNumber();
			Long userId = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] { new QFilter("number", "=", userNumber) })
					.getLong("id");
			changedUserIdSet.add(userId);
			String dimNumber = userRoleDim.getDimNumber();
			Object dimId = QueryServiceHelper.queryOne(dimEntNum, "id",
					new QFilter[] { new QFilter("number", "=", dimNumber) }).get("id");
			Boolean includeSub = userRoleDim.getIncludeSub();
			// The match uses all five key fields, including includesuborg. For example, an
			// incoming row equal to a stored one except for includeSub creates a second record
			// instead of updating the first. A match only gets its start and end time overwritten.
			DynamicObject userRoleObj = BusinessDataServiceHelper.loadSingle("perm_userrole_multype",
					new QFilter[] { new QFilter("role", "=", roleId)
						.and("user", "=", userId)
						.and("itemclasstypefield", "=", dimEntNum)
						.and("itemclass", "=", dimId)
						.and("includesuborg", "=", includeSub) });
			if (userRoleObj == null) {
				userRoleObj = BusinessDataServiceHelper.newDynamicObject(
						"perm_userrole_multype");
				userRoleObj.set("role",roleId);
				userRoleObj.set("user",userId);
				userRoleObj.set("itemclasstypefield",dimEntNum);
				userRoleObj.set("itemclass",dimId);
				userRoleObj.set("includesuborg",includeSub);
			}
			// putIfAbsent keeps the snapshot taken on the role's first record, before any of this
			// import's saves, so later records of the same role do not replace it.
			if (PermCommonUtil.isEnablePermLog()) {
				roleIdPreDataMap.putIfAbsent(roleId, OrgUserHelper.getPURList(Sets.newHashSet(roleId),null,null,null,null,true));
			}
			userRoleObj.set("starttime",userRoleDim.getStartTime());
			userRoleObj.set("endtime",userRoleDim.getEndTime());
			
			// Each record has its own transaction, so a failed save rolls back only that record
			// and the loop goes on.
			try (TXHandle txHandle = TX.required()){
				try {
					Object[] pkIds = SaveServiceHelper.save(new DynamicObject[] {userRoleObj});
					// Only after a single saved key does the code clear the user's cached login
					// orgs, cancel open forms for the role's new data-rule entities and add
					// license groups for the role's apps and entities.
					if ((pkIds.length == 1) && (CollectionUtils.isNotEmpty(changedUserIdSet))) {
						UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdSet);
						LogNewDataRuleWrapper newDataRule = PermRoleLogHelper
								.getNewDataRule(roleId, RequestContext.get().getLang().toString());
						List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
						PermCommonUtil.cancelShowForm(new ArrayList<Long>(changedUserIdSet), newDRAppEntityList, false);
						Map<String, List<String>> appEntity = PermissionServiceHelper
								.getAppEntityByRoleSet(Sets.newHashSet(roleId));
						LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<Long>(changedUserIdSet), appEntity);
					}
					// The count goes up even when the save returns a key count other than one, as
					// long as no exception was thrown.
					successCount++;
				} catch (Exception saveEx) {
					// The same message format as validate is used, with the save exception's text
					// as the reason.
					String errorMes = String.format(ResManager.loadKDString(
							"[通用角色编码 “%1$s” ,用户编码 “%2$s” ,权限控制对象编码 “%3$s” ]的数据导入失败：%4$s。\r\n",
							"PermDataMigrationValidator_11", "bos-mservice-permission", new Object[0]),
							roleNumber,userNumber,dimNumber, saveEx.getMessage());
					mes.append(errorMes);
					logger.info(errorMes);
					txHandle.markRollback();
					errorCount++;
					importResult.setAllSuccess(false);
				}

			}
			
		}
		// The logs are written after all records, so one log per role covers every record of that
		// role in this import.
		if (PermCommonUtil.isEnablePermLog()) {
			for (Map.Entry<String, List<PermUserRole>> roleIdPreData : roleIdPreDataMap.entrySet()) {
				String roleId = roleIdPreData.getKey();
				List<PermUserRole> preData = roleIdPreData.getValue();
				// A role that had no users before the import is logged too.
				if (!StringUtils.isEmpty(roleId) && null != preData) {
					PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("common_role_assignorguser");// 通用角色关系日志
					List<PermUserRole> afterData = OrgUserHelper
							.getPURList(Sets.newHashSet(roleId), null, null, null, null, true);
					// The snapshot is compared with the role's current user list, and the language
					// name is added so the log can be shown later.
					Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preData, afterData);
					diffMap.put("langStr", RequestContext.get().getLang().name());
					try {
						PermMigrationHelper.addPermLog(permLogBusiType, null, null, null,
								roleIdNameMap.get(roleId), null,
								ResManager.loadKDString("权限移库：通用角色与用户关系", "PermDataMigrationNewUtils_7", 
										"bos-mservice-permission", new Object[0]),
								StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
					} catch (JsonProcessingException e) {
						// A serialization failure is only logged; the import counts and result are
						// unaffected.
						logger.info("PermDataMigrationNewUtils.importUserRolesJson.addPermLog: " + e.getMessage());
					}
				}
			}
		}
		// The counts are set last, so the result totals every record, whether it failed validation
		// or saving.
		importResult.setSuccessCount(successCount);
		importResult.setErrorCount(errorCount);
		return importResult;	
	}

}
