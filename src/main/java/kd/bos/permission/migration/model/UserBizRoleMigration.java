/*
 * Exports and imports assignments of users to business roles for permission migration.
 * generateJson reads the selected perm_userbizrole rows and writes each one's user number,
 * business role number and validity dates as a pretty-printed JSON array. importData parses such
 * an array and checks each entry with validate. It then creates or updates the matching assignment
 * in its own transaction, clears the user's form, data-rule and login-organisation caches, and
 * reassigns licenses. When permission logging is on, each role's user set is captured before its
 * first change and compared after all rows, giving one add/delete log per changed role. The shared
 * mes builder collects every error text.
 */
package kd.bos.permission.migration.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigrationHelper;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

public class UserBizRoleMigration implements PermMigratedBean {
    @Override
    public String generateJson(Set<Object> exportDataIds) {
        // Each id is turned into text and parsed with Long.parseLong, so every export id must be
        // numeric text or a NumberFormatException is thrown. The dotted fields read the user and
        // role numbers through their references, because numbers rather than ids are what survive
        // migration.
        DynamicObjectCollection userBizRoleObjCol = QueryServiceHelper.query("perm_userbizrole", "user.number,bizrole.number,starttime,endtime", new QFilter[]{new QFilter("id", "in", exportDataIds.stream().map(k -> Long.parseLong(k + "")).collect(Collectors.toList()))});
        if (userBizRoleObjCol.size() == 0) {
            logger.info("UserBizRoleMigration.generateJson: userBizRoleObjCol.size() == 0");
            // With no matching rows the result is an empty string rather than an empty JSON array.
            return "";
        }
        List<UserBusiRole> userBusiRoles = new ArrayList(10);
        for (DynamicObject userBizRoleObj : userBizRoleObjCol) {
            UserBusiRole userBusiRole = new UserBusiRole();
            userBusiRole.setUserNumber(userBizRoleObj.getString("user.number"));
            userBusiRole.setBusiRoleNumber(userBizRoleObj.getString("bizrole.number"));
            userBusiRole.setStartTime(userBizRoleObj.getDate("starttime"));
            userBusiRole.setEndTime(userBizRoleObj.getDate("endtime"));
            userBusiRoles.add(userBusiRole);
        }
        // The list order follows the query result, and start and end times are written as fastjson
        // serialises Date values.
        return JSON.toJSONString(userBusiRoles, new SerializerFeature[]{SerializerFeature.PrettyFormat});
    }

