/*
 * Exports business roles (perm_busirole records) to a JSON document and imports such a document
 * back, creating or overwriting roles matched by number. generateJson loads records by id and
 * turns the group, common roles, granted and forbidden permission items and organization
 * dimensions into BusiRole beans that refer to everything by number instead of by id, and adds the
 * source system's user type map. importData parses that document and runs validate on each role
 * against both user type maps. It then resolves numbers back to local ids, rebuilds each entry
 * collection from scratch and saves every role in its own transaction, writing before and after
 * images to the permission log when logging is enabled. Success and failure counts, plus the
 * caller's message builder, come back in an ImportResult.
 */
package kd.bos.permission.migration.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigrationHelper;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.BusiRoleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据导入导出 业务角色 实体bean
 *
 */
public class BusiRoleMigration implements PermMigratedBean {

    /**
     * 产生json字符串
     *
     * @param exportDataIds
     * @return
     */
    @Override
    public String generateJson(Set<Object> exportDataIds) {
        // Ids arrive as plain objects and go through their string form to Long, so "123" and 123L
        // both become 123L; a value that is not numeric throws NumberFormatException here.
        Object[] exportDataIdsArr = exportDataIds.stream().map(item -> Long.parseLong(item + ""))
                .toArray();
        DynamicObject[] busiRoleObjs = BusinessDataServiceHelper.load(exportDataIdsArr,
                EntityMetadataCache.getDataEntityType("perm_busirole"));
        // When nothing loads, an empty string is returned instead of a JSON object with empty
        // lists.
        if (busiRoleObjs.length == 0) {
            logger.info("BusiRoleMigration.generateJson: busiRoleObjs.length == 0");
            return "";
        }
        // The list gets one bean per loaded record, so its size follows busiRoleObjs rather than
        // the requested id count.
        List<BusiRole> busiRoles = new ArrayList<>(exportDataIds.size());
        for (DynamicObject busiRoleObj : busiRoleObjs) {
            BusiRole busiRole = new BusiRole();
            busiRole.setNumber(busiRoleObj.getString("number"));
            busiRole.setName(busiRoleObj.getString("name"));
            busiRole.setType(busiRoleObj.getString("usertype"));
            busiRole.setRemark(busiRoleObj.getString("description"));

            // The group is packed as "number|name", e.g. number G01 and name Sales give
            // "G01|Sales"; importData splits on the pipe and uses the name only when it must
            // create the group.
            DynamicObject busiRoleGroupObj = busiRoleObj.getDynamicObject("group");
            if (busiRoleGroupObj != null) {
                busiRole.setGroupId(busiRoleGroupObj.getString("number") + "|"
                        + busiRoleGroupObj.getString("name"));
            }

            // Common roles are exported by number only; entries with an empty role reference are
            // dropped, and the set removes duplicates.
            DynamicObjectCollection busiRoleComRoleCol = busiRoleObj.getDynamicObjectCollection("role_entry");
            Set<String> comRoleNumSet = new HashSet<>(10);
            for (DynamicObject busiRoleComRoleObj : busiRoleComRoleCol) {
                DynamicObject comRoleObj = busiRoleComRoleObj.getDynamicObject("role_visible");
                if (comRoleObj != null) {
                    comRoleNumSet.add(comRoleObj.getString("number"));
                }
            }
            busiRole.setComRoleSet(comRoleNumSet);

            DynamicObjectCollection busiRolePermCol = busiRoleObj
                    .getDynamicObjectCollection("bizroleperm");
            Set<PermItem> bizrolePermSet = new HashSet<>(10);
            // A granted row is exported only when app, entity and permission item are all present,
            // because importData needs all three numbers to rebuild the entry.
            for (DynamicObject busiRolePermObj : busiRolePermCol) {
                DynamicObject appObj = busiRolePermObj.getDynamicObject("bizapp");
                if (appObj == null) {
                    continue;
                }
                DynamicObject entObj = busiRolePermObj.getDynamicObject("entitytype");
                if (entObj == null) {
                    continue;
                }
                DynamicObject permItemObj = busiRolePermObj.getDynamicObject("permitem");
                if (permItemObj != null) {
                    PermItem permItem = new PermItem();
                    permItem.setAppNumber(appObj.getString("number"));
                    permItem.setEntityNumber(entObj.getString("number"));
                    permItem.setPermItemNumber(permItemObj.getString("number"));
                    bizrolePermSet.add(permItem);
                }
            }
            busiRole.setBizrolePermSet(bizrolePermSet);

            DynamicObjectCollection busiRoleDisPermCol = busiRoleObj
                    .getDynamicObjectCollection("bizroledisperm");
            Set<PermItem> bizroleDisPermSet = new HashSet<>(10);
            // Same filtering as for granted rows, but reading the forbid-suffixed fields of the
            // forbidden-permission entries.
            for (DynamicObject busiRoleDisPermObj : busiRoleDisPermCol) {
                DynamicObject appObj = busiRoleDisPermObj.getDynamicObject("bizappforbid");
                if (appObj == null) {
                    continue;
                }
                DynamicObject entObj = busiRoleDisPermObj.getDynamicObject("entitytypeforbid");
                if (entObj == null) {
                    continue;
                }
                DynamicObject permItemObj = busiRoleDisPermObj.getDynamicObject("permitemforbid");
                if (permItemObj != null) {
                    PermItem permItem = new PermItem();
                    permItem.setAppNumber(appObj.getString("number"));
                    permItem.setEntityNumber(entObj.getString("number"));
                    permItem.setPermItemNumber(permItemObj.getString("number"));
                    bizroleDisPermSet.add(permItem);
                }
            }
            busiRole.setDisPermSet(bizroleDisPermSet);

            DynamicObjectCollection busiRoleDimCol = busiRoleObj
                    .getDynamicObjectCollection("org_entry");
            Set<Dim> dimSet = new HashSet<>(10);
            for (DynamicObject busiRoleDimObj : busiRoleDimCol) {
                DynamicObject dimNumObj = busiRoleDimObj.getDynamicObject("dim_num");
                if (dimNumObj == null) {
                    logger.info(
                            "BusiRoleMigration.generateJson: busiRoleDimObj.dim_num is null :"
                                    + busiRoleDimObj);
                    continue;
                }
                // dimentitynum names the entity that the row's dimension id belongs to; the
                // referenced record is queried once per row to get its number, and rows whose
                // record no longer exists are skipped.
                String dimType = busiRoleDimObj.getString("dimentitynum");
                DynamicObject dimObj = QueryServiceHelper.queryOne(dimType, "number",
                        new QFilter[]{new QFilter("id", "=", dimNumObj.get("id"))});
                if (dimObj == null) {
                    continue;
                }
                boolean isIncludeSub = busiRoleDimObj.getBoolean("isincludesuborg_visible");

                Dim dim = new Dim();
                dim.setDimNumber(dimObj.getString("number"));
                // 把bos自带维度类型变成我们自己的
                dim.setDimType(PermCommonUtil.getSuitableDimType(dimType)[0]);
                dim.setIncludeSub(isIncludeSub);
                dimSet.add(dim);
            }
            busiRole.setDimSet(dimSet);

            busiRoles.add(busiRole);
        }
        // The document shape is {"userTypeMap": ..., "busiRoles": [...]}, pretty-printed;
        // importData reads back exactly these two keys.
        Map<String, Object> map = new HashMap<>(2);
        // 一并导出源系统的用户类型映射，导入时比对
        map.put("userTypeMap", PermCommonUtil.getBosUserTypeMap());
        map.put("busiRoles", busiRoles);
        return JSON.toJSONString(map, SerializerFeature.PrettyFormat);
    }

