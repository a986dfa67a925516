/*
 * Supports permission data import: it looks up application ids by number, stamps audit fields on
 * new records, writes permission operation logs and checks that numbers referenced by imported
 * data exist. Most validators pass a target entity and a localized message to
 * isValidateDataNumsExist, which queries that entity for the given numbers and appends one message
 * listing the missing ones to the caller's errorList. The field, field-scheme, data-rule and
 * user-type checks run their own queries or metadata lookups instead. Every validator returns true
 * on each path, so callers learn of failures only by inspecting errorList afterwards.
 */
package kd.bos.permission.migration;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import joptsimple.internal.Strings;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Stateless static helpers; each call does its own query, and the only static member is the
 * logger.
 */
public class PermMigrationHelper {
    private static final Log log = LogFactory.getLog(PermMigrationHelper.class);

    /**
     * Returns an empty string, not null, when appNumber is empty or no business application has
     * that number.
     */
    public static String getAppIdByAppNum(String appNumber) {
        String appId = "";
        if (!StringUtils.isEmpty(appNumber)) {
            // Only the id column is fetched, and queryOne yields at most one row.
            DynamicObject appObj = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", appNumber)});
            if (appObj != null) {
                appId = appObj.getString("id");
            }
        }

        return appId;
    }

    /**
     * Fills the audit columns of a record about to be saved, in place, without persisting it.
     */
    public static void setUnimportantInfo(DynamicObject dynamicObject, boolean containStatus) {
        long currUserId = RequestContext.get().getCurrUserId();
        // One Date instance is used for both times, so a freshly stamped record has createtime
        // equal to modifytime.
        Date now = new Date();
        dynamicObject.set("creator", currUserId);
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifier", currUserId);
        dynamicObject.set("modifytime", now);
        // Status is written only on request, because some target entities may have no status
        // field.
        if (containStatus) {
            dynamicObject.set("status", "C");
        }

    }

    /**
     * Writes nothing unless permission logging is enabled; otherwise it wraps one row describing
     * an imported item into a BDLogInfo of the PERM type and hands it to BDLogHelper.
     */
    public static void addPermLog(PermLogBusiType permLogBusiType, String afterData, Object successPkId, String number, String name, String preData, String busiFrom, String diffContent) {
        if (PermCommonUtil.isEnablePermLog()) {
            Map<String, Object> map = new HashMap();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", busiFrom);
            // A null business type is logged as an empty string so the row never carries null
            // here.
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            // The cloud, app, form and interface fields are fixed, so every import log row points
            // at the same data migration form whatever the caller.
            map.put("cloud_id", "0QLCSO6KKZC9");
            map.put("app_id", "0XWTKVOQW+ML");
            map.put("form_identity", "perm_datamigration");
            map.put("opbtn", ResManager.loadKDString("权限导入", "PermDataMigrationNewUtils_4", "bos-mservice-permission", new Object[0]));
            map.put("interface_method", "kd.bos.permission.util.PermDataMigrationNewUtils.addPermLog");
            map.put("op_item_id", successPkId);
            map.put("op_item_number", number);
            map.put("op_item_name", name);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            map.put("diff_content", diffContent);
            List<Map<String, Object>> list = new ArrayList();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        }

    }

    /**
     * Validates a batch of numbers with one IN query against entityName and reports all missing
     * numbers in a single message; errorMes must contain a %1$s slot, which receives the
     * comma-separated list.
     */
    public static boolean isValidateDataNumsExist(String importDataNum, Set<String> validateDataNums, String entityName, List<String> errorList, String errorMes) {
        // A null or empty set needs no query and counts as valid.
        if (CollectionUtils.isEmpty(validateDataNums)) {
            return true;
        } else {
            DynamicObjectCollection existDataCol = QueryServiceHelper.query(entityName, "number", new QFilter[]{new QFilter("number", "in", validateDataNums)});
            Set<String> existDataNums = existDataCol.stream().map((k) -> {
                return k.getString("number");
            }).collect(Collectors.toSet());
            // Example: validateDataNums {A, B, C} with only A stored gives a difference of {B, C},
            // rendered as "[B, C]" and trimmed to "B, C" before formatting; the order follows the
            // iteration of validateDataNums.
            Sets.SetView<String> notExistDataNums = Sets.difference(validateDataNums, existDataNums);
            if (!notExistDataNums.isEmpty()) {
                // drop the surrounding brackets of the set's string form
                String notExistDataNumsStr = notExistDataNums.toString();
                notExistDataNumsStr = notExistDataNumsStr.substring(1, notExistDataNumsStr.length() - 1);
                errorList.add(String.format(errorMes, notExistDataNumsStr));
            }

            return true;
        }
    }