    @Override
    public boolean validate(Object data, StringBuilder mes) {
        List<String> errorList = new ArrayList(10);
        UserBusiRole userBusiRole = (UserBusiRole) data;
        // With a null mes a local builder is used, so the caller then learns only the boolean
        // result.
        if (mes == null) {
            mes = new StringBuilder();
        }
        String busiRoleNumber = userBusiRole.getBusiRoleNumber();
        String userNumber = userBusiRole.getUserNumber();
        if (!QueryServiceHelper.exists("perm_busirole", new QFilter[]{new QFilter("number", "=", busiRoleNumber)})) {
            errorList.add(String.format(ResManager.loadKDString("编码为 “%1$s” 的业务角色不存在", "PermDataMigrationValidator_15", "bos-mservice-permission", new Object[0]), busiRoleNumber));
        }
        if (!QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("number", "=", userNumber)})) {
            errorList.add(String.format(ResManager.loadKDString("工号为 “%1$s” 的用户不存在", "PermDataMigrationValidator_13", "bos-mservice-permission", new Object[0]), userNumber));
        }
        if (errorList.size() > 0) {
            StringBuilder sb = appenSb(errorList);
            // Each failure message ends with CRLF, so messages from many rows stack one per line
            // in the shared builder.
            mes.append(String.format(ResManager.loadKDString("[业务角色编码 “%1$s” ,用户编码 “%2$s” ]的数据导入失败：%3$s。\r\n", "PermDataMigrationValidator_16", "bos-mservice-permission", new Object[0]), busiRoleNumber, userNumber, sb.toString()));
            return false;
        }
        return true;
    }

    @Override
    public ImportResult importData(String json, StringBuilder mes) {
        List<UserBusiRole> userBusiRoles = JSON.parseArray(json, UserBusiRole.class);
        // busiRoleIdNameMap keeps each touched role's name for the log entries written after the
        // loop.
        Map<Long, String> busiRoleIdNameMap = new HashMap<>(10);
        // busiRoleIdPreDataMap maps a role id to its user set as it was before this import touched
        // it. It is filled only when permission logging is enabled.
        Map<Long, Set<BizRoleUser>> busiRoleIdPreDataMap = new HashMap<>(10);
        // 语言环境
        String langStr = RequestContext.get().getLang().name();
        ImportResult importResult = new ImportResult();
        // Each parsed entry adds exactly one to successCount or to errorCount.
        int successCount = 0, errorCount = 0;
        importResult.setErrorMes(mes);
        // A blank json parses to null: there is nothing to import.
        if (userBusiRoles == null) {
            return importResult;
        }
        for (UserBusiRole userBusiRole : userBusiRoles) {
            // 数据校验
            if (!this.validate(userBusiRole, mes)) {
                errorCount++;
                importResult.setAllSuccess(false);
                continue;
            }
            Set<Long> changedUserIdSet = new HashSet<>(1);
            String busiRoleNumber = userBusiRole.getBusiRoleNumber();
            // validate has just confirmed the number exists, so busiRoleObj is expected to be
            // non-null here.
            DynamicObject busiRoleObj = QueryServiceHelper.queryOne("perm_busirole", "id,name", new QFilter[]{new QFilter("number", "=", busiRoleNumber)});
            Long busiRoleId = busiRoleObj.getLong("id");
            // putIfAbsent keeps the name read for the first row of each role.
            busiRoleIdNameMap.putIfAbsent(busiRoleId, busiRoleObj.getString("name"));

            String userNumber = userBusiRole.getUserNumber();
            Long userId = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("number", "=", userNumber)}).getLong("id");
            changedUserIdSet.add(userId);
            // Looking up by the role and user pair makes the import an upsert: importing the same
            // pair again overwrites its dates instead of adding a second record.
            DynamicObject userBusiRoleObj = BusinessDataServiceHelper.loadSingle("perm_userbizrole", new QFilter[]{new QFilter("bizrole", "=", busiRoleId).and("user", "=", userId)});
            if (userBusiRoleObj == null) {
                userBusiRoleObj = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
                userBusiRoleObj.set("bizrole", busiRoleId);
                userBusiRoleObj.set("user", userId);
            }
            // 获取前数据
            if (PermCommonUtil.isEnablePermLog()) {
                // putIfAbsent captures the baseline only before the first save for a role. For
                // rows (R,u1) then (R,u2), the baseline is R's users before u1 was saved, so the
                // final comparison shows both additions.
                busiRoleIdPreDataMap.putIfAbsent(busiRoleId, PermBusiRoleHelper.getBizRoleUserSet(busiRoleId));
            }
            // 更新赋值后
            userBusiRoleObj.set("starttime", userBusiRole.getStartTime());
            userBusiRoleObj.set("endtime", userBusiRole.getEndTime());
            // Each row gets its own transaction, so a failure rolls back only that row's save and
            // the loop goes on.
            try (TXHandle txHandle = TX.required()) {
                try {
                    Object[] pkIds = SaveServiceHelper.save(new DynamicObject[]{userBusiRoleObj});
                    // changedUserIdSet always holds this row's user here, so the follow-up steps
                    // depend on the save returning exactly one key.
                    if (pkIds.length == 1 && CollectionUtils.isNotEmpty(changedUserIdSet)) {
                        List<Long> userIds = new ArrayList(changedUserIdSet);
                        // 清空用户表单缓存
                        FormConfigFactory.cancelShowFormRights(userIds);
                        // 查出业务角色作为分配用户角色
                        List<LogCommonRole> commonRoleList = PermBusiRoleLogHelper.getCommonRoleList(busiRoleId, langStr);
                        // Cache clearing for data rules and login organisations, and license
                        // reassignment, run only when the business role yields at least one common
                        // role.
                        if (!kd.bos.orm.util.CollectionUtils.isEmpty(commonRoleList)) {
                            Set<String> newDRAppEntityAllSet = new HashSet<>(1);
                            // 对应行权限规则
                            List<LogCommonRole> enabledCommonRoleList = commonRoleList.stream()
                                    .filter(commonRole -> "1".equals(commonRole.getEnable()))
                                    .collect(Collectors.toList());
                            for (LogCommonRole logCommonRole : enabledCommonRoleList) {
                                LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(logCommonRole.getRoleId(), langStr);
                                Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
                                newDRAppEntityAllSet.addAll(newDRAppEntitySet);
                            }
                            if (!kd.bos.orm.util.CollectionUtils.isEmpty(newDRAppEntityAllSet)) {
                                List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream()
                                        .map(x -> {
                                            // Entries have the form app|entity and are split at
                                            // the first bar only; "a|b|c" becomes key "a" with
                                            // value "b|c". Each map holds one pair so duplicate
                                            // apps stay separate.
                                            String[] split = x.split("\\|", 2);
                                            Map<String, String> map = new HashMap<>(2);
                                            map.put(split[0], split[1]);
                                            return map;
                                        })
                                        .collect(Collectors.toList());
                                FormConfigFactory.cancelShowFormDataRights(userIds, newDRAppEntityList);
                            }
                            // 清空登录组织
                            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdSet);
                            // 重新分配许可
                            Map<String, List<String>> appEntity = PermCommonUtil.getAppEntityByBizRole(busiRoleId);
                            // Licenses are regranted for the apps and entities the business role
                            // covers.
                            LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList(changedUserIdSet), appEntity);
                        }

                    }
                    // A row counts as a success once saved, even when the cache and license steps
                    // were skipped.
                    successCount++;
                } catch (Exception e) {
                    // The same message format as validate is used, with the exception text in
                    // place of the list of missing items.
                    String errorMes = String.format(ResManager.loadKDString("[业务角色编码 “%1$s” ,用户编码 “%2$s” ]的数据导入失败：%3$s。\r\n", "PermDataMigrationValidator_16", "bos-mservice-permission", new Object[0]), busiRoleNumber, userNumber, e.getMessage());
                    mes.append(errorMes);
                    logger.info(errorMes);
                    // The exception is not rethrown; marking rollback undoes this row's save when
                    // the handle closes.
                    txHandle.markRollback();
                    errorCount++;
                    importResult.setAllSuccess(false);
                }
            }

        }

        // Logging happens after all rows, so each role gets one log covering every change made to
        // it in this import.
        if (PermCommonUtil.isEnablePermLog()) {
            for (Map.Entry<Long, Set<BizRoleUser>> busiRoleIdPreData : busiRoleIdPreDataMap.entrySet()) {
                Long busiRoleId = busiRoleIdPreData.getKey();
                PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("busi_role_assignuser");
                // The after set is read now, so it reflects every saved row for the role;
                // rolled-back rows add nothing.
                Set<BizRoleUser> after = PermBusiRoleHelper.getBizRoleUserSet(busiRoleId);
                List<BizRoleUser> preList = new LinkedList<>(busiRoleIdPreData.getValue());
                List<BizRoleUser> afterList = new LinkedList<>(after);
                // delList and addList are the two one-sided differences of the before and after
                // lists, as their log keys show. With before {u1} and after {u1,u2}, del is empty
                // and add is {u2}.
                List<BizRoleUser> delList = ListUtil.removeAll(preList, afterList);
                List<BizRoleUser> addList = ListUtil.removeAll(afterList, preList);
                // Roles whose user set did not change, for example when only dates were rewritten,
                // get no log entry.
                if (CollectionUtils.isEmpty(delList) && CollectionUtils.isEmpty(addList)) {
                    continue;
                }
                Map<String, Object> logMap = new HashMap<>(2);
                logMap.put("del", delList);
                logMap.put("add", addList);
                logMap.put("langStr", langStr);
                try {
                    // The log payload is logMap written as JSON by Jackson and then compressed
                    // with StrUtil.compress.
                    PermMigrationHelper.addPermLog(permLogBusiType, null, null, null, busiRoleIdNameMap.get(busiRoleId), null,
                            ResManager.loadKDString("权限移库：业务角色与用户关系",
                                    "PermDataMigrationNewUtils_9", "bos-mservice-permission", new Object[0]),
                            StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));
                } catch (JsonProcessingException e) {
                    // A serialisation failure skips this role's log only; the import counts are
                    // not affected.
                    logger.info("PermDataMigrationNewUtils.importUserBizRolesJson.addPermLog: " + e.getMessage());
                }

            }
        }
        importResult.setSuccessCount(successCount);
        // errorCount counts rows that failed validation or whose save was rolled back.
        importResult.setErrorCount(errorCount);
        return importResult;
    }
}