    /**
     * 验证
     *
     * @param data
     * @param mes
     * @return
     */
    public boolean validate(Object data, StringBuilder mes, Map<Long, String> bosUserTypeMap,
                            Map<Long, String> sourceUserTypeMap) {
        // Every problem is collected in errorList instead of stopping at the first one, so a
        // failed role gets a single message that lists all its reasons.
        List<String> errorList = new ArrayList<>(10);
        BusiRole busiRole = (BusiRole) data;
        // A null mes is replaced by a local builder, so in that case the returned flag is the only
        // outcome the caller sees.
        if (mes == null) {
            mes = new StringBuilder();
        }
        String number = busiRole.getNumber();
        // 组织范围维度类型和编号，编号检查
        Set<Dim> dimSet = busiRole.getDimSet();
        // Dimension numbers are grouped by type so that each type costs one query, e.g. (T1,A),
        // (T1,B), (T2,C) give {T1:[A,B], T2:[C]}.
        Map<String, List<String>> dimTypeDimNumMap = new HashMap<>(10);
        for (Dim dim : dimSet) {
            String dimType = dim.getDimType();
            String dimNumber = dim.getDimNumber();
            List<String> dimNumbers = dimTypeDimNumMap.computeIfAbsent(dimType, key -> new ArrayList<>(10));
            dimNumbers.add(dimNumber);
        }
        // 没有维度就不用校验
        if (!dimTypeDimNumMap.isEmpty()) {
            // 判断维度类型是否存在
            boolean dimTypeNumExist = PermMigrationHelper.isDimTypeNumExist(number,
                    dimTypeDimNumMap.keySet(), errorList);
            // isDimTypeNumExist answers true even when it reports a missing type; the entity to
            // query comes from the type, so numbers of a missing type are not checked below.
            if (dimTypeNumExist) {
                for (Map.Entry<String, List<String>> entry : dimTypeDimNumMap.entrySet()) {
                    String dimTypeNum = entry.getKey();
                    List<String> dimNums = entry.getValue();
                    // Index 1 of the mapped array is the entity searched for the numbers, and
                    // index 3 supplies the wording used in the error message; generateJson uses
                    // index 0 as the exported type.
                    String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypeNum);
                    String bizObjectId = null == suitableDimType ? null : suitableDimType[1];
                    // 维度类型不存在或没有对应的业务对象时跳过编码校验
                    if (StringUtils.isNotEmpty(bizObjectId)) {
                        DynamicObjectCollection existDimCol = QueryServiceHelper.query(bizObjectId,
                                "number", new QFilter[]{new QFilter("number", "in", dimNums)});
                        // 根据query过滤明细数据。看看存不存在这个明细数据
                        Set<String> existDimNums = existDimCol.stream()
                                .map(item -> item.getString("number")).collect(Collectors.toSet());
                        // 取两个集合的差值
                        Sets.SetView<String> notExistDimNums = Sets.difference(new HashSet<>(dimNums),
                                existDimNums);
                        // Sets.difference is a view of requested numbers that were not found, e.g.
                        // requested [A,B,C] and found {A,C} give [B]; its toString "[B]" has the
                        // brackets cut off, leaving "B" for the message.
                        if (!notExistDimNums.isEmpty()) {
                            String notExistDimNumsStr = notExistDimNums.toString();
                            notExistDimNumsStr = notExistDimNumsStr.substring(1,
                                    notExistDimNumsStr.length() - 1);
                            errorList.add(String.format(
                                    ResManager.loadKDString("编码为 “%1$s” 的%2$s不存在",
                                            "PermDataMigrationValidator_14",
                                            "bos-mservice-permission", new Object[0]),
                                    notExistDimNumsStr, suitableDimType[3]));
                        }
                    }

                }
            }
        }

