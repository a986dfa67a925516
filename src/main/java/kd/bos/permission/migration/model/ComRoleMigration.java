/*
 * Exports common roles as JSON and imports them again, matching every reference by its number.
 * generateJson loads the roles by id and starts four pooled queries, for function, field,
 * data-rule and property data-rule grants, each keyed by role id. It joins those grants and each
 * role's admin-group links into ComRole objects before it serialises them. importData parses that
 * JSON and runs validate on each role. It then creates or updates the role by number and, in one
 * transaction per role, deletes the role's old grants and writes the imported ones.
 * PermCommonUtil.hasEnableRoleDataRuleNewModel picks, on both sides, between the per-role rule
 * tables and the older data-rules bill with its entries.
 */
package kd.bos.permission.migration.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigrationHelper;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.ComRoleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 通用角色 权限迁移相关
 *
 * @see kd.bos.permission.model.perm.ComRole
 */
public class ComRoleMigration implements PermMigratedBean {

	/**
	 * Static and shared by every export. Each generateJson call submits four tasks, so a single
	 * export can occupy all four threads of this pool.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("ComRoleMigration_CachedThreadPool",4);

	/**
	 * 根据ID集合，来生成相关的 json 字符串。
	 */
	@Override
	public String generateJson(Set<Object> exportDataIds) {

		// The ids are matched against perm_role. If none match, the export ends with an empty
		// string before any pooled query is submitted.
		DynamicObject[] comRoleObjs = BusinessDataServiceHelper
				.load(exportDataIds.toArray(), EntityMetadataCache.getDataEntityType("perm_role"));
		if (comRoleObjs.length == 0) {
			logger.info("ComRoleMigration.generateJson: comRoleObjs.length == 0");
			return "";
		}

		// The four grant queries start before the role loop, so they run on the pool while this
		// thread reads admin groups. Each task returns one map from role id to that role's grants
		// for the whole id set.
		Future<Map<String, Set<PermItem>>> comRoleFuncPermMapFuture = queryComRoleFuncPerm(exportDataIds);

		Future<Map<String, Set<FieldPerm>>> comRoleFieldPermMapFuture = queryComRoleFieldPerm(exportDataIds);

		Future<Map<String, Set<NewDrPerm>>> comRoleNewDrPermMapFuture = queryComRoleDrPerm(exportDataIds);

		Future<Map<String, Set<NewDrPrPerm>>> comRoleNewDrPrPermMapFuture = queryComRoleDrPrPerm(exportDataIds);

		List<ComRole> comRoles = new ArrayList<>(10);

		for (DynamicObject comRoleObj : comRoleObjs) {
			// This string id is the key that every pooled query uses for its rows. A role with no
			// rows gets null from map.get, so that grant set stays null in the JSON.
			String roleId = comRoleObj.getString("id");
			ComRole comRole = new ComRole();
			comRole.setNumber(comRoleObj.getString("number"));
			comRole.setName(comRoleObj.getString("name"));
			// References are exported as numbers instead of ids, so importData can look each one
			// up by number on the target.
			DynamicObject appObj = comRoleObj.getDynamicObject("bizdomain");
			if (appObj != null) {
				comRole.setBizDomainId(appObj.getString("number"));
			}
			comRole.setType(comRoleObj.getString("roletype"));
			DynamicObject roleGroupObj = comRoleObj.getDynamicObject("group");
			if (roleGroupObj != null) {
				// The group is written as number|name. importData splits it on the bar, reuses a
				// local group with that number if one exists, and otherwise creates a group that
				// takes the text after the bar as its name.
				comRole.setGroupId(roleGroupObj.getString("number") + "|" + roleGroupObj.getString("name"));
			}
			comRole.setRemark(comRoleObj.getString("remark"));
			comRole.setSystem(comRoleObj.getBoolean("issystem"));
			comRole.setEnable(comRoleObj.getBoolean("enable"));
			DynamicObject createAdminGrpObj = comRoleObj.getDynamicObject("createadmingrp");
			if (createAdminGrpObj != null) {
				comRole.setCreateAdminGrp(createAdminGrpObj.getString("number"));
			}

			// usescope is copied as a raw string, and importData writes it back unchanged.
			comRole.setUseScope(comRoleObj.getString("usescope"));

			DynamicObject dimtypeObj = comRoleObj.getDynamicObject("dimtypeid");
			if (dimtypeObj != null) {
				comRole.setDimTypeId(dimtypeObj.getString("number"));
			}

			// This runs one perm_admingrouprole query per role on the calling thread. Only links
			// whose admin group still resolves are exported, each with the group number and its
			// modifiable flag.
			Set<ComRoleAdminGrp> comRoleAdminGrpSet = new HashSet<>(10);
			DynamicObject[] comRoleAdminGrpCol =
					BusinessDataServiceHelper.load("perm_admingrouprole", "admingroup,modifiable", new QFilter[] {
							new QFilter("role", QCP.equals, comRoleObj.getString("id")) });
			for (DynamicObject comRoleAdminGrpObj : comRoleAdminGrpCol) {
				DynamicObject adminGroupObj = comRoleAdminGrpObj.getDynamicObject("admingroup");
				if (adminGroupObj != null) {
					ComRoleAdminGrp comRoleAdminGrp = new ComRoleAdminGrp();
					comRoleAdminGrp.setAdminGroupNumber(adminGroupObj.getString("number"));
					comRoleAdminGrp.setModifiable(comRoleAdminGrpObj.getBoolean("modifiable"));
					comRoleAdminGrpSet.add(comRoleAdminGrp);
				}
			}
			comRole.setComRoleAdminGrpSet(comRoleAdminGrpSet);

			// After the first call, get() on each future returns the same map for every later
			// role. If a task failed, get() throws and the export fails, rather than writing roles
			// without those sets, which an import would take as empty.
			try {
				Map<String, Set<PermItem>> comRoleFuncPermMap = comRoleFuncPermMapFuture.get();
				comRole.setFuncPermSet(comRoleFuncPermMap.get(roleId));

				Map<String, Set<FieldPerm>> comRoleFieldPermMap = comRoleFieldPermMapFuture.get();
				comRole.setFieldPermSet(comRoleFieldPermMap.get(roleId));

				Map<String, Set<NewDrPerm>> comRoleNewDrPermMap = comRoleNewDrPermMapFuture.get();
				comRole.setNewDrPermSet(comRoleNewDrPermMap.get(roleId));

				Map<String, Set<NewDrPrPerm>> comRoleNewDrPrPermMap = comRoleNewDrPrPermMapFuture.get();
				comRole.setNewDrPrPermSet(comRoleNewDrPrPermMap.get(roleId));
			} catch (Exception e) {
				logger.info(e.getMessage());
				throw new KDBizException(e.getMessage());
			}
			comRoles.add(comRole);
		}
		// userTypeMap carries the source environment's user types, so validate can compare the
		// role type with the target's map as well as the source's.
		Map<String,Object> map = new HashMap<>(2);
		map.put("userTypeMap",PermCommonUtil.getBosUserTypeMap());
		map.put("comRoles",comRoles);
		// PrettyFormat only adds indentation. importData reads the keys userTypeMap and comRoles
		// back from this same map shape.
		return JSON.toJSONString(map, SerializerFeature.PrettyFormat);
	}