    /**
     * Checks a comma-separated list of user type ids against the system's user types, adding
     * errors for too many entries, non-numeric entries and unknown ids.
     */
    public static boolean isUserTypeExist(String importDataNum, String userTypeStr, Map<Long, String> bosUserTypeMap, Map<Long, String> sourceUserTypeMap, List<String> errorList) {
        if (StringUtils.isNotEmpty(userTypeStr)) {
            String[] split = userTypeStr.split(",");
            if (null != split && split.length > 0) {
                // Empty pieces are dropped and duplicates merged, so "1,2,,2" becomes the two ids
                // 1 and 2; String.split already drops trailing empty pieces.
                Set<String> userTypeIdStrSet = Arrays.stream(split).filter((x) -> {
                    return StringUtils.isNotEmpty(x);
                }).collect(Collectors.toSet());
                split = userTypeIdStrSet.toArray(new String[0]);
                // The limit of five is counted after deduplication and only adds a warning
                // message; validation continues.
                if (split.length > 5) {
                    errorList.add(String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n", "PermDataMigrationValidator_0", "bos-mservice-permission", new Object[0]), importDataNum, ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项", "PermDataMigrationValidator_20", "bos-mservice-permission", new Object[0])));
                }

                // When the caller passes no map, the system user type map is loaded here, so
                // callers validating many rows can pass it in once to save the lookup.
                bosUserTypeMap = null == bosUserTypeMap ? PermCommonUtil.getBosUserTypeMap() : bosUserTypeMap;
                Set<Long> bosUserTypeIdSet = new HashSet(bosUserTypeMap.keySet());
                Set<Long> curUserTypeIdSet = null;

                try {
                    // One non-numeric entry makes Long.valueOf throw and leaves the whole set
                    // null, so the format error below replaces the existence check for this row.
                    curUserTypeIdSet = Arrays.stream(split).map((x) -> {
                        return Long.valueOf(x);
                    }).collect(Collectors.toSet());
                } catch (Exception e) {
                    log.warn("PermMigrationHelper.isUserTypeExist error.", e);
                    errorList.add(ResManager.loadKDString("“适用用户类型”数值格式错误", "PermDataMigrationValidator_18", "bos-mservice-permission", new Object[0]));
                }

                if (curUserTypeIdSet == null) {
                    return true;
                }

                Sets.SetView<Long> notInUserTypeId = Sets.difference(curUserTypeIdSet, bosUserTypeIdSet);
                if (null != notInUserTypeId && !notInUserTypeId.isEmpty()) {
                    // Unknown ids are reported by the names that sourceUserTypeMap gives them, and
                    // the names are joined with "、".
                    Set<String> userTypeNameSet = notInUserTypeId.stream().map(sourceUserTypeMap::get).collect(Collectors.toSet());
                    errorList.add(String.format(ResManager.loadKDString("适用用户类型“%1$s”不存在", "PermDataMigrationValidator_19", "bos-mservice-permission", new Object[0]), Strings.join(userTypeNameSet.stream().map(String::valueOf).collect(Collectors.toSet()), "、")));
                }
            }
        }

        return true;
    }

    public static boolean isComRoleNumExist(String importDataNum, Set<String> comRoleNums, List<String> errorList) {
        return isValidateDataNumsExist(importDataNum, comRoleNums, "perm_role", errorList, ResManager.loadKDString("编码为 “%1$s” 的通用角色不存在", "PermDataMigrationValidator_12", "bos-mservice-permission", new Object[0]));
    }

    public static boolean isDimTypeNumExist(String importDataNum, Set<String> dimTypeNum, List<String> errorList) {
        return isValidateDataNumsExist(importDataNum, dimTypeNum, "perm_ctrltype", errorList, ResManager.loadKDString("编码为 “%1$s” 的权限控制类型不存在", "PermDataMigrationValidator_5", "bos-mservice-permission", new Object[0]));
    }

    public static boolean isDimNumExist(String importDataNum, String dimEntNum, Set<String> dimNums, List<String> errorList) {
        // The suitable dimension type array is looked up from the dimension entity number, and its
        // fourth element is used in the message.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimEntNum);
        // Fills in the dimension name now and keeps %1$s for isValidateDataNumsExist to fill
        // with the missing numbers.
        return isValidateDataNumsExist(importDataNum, dimNums, dimEntNum, errorList, String.format(ResManager.loadKDString("编码为 “%1$s” 的%2$s不存在", "PermDataMigrationValidator_14", "bos-mservice-permission", new Object[0]), "%1$s", suitableDimType[3]));
    }

    public static boolean isEntityNumExist(String importDataNum, Set<String> entityNums, List<String> errorList) {
        return isValidateDataNumsExist(importDataNum, entityNums, "bos_entityobject", errorList, ResManager.loadKDString("编码为 “%1$s” 的业务对象不存在", "PermDataMigrationValidator_1", "bos-mservice-permission", new Object[0]));
    }

    public static boolean isAppNumExist(String importDataNum, Set<String> appNums, List<String> errorList) {
        return isValidateDataNumsExist(importDataNum, appNums, "bos_devportal_bizapp", errorList, ResManager.loadKDString("编码为 “%1$s” 的应用不存在", "PermDataMigrationValidator_3", "bos-mservice-permission", new Object[0]));
    }

    public static boolean isPermItemNumExist(String importDataNum, Set<String> permItemNums, List<String> errorList) {
        return isValidateDataNumsExist(importDataNum, permItemNums, "perm_permitem", errorList, ResManager.loadKDString("编码为 “%1$s” 的权限项不存在", "PermDataMigrationValidator_6", "bos-mservice-permission", new Object[0]));
    }

    /**
     * Checks field keys against the entity's metadata rather than the database; nothing is checked
     * unless both the keys and the entity number are present.
     */
    public static boolean isFieldNumExist(String importDataNum, Set<String> fieldKeys, String entityNum, List<String> errorList) {
        if (!CollectionUtils.isEmpty(fieldKeys) && !StringUtils.isEmpty(entityNum)) {
            MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
            // getAllFields is keyed by field key, so the difference is the set of imported keys
            // the entity does not define.
            Set<String> existFieldKeys = entityTypeInfo.getAllFields().keySet();
            Sets.SetView<String> notExistFieldKeys = Sets.difference(fieldKeys, existFieldKeys);
            if (!notExistFieldKeys.isEmpty()) {
                errorList.add(String.format(ResManager.loadKDString("编码为 “%1$s” 的业务对象内不存在标识为 “%2$s” 的字段", "PermDataMigrationValidator_17", "bos-mservice-permission", new Object[0]), entityNum, Strings.join(notExistFieldKeys, "、")));
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * The map goes from field scheme number to the entity number the imported data expects;
     * missing schemes and schemes bound to a different entity are reported separately.
     */
    public static boolean isFieldSchemeNumEntNumExist(String importDataNum, Map<String, String> fieldSchemeNumEntNumMap, List<String> errorList) {
        if (fieldSchemeNumEntNumMap != null && !fieldSchemeNumEntNumMap.isEmpty()) {
            Set<String> fieldSchemeNums = fieldSchemeNumEntNumMap.keySet();
            DynamicObjectCollection existFieldSchemeCol = QueryServiceHelper.query("perm_fieldscheme", "number,ent_id", new QFilter[]{new QFilter("number", "in", fieldSchemeNums)});
            // Keyed by scheme number with the stored ent_id as value, so the key set is what
            // exists and the values are compared below.
            Map<String, String> existFieldSchemeMap = new HashMap(10);
            Iterator<DynamicObject> rowIterator = existFieldSchemeCol.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject existFieldScheme = rowIterator.next();
                existFieldSchemeMap.put(existFieldScheme.getString("number"), existFieldScheme.getString("ent_id"));
            }

            Sets.SetView<String> notExistFieldSchemeNums = Sets.difference(fieldSchemeNums, existFieldSchemeMap.keySet());
            if (!notExistFieldSchemeNums.isEmpty()) {
                errorList.add(String.format(ResManager.loadKDString("编码为 “%1$s” 的字段权限方案不存在", "PermDataMigrationValidator_7", "bos-mservice-permission", new Object[0]), Strings.join(notExistFieldSchemeNums, "、")));
            }

            Iterator<Map.Entry<String, String>> entryIterator = existFieldSchemeMap.entrySet().iterator();

            // The nested loops only walk the stored schemes; the inner do-while skips entries
            // whose ent_id is empty, so those are never compared, and the method leaves only
            // through the return once the iterator is exhausted.
            while(true) {
                while(true) {
                    Map.Entry<String, String> existFieldSchemeEntNum;
                    String entNum;
                    do {
                        if (!entryIterator.hasNext()) {
                            return true;
                        }

                        existFieldSchemeEntNum = entryIterator.next();
                        entNum = existFieldSchemeEntNum.getValue();
                    } while(StringUtils.isEmpty(entNum));

                    String fieldSchemeNum = existFieldSchemeEntNum.getKey();
                    String validateEntNum = fieldSchemeNumEntNumMap.get(fieldSchemeNum);
                    // Example: scheme S stored with ent_id E1 but imported with E2 adds one
                    // mismatch message naming S.
                    if (!entNum.equals(validateEntNum)) {
                        errorList.add(String.format(ResManager.loadKDString("待导入数据中编码为 “%1$s” 字段权限方案中的“业务对象”与环境内同编码方案的“业务对象”不一致", "PermDataMigrationValidator_9", "bos-mservice-permission", new Object[0]), fieldSchemeNum));
                    }
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Same two-step check as for field schemes, applied to data rules and their entity_id column:
     * first missing rule numbers, then each stored rule's entity against the imported one.
     */
    public static boolean isNewDrNumEntNumExist(String importDataNum, Map<String, String> newDrNumEntNumMap, List<String> errorList) {
        if (newDrNumEntNumMap != null && !newDrNumEntNumMap.isEmpty()) {
            Set<String> newDrNums = newDrNumEntNumMap.keySet();
            DynamicObjectCollection existNewDrCol = QueryServiceHelper.query("perm_datarule", "number,entity_id", new QFilter[]{new QFilter("number", "in", newDrNums)});
            Map<String, String> existNewDrMap = new HashMap(10);
            Iterator<DynamicObject> rowIterator = existNewDrCol.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject existNewDr = rowIterator.next();
                existNewDrMap.put(existNewDr.getString("number"), existNewDr.getString("entity_id"));
            }

            Sets.SetView<String> notExistNewDrNums = Sets.difference(newDrNums, existNewDrMap.keySet());
            if (!notExistNewDrNums.isEmpty()) {
                errorList.add(String.format(ResManager.loadKDString("编码为 “%1$s” 的数据规则方案不存在", "PermDataMigrationValidator_8", "bos-mservice-permission", new Object[0]), Strings.join(notExistNewDrNums, "、")));
            }

            Iterator<Map.Entry<String, String>> entryIterator = existNewDrMap.entrySet().iterator();

            // Each stored rule found by the query is compared, with the stored entity_id on the
            // left of equals; rules that were not found are already covered by the message above.
            while(entryIterator.hasNext()) {
                Map.Entry<String, String> existNewDrEntNum = entryIterator.next();
                String newDrNum = existNewDrEntNum.getKey();
                String entNum = existNewDrEntNum.getValue();
                String validateEntNum = newDrNumEntNumMap.get(newDrNum);
                if (!entNum.equals(validateEntNum)) {
                    errorList.add(String.format(ResManager.loadKDString("待导入数据中编码为 “%1$s” 数据规则方案中的“业务对象”与环境内同编码方案的“业务对象”不一致", "PermDataMigrationValidator_10", "bos-mservice-permission", new Object[0]), newDrNum));
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Thin delegate: admin group numbers are checked against perm_admingroup using the shared
     * batch lookup.
     */
    public static boolean isAdminGrpNumExist(String importDataNum, Set<String> adminGrpNums, List<String> errorList) {
        return isValidateDataNumsExist(importDataNum, adminGrpNums, "perm_admingroup", errorList, ResManager.loadKDString("编码为 “%1$s” 的管理员组不存在", "PermDataMigrationValidator_4", "bos-mservice-permission", new Object[0]));
    }
}