        // Numbers from granted and forbidden items are pooled into three sets, so each existence
        // check below runs once over both lists and a repeated number is checked once.
        Set<String> appNums = new HashSet<>(10);
        Set<String> entNums = new HashSet<>(10);
        Set<String> permItemNums = new HashSet<>(10);
        Set<String> comRoleSet = busiRole.getComRoleSet();
        busiRole.getBizrolePermSet().stream().forEach(item -> {
            appNums.add(item.getAppNumber());
            entNums.add(item.getEntityNumber());
            permItemNums.add(item.getPermItemNumber());
        });
        busiRole.getDisPermSet().stream().forEach(item -> {
            appNums.add(item.getAppNumber());
            entNums.add(item.getEntityNumber());
            permItemNums.add(item.getPermItemNumber());
        });

        // 判断用户类型
        String userTypeStr = busiRole.getType();
        // Both maps are passed because the type string was written by the source system, and the
        // exported map describes it in that system's terms.
        PermMigrationHelper.isUserTypeExist(number, userTypeStr, bosUserTypeMap, sourceUserTypeMap,
                errorList);
        // 判断通用角色存不存在
        PermMigrationHelper.isComRoleNumExist(number, comRoleSet, errorList);
        // 判断应用编码
        PermMigrationHelper.isAppNumExist(number, appNums, errorList);
        // 判断单据编码
        PermMigrationHelper.isEntityNumExist(number, entNums, errorList);
        // 判断权限项编码
        PermMigrationHelper.isPermItemNumExist(number, permItemNums, errorList);