	/**
	 * The task body runs a single load of perm_rolefuncperm for all roles. A row that lacks its
	 * role, app, entity or permission item is dropped. Each remaining row becomes a PermItem of
	 * three numbers, grouped by role id.
	 */
	private static Future<Map<String, Set<PermItem>>> queryComRoleFuncPerm(Set<Object> roleIds) {

		Callable<Map<String, Set<PermItem>>> callable = () -> {
			DynamicObject[] roleFuncPermObjArr = BusinessDataServiceHelper.load("perm_rolefuncperm",
					"role,bizapp,entity,permitem", new QFilter[] { new QFilter("role", QCP.in, roleIds) });
			Map<String, Set<PermItem>> comRoleFuncPermMap = new HashMap<>(10);
			for (DynamicObject roleFuncPermObj : roleFuncPermObjArr) {
				DynamicObject roleObj = roleFuncPermObj.getDynamicObject("role");
				if (roleObj == null) {
					continue;
				}
				DynamicObject bizappObj = roleFuncPermObj.getDynamicObject("bizapp");
				if (bizappObj == null) {
					continue;
				}
				DynamicObject entityObj = roleFuncPermObj.getDynamicObject("entity");
				if (entityObj == null) {
					continue;
				}
				DynamicObject permItemObj = roleFuncPermObj.getDynamicObject("permitem");
				if (permItemObj == null) {
					continue;
				}
				PermItem permItem = new PermItem();
				permItem.setAppNumber(bizappObj.getString("number"));
				permItem.setEntityNumber(entityObj.getString("number"));
				permItem.setPermItemNumber(permItemObj.getString("number"));
				// computeIfAbsent creates the set on a role's first row, so roles without rows
				// never get a key.
				comRoleFuncPermMap.computeIfAbsent(roleObj.getString("id"), k -> new HashSet<>(10)).add(permItem);
			}
			return comRoleFuncPermMap;
		};
		// submit returns at once. The caller receives the map only when generateJson calls get on
		// the future.
		return pool.submit(callable);
	}

	/**
	 * Two sources end up in one set per role. The first is the rules of the field-permission bill
	 * linked to the role, with fieldPermNumber and controlMode set. The second is the links from
	 * the role to field schemes, where fieldName holds the scheme number and the other two stay
	 * unset. setComRoleFieldPerm and validate tell the two kinds apart by that difference.
	 */
	private static Future<Map<String, Set<FieldPerm>>> queryComRoleFieldPerm(Set<Object> roleIds) {

		Callable<Map<String, Set<FieldPerm>>> callable = () -> {
			Map<String, Set<FieldPerm>> comRoleFieldPermMap = new HashMap<>(10);
			// setComRoleFieldPerm writes at most one perm_rolefieldperm row per role.
			DynamicObject[] roleFieldPermObjArr = BusinessDataServiceHelper.load("perm_rolefieldperm", "role,fieldperm",
					new QFilter[] { new QFilter("role", QCP.in, roleIds) });
			for (DynamicObject roleFieldPermObj : roleFieldPermObjArr) {
				DynamicObject roleObj = roleFieldPermObj.getDynamicObject("role");
				if (roleObj != null) {
					DynamicObject fieldpermObj = roleFieldPermObj.getDynamicObject("fieldperm");
					if (fieldpermObj != null) {
						String fieldPermNum = fieldpermObj.getString("number");
						DynamicObjectCollection fieldRuleCol = fieldpermObj.getDynamicObjectCollection("fieldrule");
						// Each fieldrule row becomes its own FieldPerm tagged with the bill
						// number. A row without an app or an entity is skipped, and the others
						// from the same bill are kept.
						for (DynamicObject fieldRule : fieldRuleCol) {
							FieldPerm fieldPerm = new FieldPerm();
							fieldPerm.setFieldPermNumber(fieldPermNum);
							DynamicObject bizappObj = fieldRule.getDynamicObject("bizapp");
							if (bizappObj == null) {
								continue;
							}
							fieldPerm.setAppNumber(bizappObj.getString("number"));
							DynamicObject entObj = fieldRule.getDynamicObject("entitytype");
							if (entObj == null) {
								continue;
							}
							fieldPerm.setEntityNumber(entObj.getString("number"));
							fieldPerm.setFieldName(fieldRule.getString("fieldname"));
							fieldPerm.setControlMode(fieldRule.getString("rowcondition"));
							comRoleFieldPermMap.computeIfAbsent(roleObj.getString("id"), k -> new HashSet<>(10))
									.add(fieldPerm);
						}
					}
				}
			}

			DynamicObject[] roleFieldPermSchemeObjArr =
					BusinessDataServiceHelper.load("perm_rolefieldscheme", "role,fps,app,ent",
							new QFilter[] { new QFilter("role", QCP.in, roleIds) });
			for (DynamicObject roleFieldPermSchemeObj : roleFieldPermSchemeObjArr) {
				DynamicObject roleObj = roleFieldPermSchemeObj.getDynamicObject("role");
				if (roleObj == null) {
					continue;
				}
				DynamicObject fieldpermSchemeObj = roleFieldPermSchemeObj.getDynamicObject("fps");
				if (fieldpermSchemeObj == null) {
					continue;
				}
				DynamicObject bizappObj = roleFieldPermSchemeObj.getDynamicObject("app");
				if (bizappObj == null) {
					continue;
				}
				DynamicObject entityObj = roleFieldPermSchemeObj.getDynamicObject("ent");
				if (entityObj == null) {
					continue;
				}
				FieldPerm fieldPerm = new FieldPerm();
				// For a scheme link, the scheme number is stored in fieldName. No control mode is
				// set, which is how validate later recognises it as a scheme.
				fieldPerm.setFieldName(fieldpermSchemeObj.getString("number"));
				fieldPerm.setAppNumber(bizappObj.getString("number"));
				fieldPerm.setEntityNumber(entityObj.getString("number"));
				comRoleFieldPermMap.computeIfAbsent(roleObj.getString("id"), k -> new HashSet<>(10)).add(fieldPerm);
			}
			return comRoleFieldPermMap;
		};
		return pool.submit(callable);
	}

	private static Future<Map<String, Set<NewDrPerm>>> queryComRoleDrPerm(Set<Object> roleIds) {

		// The flag is read on the calling thread before submission, and the task uses the captured
		// value.
		boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

		Callable<Map<String, Set<NewDrPerm>>> callable = () -> {
			Map<String, Set<NewDrPerm>> comRoleDrPermMap = new HashMap<>(10);
			if (hasEnableRoleDataRuleNewModel) {
				// In the new model there is one row per role, permission item and data rule. The
				// role, app, entity and permission item ids are read straight from the *_id
				// columns without loading the referenced objects.
				DynamicObject[] roleDataRuleObjArr = BusinessDataServiceHelper.load("perm_roledatarule",
						"role, app, entity, permitem, datarule, modifier, modifytime", new QFilter("role", QCP.in, roleIds).toArray());
				if (roleDataRuleObjArr != null && roleDataRuleObjArr.length != 0) {
					for (DynamicObject roleDataRuleObj : roleDataRuleObjArr) {
						String roleId = roleDataRuleObj.getString("role_id");
						String appId = roleDataRuleObj.getString("app_id");
						// entity_id is exported as the entity number as-is.
						// setComRoleDrPermDeprecated also writes the entity in that number form.
						String entityNum = roleDataRuleObj.getString("entity_id");
						String permItemId = roleDataRuleObj.getString("permitem_id");
						Long dataRuleId = roleDataRuleObj.getLong("datarule_id");
						// Rows are not dropped when the app, permission item or data rule no
						// longer resolves. In that case the matching number stays an empty string.
						String appNum = "";
						DynamicObject appObj = roleDataRuleObj.getDynamicObject("app");
						if(appObj != null){
							appNum = appObj.getString("number");
						}
						DynamicObject permItemObj = roleDataRuleObj.getDynamicObject("permitem");
						String permItemNum = "";
						if(permItemObj != null){
							permItemNum = permItemObj.getString("number");
						}
						DynamicObject dataRuleObj  = roleDataRuleObj.getDynamicObject("datarule");
						String dataRuleNum = "";
						if(dataRuleObj != null){
							dataRuleNum = dataRuleObj.getString("number");
						}
						NewDrPerm newDrPerm = new NewDrPerm();
						newDrPerm.setAppId(appId);
						newDrPerm.setAppNumber(appNum);
						newDrPerm.setEntityNumber(entityNum);
						newDrPerm.setPermItemId(permItemId);
						newDrPerm.setPermItemNumber(permItemNum);
						newDrPerm.setDataRuleId(dataRuleId);
						// The rule's number goes into the DataRuleName field. validate and both
						// writers look rules up by that number.
						newDrPerm.setDataRuleName(dataRuleNum);
						comRoleDrPermMap.computeIfAbsent(roleId, k -> new HashSet<>(10)).add(newDrPerm);
					}
				}
				return comRoleDrPermMap;
			}
			// In the old model, the empty map is passed to the fallback, which fills it and
			// returns it.
			return queryComRoleDrPermDeprecated(roleIds, comRoleDrPermMap);
		};
		return pool.submit(callable);
	}

	@Deprecated
	private static Map<String, Set<NewDrPerm>> queryComRoleDrPermDeprecated(Set<Object> roleIds,
			Map<String, Set<NewDrPerm>> comRoleDrPermMap) {
		// Each role links to one data-rules bill, and the bill's entries pair an app and an entity
		// with a data rule. For each entry, a direct SQL query on the permission route lists the
		// permission-item and rule number pairs of that rule. Each pair becomes one NewDrPerm with
		// numbers only and no ids.
		DynamicObject[] roleDrsArr = BusinessDataServiceHelper.load("perm_roledatarules", "role,datarules",
				new QFilter[] { new QFilter("role", QCP.in, roleIds) });
		for (DynamicObject roleDrsObj : roleDrsArr) {
			DynamicObject roleObj = roleDrsObj.getDynamicObject("role");
			if (roleObj == null) {
				continue;
			}
			DynamicObject dataRulesObj = roleDrsObj.getDynamicObject("datarules");
			if (dataRulesObj == null) {
				continue;
			}
			DynamicObjectCollection dataRulesEntryCol = dataRulesObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject dataRulesEntry : dataRulesEntryCol) {
				DynamicObject appObj = dataRulesEntry.getDynamicObject("bizapp");
				if (appObj == null) {
					continue;
				}
				DynamicObject entObj = dataRulesEntry.getDynamicObject("entity");
				if (entObj == null) {
					continue;
				}
				DynamicObject dataRule = dataRulesEntry.getDynamicObject("datarule");
				if (dataRule == null) {
					continue;
				}
				long dataRuleId = dataRule.getLong("id");
				String sql = "select p.fnumber permitemnum,d.fnumber drnumber "
						+ "from t_perm_datarule_entry de " + "join t_perm_permitem p on (de.fpermitemid = p.fid) "
						+ "join t_perm_datarule d on (de.fdataruleid = d.fid) " + "where de.fid = ? ";
				// This runs one query per bill entry. Rows are consumed inside the handler, and
				// the value that DB.query returns is not used.
				DB.query(DBRoute.permission, sql, new Object[] { dataRuleId }, rs -> {
					while (rs.next()) {
						NewDrPerm newDrPerm = new NewDrPerm();
						newDrPerm.setDataRuleName(rs.getString("drnumber"));
						newDrPerm.setAppNumber(appObj.getString("number"));
						newDrPerm.setEntityNumber(entObj.getString("number"));
						newDrPerm.setPermItemNumber(rs.getString("permitemnum"));
						// All pairs of one role accumulate under its id, whichever bill entry they
						// came from.
						comRoleDrPermMap.computeIfAbsent(roleObj.getString("id"), k -> new HashSet<>(10))
								.add(newDrPerm);
					}
					return true;
				});
			}
		}
		return comRoleDrPermMap;
	}

	private static Future<Map<String, Set<NewDrPrPerm>>> queryComRoleDrPrPerm(Set<Object> roleIds) {

		boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

		Callable<Map<String, Set<NewDrPrPerm>>> callable = () -> {
			Map<String, Set<NewDrPrPerm>> comRoleDrPrPermMap = new HashMap<>(10);
			if (hasEnableRoleDataRuleNewModel) {
				// This mirrors queryComRoleDrPerm for property-based rules. It reads the property
				// key and the entity the property points to instead of a permission item.
				DynamicObject[] roleDataRuleObjArr = BusinessDataServiceHelper.load("perm_roledatarule_prop",
						"role, app, entity, propkey, propentnum, datarule, modifier, modifytime", new QFilter("role", QCP.in, roleIds).toArray());
				if (roleDataRuleObjArr != null && roleDataRuleObjArr.length != 0) {
					for (DynamicObject roleDataRuleObj : roleDataRuleObjArr) {
						String roleId = roleDataRuleObj.getString("role_id");
						String appId = roleDataRuleObj.getString("app_id");
						String entityNum = roleDataRuleObj.getString("entity_id");
						String propKey = roleDataRuleObj.getString("propkey");
						// propentnum names the entity that the property refers to. validate checks
						// the data rule against this entity, not against entityNumber.
						String propEntNum = roleDataRuleObj.getString("propentnum");
						Long dataRuleId = roleDataRuleObj.getLong("datarule_id");
						String appNum = "";
						DynamicObject appObj = roleDataRuleObj.getDynamicObject("app");
						if(appObj != null){
							appNum = appObj.getString("number");
						}
						DynamicObject dataRuleObj  = roleDataRuleObj.getDynamicObject("datarule");
						String dataRuleNum = "";
						if(dataRuleObj != null){
							dataRuleNum = dataRuleObj.getString("number");
						}
						NewDrPrPerm newDrPr = new NewDrPrPerm();
						newDrPr.setAppId(appId);
						newDrPr.setAppNumber(appNum);
						newDrPr.setEntityNumber(entityNum);
						newDrPr.setPropKey(propKey);
						newDrPr.setPropEntNum(propEntNum);
						newDrPr.setDataRuleId(dataRuleId);
						newDrPr.setDataRuleName(dataRuleNum);
						// Rows are kept even when the app or the data rule no longer resolves, and
						// their numbers stay empty strings.
						comRoleDrPrPermMap.computeIfAbsent(roleId, k -> new HashSet<>(10)).add(newDrPr);
					}
				}
				return comRoleDrPrPermMap;
			}
			return queryComRoleDrPrPermDeprecated(roleIds, comRoleDrPrPermMap);
		};
		return pool.submit(callable);
	}

	@Deprecated
	private static Map<String, Set<NewDrPrPerm>> queryComRoleDrPrPermDeprecated(Set<Object> roleIds,
			Map<String, Set<NewDrPrPerm>> comRoleDrPrPermMap) {
		// This reads the same perm_roledatarules links as queryComRoleDrPermDeprecated. For each
		// rule it takes rows of t_perm_datarule_prop instead, and each row yields a property key,
		// its target entity number and the rule number.
		DynamicObject[] roleDrsArr = BusinessDataServiceHelper.load("perm_roledatarules", "role,datarules",
				new QFilter[] { new QFilter("role", QCP.in, roleIds) });
		for (DynamicObject roleDrsObj : roleDrsArr) {
			DynamicObject roleObj = roleDrsObj.getDynamicObject("role");
			if (roleObj == null) {
				continue;
			}
			DynamicObject dataRulesObj = roleDrsObj.getDynamicObject("datarules");
			if (dataRulesObj == null) {
				continue;
			}
			DynamicObjectCollection dataRulesEntryCol = dataRulesObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject dataRulesEntry : dataRulesEntryCol) {
				DynamicObject appObj = dataRulesEntry.getDynamicObject("bizapp");
				if (appObj == null) {
					continue;
				}
				DynamicObject entObj = dataRulesEntry.getDynamicObject("entity");
				if (entObj == null) {
					continue;
				}
				DynamicObject dataRule = dataRulesEntry.getDynamicObject("datarule");
				if (dataRule == null) {
					continue;
				}
				long dataRuleId = dataRule.getLong("id");
				String sql = "select dp.fpropkey propkey,dp.fpropentnum entnum,d.fnumber drnumber "
						+ "from t_perm_datarule_prop dp " + "join t_perm_datarule d on (dp.fdataruleid = d.fid) "
						+ "where dp.fid = ? ";
				// This runs one query per bill entry. A rule with no property rows adds nothing
				// for that entry.
				DB.query(DBRoute.permission, sql, new Object[] { dataRuleId }, rs -> {
					while (rs.next()) {
						NewDrPrPerm newDrPrPerm = new NewDrPrPerm();
						newDrPrPerm.setDataRuleName(rs.getString("drnumber"));
						newDrPrPerm.setAppNumber(appObj.getString("number"));
						newDrPrPerm.setEntityNumber(entObj.getString("number"));
						newDrPrPerm.setPropKey(rs.getString("propkey"));
						newDrPrPerm.setPropEntNum(rs.getString("entnum"));
						comRoleDrPrPermMap.computeIfAbsent(roleObj.getString("id"), k -> new HashSet<>(10))
								.add(newDrPrPerm);
					}
					return true;
				});
			}
		}
		return comRoleDrPrPermMap;
	}

	/**
	 * 校验通用角色引用的管理组、权限控制类型、用户类型、应用、实体、权限项、字段权限方案及数据规则编码是否存在，
	 * 校验失败时把错误信息追加到 mes 并返回 false。
	 */
	public boolean validate(Object data,StringBuilder mes,Map<Long, String> bosUserTypeMap,Map<Long, String> sourceUserTypeMap) {
		// All problems are gathered in errorList first and reported as one message, so one pass
		// shows every missing reference of the role.
		List<String> errorList = new ArrayList<>(10);
		ComRole comRole = (ComRole) data;
		// When mes is null, a local builder is used, so the failure text is dropped and only the
		// false result reaches the caller.
		if(mes == null){
			mes = new StringBuilder();
		}
		String number = comRole.getNumber();
		// 校验角色所属管理组编号的有效性
		Set<String> adminGrpNums = new HashSet<>(10);
		// The creating group and every assigned group are checked in one call. An empty set skips
		// the check.
		String createAdminGrp = comRole.getCreateAdminGrp();
		if (StringUtils.isNotEmpty(createAdminGrp)) {
			adminGrpNums.add(createAdminGrp);
		}
		Set<ComRoleAdminGrp> comRoleAdminGrpSet = comRole.getComRoleAdminGrpSet();
		for (ComRoleAdminGrp comRoleAdminGrp : comRoleAdminGrpSet) {
			adminGrpNums.add(comRoleAdminGrp.getAdminGroupNumber());
		}
		if (!adminGrpNums.isEmpty()) {
			PermMigrationHelper.isAdminGrpNumExist(number, adminGrpNums, errorList);
		}
		String dimTypeNum = comRole.getDimTypeId();
		if (StringUtils.isNotEmpty(dimTypeNum)) {
			// The control type is checked only when one is named. importData falls back to DIM_ORG
			// when none is named.
			if(!QueryServiceHelper.exists("perm_ctrltype",new QFilter[]{
					new QFilter("number",QCP.equals,dimTypeNum)
			})){
				errorList.add(String.format(ResManager.loadKDString("编码为 “%1$s” 的权限控制类型不存在","PermDataMigrationValidator_5","bos-mservice-permission"),dimTypeNum));
			}
		}
		// 准备：应用编码集，实体编码集，权限项编码集
		Set<String> appNums = new HashSet<>(10);
		Set<String> entNums = new HashSet<>(10);
		Set<String> permItemNums = new HashSet<>(10);
		// 用于校验字段权限方案、个人数据规则编码的有效性
		Map<String, String> fieldSchemeNumEntNumMap = new HashMap<>(10);
		Map<String, String> newDrPermNumEntNumMap = new HashMap<>(10);

		// 通用角色的应用编码
		String appNum = comRole.getBizDomainId();
		if (StringUtils.isNotEmpty(appNum)) {
			appNums.add(appNum);
		}

		// 收集：功能权限中的应用，实体，权限项编码
		Set<PermItem> funcPermSet = comRole.getFuncPermSet();
		if (CollectionUtils.isNotEmpty(funcPermSet)) {
			// Function grants add their numbers without an empty check, whereas field grants below
			// skip empty numbers.
			for (PermItem permItem : funcPermSet) {
				appNums.add(permItem.getAppNumber());
				entNums.add(permItem.getEntityNumber());
				permItemNums.add(permItem.getPermItemNumber());
			}
		}

		// 收集：字段权限中的应用，实体，字段权限方案编码
		Set<FieldPerm> fieldPermSet = comRole.getFieldPermSet();
		if (CollectionUtils.isNotEmpty(fieldPermSet)) {
			for (FieldPerm fieldPerm : fieldPermSet) {
				String appNumber = fieldPerm.getAppNumber();
				if (StringUtils.isNotEmpty(appNumber)) {
					appNums.add(appNumber);
				}
				String entityNumber = fieldPerm.getEntityNumber();
				if (StringUtils.isNotEmpty(entityNumber)) {
					entNums.add(entityNumber);
				}
				// Only scheme links have no control mode, and for them fieldName holds the scheme
				// number. If the same scheme number appears twice, put keeps the entity of the
				// last one.
				if (StringUtils.isEmpty(fieldPerm.getControlMode())) {
					String fieldSchemeNum = fieldPerm.getFieldName();
					if (StringUtils.isNotEmpty(fieldSchemeNum)) {
						fieldSchemeNumEntNumMap.put(fieldSchemeNum, entityNumber);
					}
				}
			}
		}

		// 收集：个人数据规则权限中的应用，实体，权限项，个人数据规则编码
		Set<NewDrPerm> newDrPermSet = comRole.getNewDrPermSet();
		if (CollectionUtils.isNotEmpty(newDrPermSet)) {
			for (NewDrPerm newDrPerm : newDrPermSet) {
				String entityNumber = newDrPerm.getEntityNumber();
				appNums.add(newDrPerm.getAppNumber());
				entNums.add(entityNumber);
				permItemNums.add(newDrPerm.getPermItemNumber());
				// The key is the data rule number. A rule used for two entities, say DR1 for A and
				// B, cannot match both, so it is kept with no entity and reported as mismatched.
				String otherEntNum = newDrPermNumEntNumMap.put(newDrPerm.getDataRuleName(), entityNumber);
				if (otherEntNum != null && !otherEntNum.equals(entityNumber)) {
					newDrPermNumEntNumMap.put(newDrPerm.getDataRuleName(), "");
				}
			}
		}

		// 收集：个人数据规则属性指定权限中的应用，实体，个人数据规则编码
		Set<NewDrPrPerm> newDrPrPermSet = comRole.getNewDrPrPermSet();
		if (CollectionUtils.isNotEmpty(newDrPrPermSet)) {
			for (NewDrPrPerm newDrPrPerm : newDrPrPermSet) {
				appNums.add(newDrPrPerm.getAppNumber());
				entNums.add(newDrPrPerm.getEntityNumber());
				// Property rules share this map with the rules above and use the same key. Here
				// the key is paired with the property's target entity, so a rule number used by
				// both kinds with different entities is blanked the same way.
				String otherEntNum = newDrPermNumEntNumMap.put(newDrPrPerm.getDataRuleName(), newDrPrPerm.getPropEntNum());
				if (otherEntNum != null && !otherEntNum.equals(newDrPrPerm.getPropEntNum())) {
					newDrPermNumEntNumMap.put(newDrPrPerm.getDataRuleName(), "");
				}
			}
		}

		String userTypeStr = comRole.getType();
		// The six checks run in sequence and feed one errorList. The user-type check gets both
		// maps, so it can relate the source type to the target.
		PermMigrationHelper.isUserTypeExist(number,userTypeStr,bosUserTypeMap,sourceUserTypeMap,errorList);
		PermMigrationHelper.isAppNumExist(number ,appNums, errorList);
		PermMigrationHelper.isEntityNumExist(number,entNums, errorList);
		PermMigrationHelper.isPermItemNumExist(number,permItemNums, errorList);
		PermMigrationHelper.isFieldSchemeNumEntNumExist(number,fieldSchemeNumEntNumMap, errorList);
		PermMigrationHelper.isNewDrNumEntNumExist(number,newDrPermNumEntNumMap, errorList);

		// A non-empty list produces one localised line per role, naming the role number, and
		// appends it to mes.
		if (errorList.size() > 0) {
			StringBuilder sb = appenSb(errorList);
			mes.append(String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n","PermDataMigrationValidator_0","bos-mservice-permission"),number,sb.toString()));
			return false;
		}

		return true;
	}


	/**
	 * 根据 json 字符串，来创建或者更新相关单据。
	 */
	@Override
	public ImportResult importData(String json,StringBuilder mes) {
		// The JSON is the map that generateJson writes. comRoles becomes ComRole objects, and
		// userTypeMap is handed on to validate.
		Map map = JSON.parseObject(json, Map.class);
		Map<Long, String> sourceUserTypeMap = (Map<Long, String>)map.get("userTypeMap");
		JSONArray comRolesArr = (JSONArray)map.get("comRoles");
		List<ComRole> comRoles = comRolesArr.toJavaList(ComRole.class);
		ImportResult importResult = new ImportResult();
		int successCount = 0;
		int errorCount = 0;
		// mes is shared with the result, so every failure appended below can be read through
		// importResult.
		importResult.setErrorMes(mes);
		Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
		// Roles are handled one at a time. A role that fails validation is counted as an error and
		// skipped, and later roles still run.
		for (ComRole comRole : comRoles) {
			if(!validate(comRole,mes,bosUserTypeMap,sourceUserTypeMap)){
				errorCount ++;
				importResult.setAllSuccess(false);
				continue;
			}
			String number = comRole.getNumber();
			// The role is matched by number. An existing role keeps its id and has its fields
			// overwritten. Otherwise a new role is built and mainId stays empty, which later marks
			// the log entry as an add.
			DynamicObject comRoleObj = BusinessDataServiceHelper.loadSingle("perm_role",
					new QFilter[] { new QFilter("number", QCP.equals, number) });
			String mainId = "";
			if (comRoleObj == null) {
				comRoleObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
				comRoleObj.set("number", number);
			}else{
				mainId = (String)comRoleObj.getPkValue();
			}
			Map<String, Object> preData = new HashMap<>(1);
			// The before-image is taken ahead of any change. For a new role the id set holds only
			// the empty string.
			if(PermCommonUtil.isEnablePermLog()) {
				Set<String> roleIdSet = new HashSet<>(1);
				roleIdSet.add(mainId);
				preData = PermRoleLogHelper.commRoleEventImage(roleIdSet, false, true);
			}
			comRoleObj.set("name", comRole.getName());
			String appNumber = comRole.getBizDomainId();
			if (StringUtils.isNotEmpty(appNumber)) {
				comRoleObj.set("bizdomain", PermMigrationHelper.getAppIdByAppNum(appNumber));
			} else {
				// An absent domain clears the reference instead of keeping the target's current
				// value. The group, creating group and assigned groups are handled the same way
				// below.
				comRoleObj.set("bizdomain", null);
			}
			comRoleObj.set("roletype", comRole.getType());
			String groupInfo = comRole.getGroupId();
			if (StringUtils.isNotEmpty(groupInfo)) {
				// split[0] is the group number. The name in split[1] is read only when the number
				// has no local match.
				String[] split = groupInfo.split("\\|");
				String roleGrpNum = split[0];
				DynamicObject roleGrpObj = QueryServiceHelper.queryOne("perm_rolegroup", "id",
						new QFilter[] { new QFilter("number", QCP.equals, roleGrpNum) });
				if (roleGrpObj != null) {
					comRoleObj.set("group", roleGrpObj.get("id"));
				} else {
					// The new group is a root leaf whose long number equals its number. It is
					// saved at once so its returned key can be set on the role before the role is
					// saved.
					String roleGrpName = split[1];
					DynamicObject newRoleGrpObj = BusinessDataServiceHelper.newDynamicObject("perm_rolegroup");
					newRoleGrpObj.set("number", roleGrpNum);
					newRoleGrpObj.set("name", roleGrpName);
					PermMigrationHelper.setUnimportantInfo(newRoleGrpObj, true);
					newRoleGrpObj.set("enable", "1");
					newRoleGrpObj.set("level", 1);
					newRoleGrpObj.set("isleaf", true);
					newRoleGrpObj.set("longnumber", roleGrpNum);
					Object[] successIds =
							SaveServiceHelper.save(new DynamicObject[] { newRoleGrpObj });
					comRoleObj.set("group", successIds[0]);
				}
			} else {
				comRoleObj.set("group", null);
			}

			comRoleObj.set("remark", comRole.getRemark());
			comRoleObj.set("issystem", comRole.isSystem());
			// The JSON carries enable as a boolean, and the bill stores it as the string "1" or
			// "0".
			comRoleObj.set("enable", comRole.isEnable() ? "1" : "0");

			PermMigrationHelper.setUnimportantInfo(comRoleObj, true);

			String createAdminGrp = comRole.getCreateAdminGrp();
			if (StringUtils.isNotEmpty(createAdminGrp)) {
				// The id is resolved by number. validate has already confirmed that this admin
				// group exists.
				DynamicObject createAdminGrpObj = QueryServiceHelper.queryOne("perm_admingroup", "id",
						new QFilter[] { new QFilter("number", QCP.equals, createAdminGrp) });
				// createAdminGrpObj 不为空，因为已经进行过检错，不会为空。
				comRoleObj.set("createadmingrp", createAdminGrpObj.get("id"));
			} else {
				comRoleObj.set("createadmingrp", null);
			}

			comRoleObj.set("usescope", comRole.getUseScope());

			String dimTypeNum = comRole.getDimTypeId();
			if (StringUtils.isNotEmpty(dimTypeNum)) {
				DynamicObject dimTypeObj = QueryServiceHelper.queryOne("perm_ctrltype", "id",
						new QFilter[] { new QFilter("number", QCP.equals, dimTypeNum) });
				// dimTypeObj 不为空，因为已经进行过检错，不会为空。
				comRoleObj.set("dimtypeid", dimTypeObj.get("id"));
			} else {
				// 未指定时使用默认控制类型 DIM_ORG
				comRoleObj.set("dimtypeid", "DIM_ORG");
			}

			// 接下来设置角色对应管理员分录的数据
			DynamicObjectCollection comRoleAdminGrpCol = comRoleObj.getDynamicObjectCollection("entry_assign_admingrp");
			// Existing admin-group entries are dropped, so the role ends up with exactly the
			// imported set. An empty import leaves the role with no assigned groups.
			comRoleAdminGrpCol.clear();
			Set<ComRoleAdminGrp> comRoleAdminGrpSet = comRole.getComRoleAdminGrpSet();
			if (CollectionUtils.isNotEmpty(comRoleAdminGrpSet)) {
				DynamicObjectType entryType = comRoleAdminGrpCol.getDynamicObjectType();
				for (ComRoleAdminGrp comRoleAdminGrp : comRoleAdminGrpSet) {
					DynamicObject entryObj = new DynamicObject(entryType);
					String adminGrpNum = comRoleAdminGrp.getAdminGroupNumber();
					DynamicObject adminGrpObj = QueryServiceHelper.queryOne("perm_admingroup", "id",
							new QFilter[] { new QFilter("number", QCP.equals, adminGrpNum) });
					// adminGrpObj 不为空，因为已经进行过检错，不会为空。
					entryObj.set("admingrp", adminGrpObj.get("id"));
					entryObj.set("rolemodifiable", comRoleAdminGrp.isModifiable());
					comRoleAdminGrpCol.add(entryObj);
				}
			} else {
				comRoleAdminGrpCol.clear();
			}

			// There is one transaction per role. Any exception below is caught, appended to mes,
			// and followed by markRollback, which undoes this role's save and grant changes while
			// the loop goes on.
			try (TXHandle h = TX.required()) {
				try {
					// 保存角色单据信息
					Object[] pkIds = SaveServiceHelper.save(new DynamicObject[] { comRoleObj });
					// 针对导入的单据级别的权限，先删除老的权限数据，再进行重写关联
					if (pkIds.length != 1) {
						// Exactly one key is expected back for the single role saved. Anything
						// else aborts this role through the catch below.
						throw new KDBizException("save error");
					}
					String successId = (String) ((DynamicObject)pkIds[0]).getPkValue();
					// Old grants are removed before new ones are written, so a re-import replaces
					// the role's grants instead of adding to them. The writers below, including
					// the increment-mode cache calls, rely on starting from this empty state.
					DeleteServiceHelper.delete("perm_rolefuncperm", new QFilter[] { new QFilter("role", QCP.equals, successId)});
					DeleteServiceHelper.delete("perm_rolefieldscheme", new QFilter[] { new QFilter("role", QCP.equals, successId)});
					// The field-permission bills linked to this role are deleted together with
					// their links. setComRoleFieldPerm therefore finds no link for the role and
					// creates a fresh one.
					DynamicObject[] roleFieldPermCol = BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm",
							new QFilter[] { new QFilter("role", QCP.equals, successId) });
					if (roleFieldPermCol.length != 0) {
						List<Object> fieldPermPks = new ArrayList<>(roleFieldPermCol.length);
						StringBuilder fieldPermStr = new StringBuilder();
						for (DynamicObject roleFieldPerm : roleFieldPermCol) {
							DynamicObject fieldPermObj = roleFieldPerm.getDynamicObject("fieldperm");
							if (fieldPermObj != null) {
								Object id = fieldPermObj.get("id");
								fieldPermStr.append("'").append(id).append("'").append(",");
								fieldPermPks.add(id);
							}
						}
						if (fieldPermStr.length() > 0) {
							fieldPermStr.deleteCharAt(fieldPermStr.length() - 1);
						}
						DeleteServiceHelper.delete("perm_fieldperm",
								new QFilter[] { new QFilter("id", QCP.in, fieldPermPks) });
						DeleteServiceHelper.delete("perm_rolefieldperm",
								new QFilter[] { new QFilter("role", QCP.equals, successId) });
					}

					// The same setting chooses which tables are cleared here and which ones
					// setComRoleNewDrPerm and setComRoleNewDrPrPerm fill.
					boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
					if (hasEnableRoleDataRuleNewModel) {
						// 删除角色的个人数据规则
						DeleteServiceHelper.delete("perm_roledatarule",
							new QFilter[] { new QFilter("role", QCP.equals, successId) });
						// 删除角色的个人数据规则-属性指定
						DeleteServiceHelper.delete("perm_roledatarule_prop",
							new QFilter[] { new QFilter("role", QCP.equals, successId) });
					} else {
						delRoleDrOldModelByRoleId(successId);
					}


					// 接下来是把通用角色关联的功能权限保存到数据库
					Set<PermItem> funcPermSet = comRole.getFuncPermSet();
					// Each grant needs two single-row lookups by number, one for the entity and
					// one for the permission item. All rows are then saved in one batch.
					if (CollectionUtils.isNotEmpty(funcPermSet)) {
						List<DynamicObject> funPermList = new ArrayList<>(funcPermSet.size());
						for (PermItem permItem : funcPermSet) {
							DynamicObject roleFuncPerm = BusinessDataServiceHelper.newDynamicObject("perm_rolefuncperm");
							roleFuncPerm.set("role", successId);
							roleFuncPerm.set("bizapp", PermMigrationHelper.getAppIdByAppNum(permItem.getAppNumber()));
							DynamicObject entObj = QueryServiceHelper.queryOne("bos_objecttype", "id",
									new QFilter[] { new QFilter("number", QCP.equals, permItem.getEntityNumber()) });
							roleFuncPerm.set("entity", entObj.get("id"));
							DynamicObject permItemObj = QueryServiceHelper.queryOne("perm_permitem", "id",
									new QFilter[] { new QFilter("number", QCP.equals, permItem.getPermItemNumber()) });
							roleFuncPerm.set("permitem", permItemObj.get("id"));
							funPermList.add(roleFuncPerm);
						}
						SaveServiceHelper.save(funPermList.toArray(new DynamicObject[0]));
					}
					// 接下来是把通用角色关联的字段权限保存到数据库，包括权限声明和方案
					setComRoleFieldPerm(comRole, successId);
					// 接下来是把通用角色关联的个人数据规则保存到数据库
					setComRoleNewDrPerm(comRole, successId);
					// 接下来是把通用角色关联的个人数据规则-属性指定保存到数据库
					setComRoleNewDrPrPerm(comRole, successId);

					// The after-image is compared with preData to build the per-role difference
					// that the log entry records.
					if(PermCommonUtil.isEnablePermLog()) {
						Map<String, Object> afterData = PermRoleLogHelper.commRoleEventImage(Sets.newHashSet(successId), true, true);
						ComRoleService comRoleService = (ComRoleService) PermServiceFactory.getService("ComRoleService");
						// 角色ID -> 保存前后差异
						Map<String, Map<String, Object>> roleIdSaveDiffMap = new HashMap<>(1);
						roleIdSaveDiffMap.put(successId, comRoleService.getSaveDiffMap(successId, preData, afterData));
						// 如果ID不存在，代表数据库中没有相同编码的角色，是新建操作，反之为修改操作
						String permLogBusiType = (null != mainId && !"".equals(mainId)) ? "common_role_modify_save" : "common_role_add_save";
						Map<String, String> paramMap = new HashMap<>(10);
						paramMap.put("ENTSAVE_PERMLOG", "1");
						paramMap.put("permlog_op", "save");
						paramMap.put("permlog_opbtn", ResManager.loadKDString("权限导入", "PermDataMigrationNewUtils_4", "bos-mservice-permission"));
						paramMap.put("permlog_interfacemethod", "kd.bos.permission.util.PermDataMigrationNewUtils.importComRolesJson");
						paramMap.put("permlog_busitype", permLogBusiType);
						paramMap.put("permlog_formnum", "perm_datamigration");
						paramMap.put("currbizappid", "0XWTKVOQW+ML");
						PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(paramMap, null, null, null, null, null);
						permLogReq.setBusiFrom(ResManager.loadKDString("权限移库：通用角色", "PermDataMigrationNewUtils_3", "bos-mservice-permission"));
						// The log is written inside the transaction, so a failure here also rolls
						// back this role and counts it as an error.
						comRoleService.saveOrDelPermLog(permLogReq, Sets.newHashSet(successId), roleIdSaveDiffMap, preData);
					}
					// This is reached only when every save and write above succeeded for this
					// role.
					successCount++;
				}catch (Exception e){
					String errorMes = String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n","PermDataMigrationValidator_0","bos-mservice-permission"),number,e.getMessage());
					mes.append(errorMes);
					logger.info(errorMes);
					errorCount ++;
					importResult.setAllSuccess(false);
					// The message is built from the exception text. Only the current role's work
					// is rolled back, and the roles already committed stay.
					h.markRollback();
				}
			}
		}
		// Roles that fail validation and roles whose transaction fails both count toward
		// errorCount.
		importResult.setSuccessCount(successCount);
		importResult.setErrorCount(errorCount);
		return importResult;
	}

	@Deprecated
	private void delRoleDrOldModelByRoleId(String successId) {
		DynamicObject[] roleDrsCol = BusinessDataServiceHelper.load("perm_roledatarules", "datarules",
				new QFilter[] { new QFilter("role", QCP.equals, successId) });
		if (roleDrsCol.length != 0) {
			List<Object> drsPks = new ArrayList<>(roleDrsCol.length);
			StringBuilder drsStr = new StringBuilder();
			for (DynamicObject roleDrs : roleDrsCol) {
				DynamicObject drsObj = roleDrs.getDynamicObject("datarules");
				if (drsObj != null) {
					Object id = drsObj.get("id");
					// drsStr holds the same ids joined by commas for the raw IN list. For example,
					// ids 7 and 9 give "7,9" once the trailing comma is removed.
					drsStr.append(id).append(",");
					drsPks.add(id);
				}
			}
			// Links that all lack their data-rule bill leave no bill to delete.
			if (drsStr.length() > 0) {
				drsStr.deleteCharAt(drsStr.length() - 1);
				DeleteServiceHelper.delete("perm_datarules",
						new QFilter[] { new QFilter("id", QCP.in, drsPks) });
				DB.execute(DBRoute.permission, "delete from t_perm_datarules_entry where fid in (" + drsStr + ')');
			}
			// The links are deleted even when none of them had a bill. This runs only when at
			// least one link was loaded.
			DeleteServiceHelper.delete("perm_roledatarules",
					new QFilter[] { new QFilter("role", QCP.equals, successId) });
		}
	}

	private static void setComRoleNewDrPrPerm(ComRole comRole, String successId) {
		// Nothing is written for an empty or null set.
		Set<NewDrPrPerm> newDrPrPermSet = comRole.getNewDrPrPermSet();
		if (CollectionUtils.isEmpty(newDrPrPermSet)) {
			return;
		}

		boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
		if (hasEnableRoleDataRuleNewModel) {
			// Increment mode is used here. importData has already deleted the role's
			// perm_roledatarule_prop rows, so the role starts with none.
			DataRuleCache.roleAssignDataRuleProp(successId, new ArrayList<>(newDrPrPermSet), AssignModEnum.ASSIGNMODE_INCREMENT);
		} else {
			setComRoleNewDrPrPermDeprecated(successId, newDrPrPermSet);
		}

	}

	@Deprecated
	private static void setComRoleNewDrPrPermDeprecated(String successId, Set<NewDrPrPerm> newDrPrPermSet) {
		// In importData this runs after setComRoleNewDrPerm, so the link that step saved for the
		// role is loaded here. The property rules are then appended to that link's data-rules bill
		// instead of going into a second bill.
		DynamicObject roleDataRulesObj = BusinessDataServiceHelper.loadSingle("perm_roledatarules",
				new QFilter[] { new QFilter("role", QCP.equals, successId) });
		if (roleDataRulesObj == null) {
			roleDataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_roledatarules");
			roleDataRulesObj.set("role", successId);
			PermMigrationHelper.setUnimportantInfo(roleDataRulesObj, false);
		}
		// 设置角色分配方案信息
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		DynamicObject dataRulesObj = roleDataRulesObj.getDynamicObject("datarules");
		if (dataRulesObj == null) {
			dataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_datarules");
			String roleDataRuleNum = successId + "_" + sdf.format(new Date());
			dataRulesObj.set("number", roleDataRuleNum);
			dataRulesObj.set("name", roleDataRuleNum);
			dataRulesObj.set("enable", "1");
			PermMigrationHelper.setUnimportantInfo(dataRulesObj, true);
		}

		DynamicObjectCollection dataRulesEntryCol = dataRulesObj.getDynamicObjectCollection("entryentity");
		DynamicObjectType dataRulesEntryType = dataRulesEntryCol.getDynamicObjectType();
		for (NewDrPrPerm newDrPrPerm : newDrPrPermSet) {
			// 设置策略实体分录信息
			String drNum = newDrPrPerm.getDataRuleName();
			// The rule is looked up by number. validate has already confirmed that it exists.
			DynamicObject drObj = QueryServiceHelper.queryOne("perm_datarule", "id",
					new QFilter[] { new QFilter("number", QCP.in, drNum) });
			// perm_datarule 不为空，因为已校验
			Long drId = drObj.getLong("id");
			String appNum = newDrPrPerm.getAppNumber();
			String appId = PermMigrationHelper.getAppIdByAppNum(appNum);
			String entityNum = newDrPrPerm.getEntityNumber();

			// Each imported property rule gets its own bill entry and its own generated
			// perm_datarule.
			DynamicObject dataRulesEntry = new DynamicObject(dataRulesEntryType);
			dataRulesEntry.set("bizapp", appId);
			dataRulesEntry.set("entity", entityNum);

			// 设置策略分录信息
			DynamicObject dataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
			// The entry count keeps the numbers of rules made within one millisecond apart.
			String dataRuleNum = successId + "_" + sdf.format(new Date()) + "_" + dataRulesEntryCol.size();
			// The number and the name are the same generated string. For role 100 and an entry
			// count of 2, it is 100_, then the 17-digit timestamp, then _2.
			dataRuleObj.set("number", dataRuleNum);
			dataRuleObj.set("name", dataRuleNum);
			dataRuleObj.set("bizapp", appId);
			dataRuleObj.set("entity", entityNum);
			dataRuleObj.set("enable", "1");
			PermMigrationHelper.setUnimportantInfo(dataRuleObj, true);
			// 非个人数据责任到人
			dataRuleObj.set("isdetail", false);

			// 设置属性分录的信息
			DynamicObjectCollection dataRulePropCol = dataRuleObj.getDynamicObjectCollection("entryentity_prop");
			DynamicObjectType dataRulePropType = dataRulePropCol.getDynamicObjectType();
			// The generated rule holds a single property row, which points by id to the imported
			// rule for this key and target entity.
			DynamicObject dataRuleProp = new DynamicObject(dataRulePropType);
			dataRuleProp.set("propkey", newDrPrPerm.getPropKey());
			dataRuleProp.set("propent", newDrPrPerm.getPropEntNum());
			dataRuleProp.set("propdatarule", drId);
			dataRulePropCol.add(dataRuleProp);

			// 先保存个人数据规则
			SaveServiceHelper.save(new DynamicObject[] { dataRuleObj });
			// 设置策略实体分录信息
			dataRulesEntry.set("datarule", dataRuleObj);
			dataRulesEntryCol.add(dataRulesEntry);

		}
		// 保存数据规则主单据
		SaveServiceHelper.save(new DynamicObject[] { dataRulesObj });
		// 设置角色分配方案信息
		roleDataRulesObj.set("datarules", dataRulesObj);
		SaveServiceHelper.save(new DynamicObject[] { roleDataRulesObj });
	}

	private static void setComRoleNewDrPerm(ComRole comRole, String successId) {
		// Nothing is written for an empty or null set.
		Set<NewDrPerm> newDrPermSet = comRole.getNewDrPermSet();
		if (CollectionUtils.isEmpty(newDrPermSet)) {
			return;
		}
		boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
		if (hasEnableRoleDataRuleNewModel) {
			// Increment mode is used here. importData has already deleted the role's
			// perm_roledatarule rows.
			DataRuleCache.roleAssignDataRule(successId, new ArrayList<>(newDrPermSet), AssignModEnum.ASSIGNMODE_INCREMENT);
		} else {
			setComRoleDrPermDeprecated(successId, newDrPermSet);
		}
	}

	@Deprecated
	private static void setComRoleDrPermDeprecated(String successId, Set<NewDrPerm> newDrPermSet) {
		// A new link is always created here, unlike the property writer, which reuses an existing
		// link. importData has already deleted the role's old links.
		DynamicObject roleDataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_roledatarules");
		roleDataRulesObj.set("role", successId);
		PermMigrationHelper.setUnimportantInfo(roleDataRulesObj, false);
		// 设置角色分配方案信息
		DynamicObject dataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_datarules");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// The bill number is the role id, an underscore and the current millisecond timestamp.
		String dataRulesNum = successId + "_" + sdf.format(new Date());
		dataRulesObj.set("number", dataRulesNum);
		dataRulesObj.set("name", dataRulesNum);
		dataRulesObj.set("enable", "1");
		PermMigrationHelper.setUnimportantInfo(dataRulesObj, true);

		DynamicObjectCollection dataRulesEntryCol = dataRulesObj.getDynamicObjectCollection("entryentity");
		DynamicObjectType dataRulesEntryType = dataRulesEntryCol.getDynamicObjectType();
		for (NewDrPerm newDrPerm : newDrPermSet) {
			// 设置策略实体分录信息
			String drNum = newDrPerm.getDataRuleName();
			DynamicObject drObj = QueryServiceHelper.queryOne("perm_datarule", "id",
					new QFilter[] { new QFilter("number", QCP.in, drNum) });
			// perm_datarule 不为空，因为已校验
			Long drId = drObj.getLong("id");
			String appNum = newDrPerm.getAppNumber();
			String appId = PermMigrationHelper.getAppIdByAppNum(appNum);
			String entityNum = newDrPerm.getEntityNumber();

			DynamicObject dataRulesEntry = new DynamicObject(dataRulesEntryType);
			dataRulesEntry.set("bizapp", appId);
			dataRulesEntry.set("entity", entityNum);

			// 设置策略分录信息
			DynamicObject dataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
			// The entry count keeps the numbers of rules made within one millisecond apart.
			String dataRuleNum = successId + "_" + sdf.format(new Date()) + "_" + dataRulesEntryCol.size();
			// The number and the name are the role id, the timestamp and the current entry count.
			// The count keeps rules made in the same millisecond distinct.
			dataRuleObj.set("number", dataRuleNum);
			dataRuleObj.set("name", dataRuleNum);
			dataRuleObj.set("bizapp", appId);
			dataRuleObj.set("entity", entityNum);
			dataRuleObj.set("enable", "1");
			PermMigrationHelper.setUnimportantInfo(dataRuleObj, true);
			// 非个人数据责任到人
			dataRuleObj.set("isdetail", false);

			// 设置策略规则分录信息
			DynamicObjectCollection dataRuleEntryCol = dataRuleObj.getDynamicObjectCollection("entryentity");
			DynamicObjectType dataRuleEntryType = dataRuleEntryCol.getDynamicObjectType();
			DynamicObject dataRuleEntry = new DynamicObject(dataRuleEntryType);
			// The permission item is looked up by number, the same way the rule is.
			DynamicObject permItemObj = QueryServiceHelper.queryOne("perm_permitem", "id",
					new QFilter[] { new QFilter("number", QCP.in, newDrPerm.getPermItemNumber()) });
			// perm_permitem 不为空，因为已校验
			dataRuleEntry.set("permitem", permItemObj.get("id"));
			// Each generated rule has one entry, which pairs the imported permission item with the
			// imported data rule by id.
			dataRuleEntry.set("datarule", drId);
			dataRuleEntryCol.add(dataRuleEntry);

			// 先保存个人数据规则
			SaveServiceHelper.save(new DynamicObject[] { dataRuleObj });
			// 设置策略实体分录信息
			dataRulesEntry.set("datarule", dataRuleObj);
			dataRulesEntryCol.add(dataRulesEntry);

		}
		// 保存数据规则主单据
		SaveServiceHelper.save(new DynamicObject[] { dataRulesObj });
		// 设置角色分配方案信息
		roleDataRulesObj.set("datarules", dataRulesObj);
		// The link is saved last, after the rules and the bill it depends on.
		SaveServiceHelper.save(new DynamicObject[] { roleDataRulesObj });
	}

	private static void setComRoleFieldPerm(ComRole comRole, String successId) {
		Set<FieldPerm> fieldPermSet = comRole.getFieldPermSet();
		if (CollectionUtils.isEmpty(fieldPermSet)) {
			return;
		}
		// This is normally absent because importData deleted the role's links. A new link is then
		// created on the first field-permission rule.
		DynamicObject roleFieldPerm =
				BusinessDataServiceHelper.loadSingle("perm_rolefieldperm", new QFilter[] { new QFilter("role", QCP.equals, successId) });
		DynamicObject fieldPermObj = null;
		List<DynamicObject> fieldSchemeList = new ArrayList<>(fieldPermSet.size());
		// Only the first field-permission number is looked up. Every later rule joins that same
		// bill whatever its own number is, so one role gets at most one field-permission bill.
		boolean fieldPermObjQueryed = false;
		for (FieldPerm fieldPerm : fieldPermSet) {
			String appNum = fieldPerm.getAppNumber();
			String appId = PermMigrationHelper.getAppIdByAppNum(appNum);
			String entityNumber = fieldPerm.getEntityNumber();
			String fieldPermNum = fieldPerm.getFieldPermNumber();
			if (StringUtils.isNotEmpty(fieldPermNum)) {
				if (roleFieldPerm == null) {
					roleFieldPerm = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldperm");
					roleFieldPerm.set("role", successId);
				}
				if (!fieldPermObjQueryed) {
					fieldPermObj = BusinessDataServiceHelper.loadSingle("perm_fieldperm", new QFilter[] { new QFilter("number", QCP.equals, fieldPermNum) });
					fieldPermObjQueryed = true;
				}
				// If a bill with that number already exists, the rules are appended to its
				// fieldrule rows. Otherwise a new bill with that number is created.
				if (fieldPermObj == null) {
					fieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
					fieldPermObj.set("number", fieldPermNum);
				}
				DynamicObjectCollection fieldRuleCol = fieldPermObj.getDynamicObjectCollection("fieldrule");
				DynamicObjectType entryObjType = fieldRuleCol.getDynamicObjectType();
				DynamicObject entryObj = new DynamicObject(entryObjType);
				entryObj.set("bizapp", appId);
				entryObj.set("entitytype", entityNumber);
				entryObj.set("fieldname", fieldPerm.getFieldName());
				entryObj.set("rowcondition", fieldPerm.getControlMode());
				// Each rule becomes a fieldrule row with the app id, the entity number, the field
				// name and the control mode.
				fieldRuleCol.add(entryObj);
			} else {
				// In this branch fieldName holds the scheme number. Each scheme entry yields its
				// own perm_rolefieldscheme row, with the scheme id looked up by number.
				String fieldSchemeNum = fieldPerm.getFieldName();
				DynamicObject roleFieldScheme = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldscheme");
				roleFieldScheme.set("role", successId);
				DynamicObject fieldSchemeObj = QueryServiceHelper.queryOne("perm_fieldscheme", "id",
						new QFilter[] { new QFilter("number", QCP.in, fieldSchemeNum) });
				roleFieldScheme.set("fps", fieldSchemeObj.get("id"));
				roleFieldScheme.set("app", appId);
				roleFieldScheme.set("ent", entityNumber);
				fieldSchemeList.add(roleFieldScheme);
			}
		}
		// The bill is saved first so its id exists when the link is saved. roleFieldPerm is
		// non-null here, because the branch that sets fieldPermObj also creates the link.
		if (fieldPermObj != null) {
			SaveServiceHelper.save(new DynamicObject[] { fieldPermObj });
			roleFieldPerm.set("fieldperm", fieldPermObj.get("id"));
			SaveServiceHelper.save(new DynamicObject[] { roleFieldPerm });
		}
		// All scheme links are saved in one batch after the loop.
		if (!fieldSchemeList.isEmpty()) {
			SaveServiceHelper.save(fieldSchemeList.toArray(new DynamicObject[0]));
		}
	}



}