        // Only now, after all checks have added their findings, does any single error reject the
        // whole role.
        if (errorList.size() > 0) {
            StringBuilder sb = appenSb(errorList);
            // The reasons from errorList are put into one localized line that starts with the role
            // number and ends with CRLF, so messages for several roles stack line by line in mes.
            mes.append(String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n",
                    "PermDataMigrationValidator_0", "bos-mservice-permission", new Object[0]),
                    number, sb.toString()));
            return false;
        }
        return true;
    }

    /**
     * 导入数据
     *
     * @param json
     * @param mes
     * @return
     */
    @Override
    public ImportResult importData(String json, StringBuilder mes) {
        // A raw Map is used because the two top-level values differ in type: an object for the
        // user type map and an array for the roles.
        Map map = JSON.parseObject(json, Map.class);
        // json里面的userType的字符串，不是数字
        Map<Long, String> sourceUserTypeMap = (Map<Long, String>) map.get("userTypeMap");
        // The array is bound to BusiRole beans, the same class generateJson serialized, so field
        // names must match between export and import.
        JSONArray busiRolesArr = (JSONArray) map.get("busiRoles");
        List<BusiRole> busiRoles = busiRolesArr.toJavaList(BusiRole.class);

        ImportResult importResult = new ImportResult();
        int successCount = 0;
        int errorCount = 0;

        // The caller's builder is shared with the result, so every message appended later during
        // validation or saving is visible through importResult.
        importResult.setErrorMes(mes);
        Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
        // Roles are handled independently: a failure only bumps errorCount and clears allSuccess,
        // and the loop continues with the next role.
        for (BusiRole busiRole : busiRoles) {
            if (!validate(busiRole, mes, bosUserTypeMap, sourceUserTypeMap)) {
                errorCount++;
                importResult.setAllSuccess(false);
                continue;
            }
            String number = busiRole.getNumber();
            // The role number is the match key: an existing role with the same number is
            // overwritten in place; otherwise a new object is created carrying that number.
            DynamicObject busiRoleObj = BusinessDataServiceHelper.loadSingle("perm_busirole",
                    new QFilter[]{new QFilter("number", "=", number)});
            //保存前映像，可能为新增
            String mainId = "";
            // mainId stays empty for a new role; later it decides both whether a pre-image is
            // taken and which log business type is recorded.
            if (busiRoleObj == null) {
                busiRoleObj = BusinessDataServiceHelper.newDynamicObject("perm_busirole");
                busiRoleObj.set("number", number);
            } else {
                mainId = busiRoleObj.getPkValue() + "";
            }
            Map<String, Object> preData = new HashMap<>(1);
            // The pre-image is only taken for an existing role with logging on; a new role is
            // logged against the empty map created above.
            if (PermCommonUtil.isEnablePermLog() && !"".equals(mainId)) {
                preData = PermBusiRoleLogHelper.busiRoleEventImage(Sets.newHashSet(mainId), false, true);
            }

            busiRoleObj.set("name", busiRole.getName());
            busiRoleObj.set("usertype", busiRole.getType());
            busiRoleObj.set("description", busiRole.getRemark());

            // Imported roles are always enabled, since no enable state is exported by
            // generateJson.
            busiRoleObj.set("enable", "1");
            PermMigrationHelper.setUnimportantInfo(busiRoleObj, true);

            String groupInfo = busiRole.getGroupId();
            // An empty group value clears any group the existing role had, through the else branch
            // below.
            if (StringUtils.isNotEmpty(groupInfo)) {
                // 分组信息格式为 编码|名称，分组不存在时新建
                String[] split = groupInfo.split("\\|");
                String busiRoleGrpNum = split[0];
                DynamicObject busiRoleGrpObj = QueryServiceHelper.queryOne("perm_busirolegroup",
                        "id", new QFilter[]{new QFilter("number", "=", busiRoleGrpNum)});
                // Groups are matched by number only; an existing group keeps its own name even if
                // the imported name differs.
                if (busiRoleGrpObj != null) {
                    busiRoleObj.set("group", busiRoleGrpObj.get("id"));
                } else {
                    // A missing group is created as a top-level leaf whose longnumber equals its
                    // number, and it is saved before the role's transaction opens, so the role can
                    // point to its new id.
                    String busiRoleGrpName = split[1];
                    DynamicObject newBusiRoleGrpObj = BusinessDataServiceHelper
                            .newDynamicObject("perm_busirolegroup");
                    newBusiRoleGrpObj.set("number", busiRoleGrpNum);
                    newBusiRoleGrpObj.set("name", busiRoleGrpName);
                    PermMigrationHelper.setUnimportantInfo(newBusiRoleGrpObj, true);
                    newBusiRoleGrpObj.set("enable", "1");
                    newBusiRoleGrpObj.set("level", 1);
                    newBusiRoleGrpObj.set("isleaf", true);
                    newBusiRoleGrpObj.set("longnumber", busiRoleGrpNum);

                    Object[] successIds = SaveServiceHelper
                            .save(new DynamicObject[]{newBusiRoleGrpObj});
                    busiRoleObj.set("group", successIds[0]);
                }
            } else {
                busiRoleObj.set("group", null);
            }

            DynamicObjectCollection busiRoleComRoleCol = busiRoleObj
                    .getDynamicObjectCollection("role_entry");
            // Each entry collection is cleared before being refilled, so an import replaces a
            // role's entries instead of merging them with what was there.
            busiRoleComRoleCol.clear();
            DynamicObjectType comRoleEntryType = busiRoleComRoleCol.getDynamicObjectType();

            Set<String> comRoleSet = busiRole.getComRoleSet();
            // One "in" query resolves all common-role numbers; a number with no matching perm_role
            // record simply yields no entry.
            DynamicObjectCollection comRoleCol = QueryServiceHelper.query("perm_role", "id",
                    new QFilter[]{new QFilter("number", "in", comRoleSet)});
            for (DynamicObject comRoleObj : comRoleCol) {
                DynamicObject comRoleEntryObj = new DynamicObject(comRoleEntryType);
                comRoleEntryObj.set("role_visible", comRoleObj.get("id"));
                busiRoleComRoleCol.add(comRoleEntryObj);
            }

            DynamicObjectCollection busiRolePermCol = busiRoleObj
                    .getDynamicObjectCollection("bizroleperm");
            busiRolePermCol.clear();
            DynamicObjectType busiRolePermEntryType = busiRolePermCol.getDynamicObjectType();
            Set<PermItem> busiRolePermSet = busiRole.getBizrolePermSet();
            for (PermItem busiRolePerm : busiRolePermSet) {
                DynamicObject busiRolePermEntryObj = new DynamicObject(busiRolePermEntryType);
                String appNum = busiRolePerm.getAppNumber();
                // The app is stored by id looked up from its number, while the entity type field
                // is set with the exported number itself, without any lookup.
                busiRolePermEntryObj.set("bizapp", PermMigrationHelper.getAppIdByAppNum(appNum));
                busiRolePermEntryObj.set("entitytype", busiRolePerm.getEntityNumber());
                // One query per item resolves the permission item id; the line after it assumes
                // the item exists, which validate's permission item check is there to establish.
                DynamicObject permItemObj = QueryServiceHelper.queryOne("perm_permitem", "id",
                        new QFilter[]{new QFilter("number", "=", busiRolePerm.getPermItemNumber())});
                busiRolePermEntryObj.set("permitem", permItemObj.get("id"));
                busiRolePermCol.add(busiRolePermEntryObj);
            }

            DynamicObjectCollection busiRoleDisPermCol = busiRoleObj
                    .getDynamicObjectCollection("bizroledisperm");
            busiRoleDisPermCol.clear();
            DynamicObjectType busiRoleDisPermEntryType = busiRoleDisPermCol.getDynamicObjectType();
            Set<PermItem> busiRoleDisPermSet = busiRole.getDisPermSet();
            for (PermItem busiRoleDisPerm : busiRoleDisPermSet) {
                DynamicObject busiRoleDisPermEntryObj = new DynamicObject(
                        busiRoleDisPermEntryType);
                String appNum = busiRoleDisPerm.getAppNumber();
                busiRoleDisPermEntryObj.set("bizappforbid",
                        PermMigrationHelper.getAppIdByAppNum(appNum));
                // The forbidden entries mirror the granted ones, using the forbid-suffixed fields
                // of their own entry type.
                busiRoleDisPermEntryObj.set("entitytypeforbid", busiRoleDisPerm.getEntityNumber());
                DynamicObject permItemObj = QueryServiceHelper.queryOne("perm_permitem", "id",
                        new QFilter[]{
                                new QFilter("number", "=", busiRoleDisPerm.getPermItemNumber())});
                busiRoleDisPermEntryObj.set("permitemforbid", permItemObj.get("id"));
                busiRoleDisPermCol.add(busiRoleDisPermEntryObj);
            }

            DynamicObjectCollection busiRoleDimCol = busiRoleObj
                    .getDynamicObjectCollection("org_entry");
            busiRoleDimCol.clear();
            DynamicObjectType busiRoleDimEntryType = busiRoleDimCol.getDynamicObjectType();
            Set<Dim> busiRoleDimSet = busiRole.getDimSet();
            for (Dim busiRoleDim : busiRoleDimSet) {
                DynamicObject busiRoleDimEntryObj = new DynamicObject(busiRoleDimEntryType);
                // Each dimension row is rebuilt by mapping the exported type to its entity (index
                // 1), then looking up the dimension's id by number inside that entity.
                busiRoleDimEntryObj.set("isincludesuborg_visible", busiRoleDim.getIncludeSub());

                String dimTypeNum = busiRoleDim.getDimType();
                String dimEntNum = PermCommonUtil.getSuitableDimType(dimTypeNum)[1];
                busiRoleDimEntryObj.set("dimentitynum", dimEntNum);
                String dimNumber = busiRoleDim.getDimNumber();
                Object dimId = QueryServiceHelper.queryOne(dimEntNum, "id",
                        new QFilter[]{new QFilter("number", "=", dimNumber)}).get("id");
                busiRoleDimEntryObj.set("dim_num", dimId);

                busiRoleDimCol.add(busiRoleDimEntryObj);
            }
            // Each role is saved in its own required transaction; an exception marks it for
            // rollback so the role save and its log writes are undone together, while other roles
            // are not affected.
            try (TXHandle txHandle = TX.required()) {
                try {
                    Object[] pkIds = SaveServiceHelper.save(new DynamicObject[]{busiRoleObj});
                    //保存后映像,可能为修改
                    if (pkIds.length == 1 && PermCommonUtil.isEnablePermLog()) {
                        // The save result is read as the saved DynamicObject, and its id, turned
                        // into a string, is the key for the post-image and the log maps.
                        String successId = ((DynamicObject) pkIds[0]).get("id") + "";
                        Map<String, Object> afterData = PermBusiRoleLogHelper.busiRoleEventImage(
                                Sets.newHashSet(successId), true, true);
                        BusiRoleService busiRoleService = (BusiRoleService) PermServiceFactory
                                .getService("BusiRoleService");
                        // The change set between the pre-image and the post-image is stored under
                        // the role id and passed to saveOrDelPermLog together with preData.
                        Map<String, Map<String, Object>> busiRoleIdSaveDiffMap = new HashMap<>(1);
                        busiRoleIdSaveDiffMap.put(successId,
                                busiRoleService.getSaveDiffMap(successId, preData, afterData));

                        //保存权限日志
                        String permLogBusiType = "".equals(mainId) ? "busirole_role_add_save"
                                : "busirole_role_modify_save";
                        Map<String, String> paramMap = new HashMap<>(10);
                        paramMap.put("ENTSAVE_PERMLOG", "1");
                        paramMap.put("permlog_op", "save");
                        paramMap.put("permlog_opbtn",
                                ResManager.loadKDString("权限导入",
                                        "PermDataMigrationNewUtils_4",
                                        "bos-mservice-permission", new Object[0]));
                        paramMap.put("permlog_interfacemethod",
                                "kd.bos.permission.util.PermDataMigrationNewUtils.importBusiRolesJson");
                        paramMap.put("permlog_busitype", permLogBusiType);
                        paramMap.put("permlog_formnum", "perm_datamigration");
                        paramMap.put("currbizappid", "0XWTKVOQW+ML");
                        PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(paramMap, null, null, null, null, null);
                        permLogReq.setBusiFrom(ResManager.loadKDString("权限移库：业务角色",
                                "PermDataMigrationNewUtils_8",
                                "bos-mservice-permission", new Object[0]));
                        busiRoleService.saveOrDelPermLog(
                                permLogReq, Sets.newHashSet(successId), busiRoleIdSaveDiffMap, preData);
                    }
                    // A role counts as a success only after saving and, when enabled, logging
                    // finished without an exception.
                    successCount++;
                } catch (Exception e) {
                    String msg = String.format(
                            ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n",
                                    "PermDataMigrationValidator_0",
                                    "bos-mservice-permission", new Object[0]),
                            number, e.getMessage());
                    mes.append(msg);
                    logger.info(msg);
                    errorCount++;
                    importResult.setAllSuccess(false);
                    txHandle.markRollback();
                }
            }
        }

        // Each role reaches exactly one of the two increments (validation failure, save exception
        // or success), so the two counts add up to the number of roles in the document.
        importResult.setSuccessCount(successCount);
        importResult.setErrorCount(errorCount);
        return importResult;
    }
}
