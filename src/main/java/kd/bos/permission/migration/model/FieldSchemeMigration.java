/*
 * Exports field permission schemes from perm_fieldscheme, including their field entries, as a JSON
 * array of FieldPermScheme and imports such an array back, matching rows by number. generateJson
 * converts every row it loads. importData validates each item, then creates or updates the row and
 * replaces all of its field entries with the imported ones. It saves each row under its own
 * transaction handle. Validation errors and save errors go to the builder that importData also
 * gives to the ImportResult, and when permission logging is on, snapshots before and after the
 * save go to the permission log.
 */
package kd.bos.permission.migration.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.FieldPermSchemeLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigrationHelper;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * PermMigratedBean 字段权限方案（FIELDSCHEME）实现类
 */
public class FieldSchemeMigration implements PermMigratedBean {

    @Override
    public String generateJson(Set<Object> exportDataIds) {
        // Ids become Longs through their string form; a non-numeric id throws
        // NumberFormatException and ends the export.
        Object[] exportDataIdsArr = exportDataIds.stream().map((Object k) -> Long.parseLong("" + k)).toArray(Object[]::new);
        DynamicObject[] fieldSchemeObjs = BusinessDataServiceHelper.load(exportDataIdsArr, EntityMetadataCache.getDataEntityType("perm_fieldscheme"));
        // An empty string is returned only when no row loads; otherwise the result is a
        // pretty-printed array with one entry per loaded row.
        if (fieldSchemeObjs.length == 0) {
            logger.info("FieldSchemeMigration.generateJson: fieldSchemeObjs.length == 0");
            return "";
        }
        List<FieldPermScheme> fieldPermSchemes = new ArrayList(10);
        for (DynamicObject fieldSchemeObj : fieldSchemeObjs) {
            FieldPermScheme fieldPermScheme = new FieldPermScheme();
            fieldPermScheme.setNumber(fieldSchemeObj.getString("number"));
            fieldPermScheme.setName(fieldSchemeObj.getString("name"));
            fieldPermScheme.setFieldFrom(fieldSchemeObj.getString("fieldfrom"));
            fieldPermScheme.setControlFieldType(fieldSchemeObj.getString("controlfieldtype"));
            fieldPermScheme.setControlMode(fieldSchemeObj.getString("controlmode"));
            fieldPermScheme.setEnable(fieldSchemeObj.getString("enable"));
            fieldPermScheme.setDesc(fieldSchemeObj.getString("desc"));
            fieldPermScheme.setSystem(fieldSchemeObj.getString("issystem"));

            // The boolean sensitive flag is exported as the string "1" or "0". importData turns it
            // back with equals("1"), so any other text imports as false.
            boolean sensitive = fieldSchemeObj.getBoolean("sensitive");
            fieldPermScheme.setSensitive(sensitive ? "1" : "0");

            // The entity is exported by its id value and the app by its number; either is left
            // unset when its reference is empty.
            DynamicObject entityObj = fieldSchemeObj.getDynamicObject("ent");
            if (null != entityObj) {
                fieldPermScheme.setEntityNumber(entityObj.getString("id"));
            }
            DynamicObject appObj = fieldSchemeObj.getDynamicObject("app");
            if (null != appObj) {
                fieldPermScheme.setAppNumber(appObj.getString("number"));
            }

            DynamicObjectCollection fieldPermEntryCol = fieldSchemeObj.getDynamicObjectCollection("fieldperm_entry");
            // Entries are copied only when present, so a scheme without entries exports with no
            // field list. Each entry's row condition is carried in the controlMode property of
            // FieldPerm.
            if (!fieldPermEntryCol.isEmpty()) {
                List<FieldPerm> fieldPermList = new ArrayList(fieldPermEntryCol.size());
                for (DynamicObject fieldPermEntry : fieldPermEntryCol) {
                    FieldPerm fieldPerm = new FieldPerm();
                    fieldPerm.setFieldName(fieldPermEntry.getString("fieldperm_fieldnum"));
                    fieldPerm.setControlMode(fieldPermEntry.getString("fieldperm_rowcondition"));
                    fieldPermList.add(fieldPerm);
                }
                fieldPermScheme.setFieldPermList(fieldPermList);
            }
            fieldPermSchemes.add(fieldPermScheme);
        }
        return JSON.toJSONString(fieldPermSchemes, new SerializerFeature[]{SerializerFeature.PrettyFormat});
    }

    /**
     * 保存前校验
     *
     * @param data 被校验的数据
     * @param mes  错误信息
     * @return true：校验通过；false：校验不通过
     */
    @Override
    public boolean validate(Object data, StringBuilder mes) {
        List<String> errorList = new ArrayList(10);
        FieldPermScheme fieldPermScheme = (FieldPermScheme) data;
        if (null == mes) {
            mes = new StringBuilder();
        }
        String number = fieldPermScheme.getNumber();
        String entityNum = fieldPermScheme.getEntityNumber();
        if (StringUtils.isEmpty(entityNum)) {
            // 无业务对象时无需校验
            return true;
        }
        // 检验实体
        PermMigrationHelper.isEntityNumExist(number, Sets.newHashSet(entityNum), errorList);
        // An unknown entity ends validation at once, so the scheme-match and field checks run only
        // for an entity that exists.
        if (!errorList.isEmpty()) {
            mes.append(String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n", "PermDataMigrationValidator_0", "bos-mservice-permission"), number, appenSb(errorList)));
            return false;
        }
        // 校验实体和方案是否匹配
        DynamicObject existSchemeObj = QueryServiceHelper.queryOne("perm_fieldscheme", "ent_id", new QFilter[]{new QFilter("number", "=", number)});
        if (null != existSchemeObj) {
            String schemeEntNum = existSchemeObj.getString("ent_id");
            // A mismatch with the stored scheme of the same number is collected, not returned at
            // once, so field errors can be reported with it.
            if (!entityNum.equals(schemeEntNum)) {
                errorList.add(ResManager.loadKDString("待导入方案中的“业务对象”与环境内同编码方案的“业务对象”不一致", "PermDataMigrationValidator_2", "bos-mservice-permission"));
            }
        }
        // 检验字段（仅字段来源为 2 时）
        String fieldFrom = fieldPermScheme.getFieldFrom();
        // Field names are checked only when fieldFrom is "2", and each is checked whole, with no
        // split at a dot; for other sources the entries are not checked.
        if ("2".equals(fieldFrom)) {
            List<FieldPerm> fieldPermList = fieldPermScheme.getFieldPermList();
            if (!CollectionUtils.isEmpty(fieldPermList)) {
                Set<String> fieldKeys = new HashSet(fieldPermList.size());
                for (FieldPerm fieldPerm : fieldPermList) {
                    fieldKeys.add(fieldPerm.getFieldName());
                }
                // 检验字段是否存在
                PermMigrationHelper.isFieldNumExist(number, fieldKeys, entityNum, errorList);
            }
        }
        // Every error gathered after the entity check is reported in one message, e.g. "a；b".
        if (errorList.size() > 0) {
            StringBuilder sb = appenSb(errorList);
            mes.append(String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n", "PermDataMigrationValidator_0", "bos-mservice-permission"), number, sb.toString()));
            return false;
        }
        return true;
    }

    @Override
    public ImportResult importData(String json, StringBuilder mes) {
        // Malformed JSON throws here, before any item is validated or saved.
        List<FieldPermScheme> fieldPermSchemes = JSON.parseArray(json, FieldPermScheme.class);
        ImportResult importResult = new ImportResult();
        int successCount = 0;
        int errorCount = 0;
        // 添加错误提示信息结果
        importResult.setErrorMes(mes);
        // A blank json parses to null: there is nothing to import.
        if (fieldPermSchemes == null) {
            return importResult;
        }
        // Each item is handled on its own. A failed validation or save adds one error and the loop
        // goes on, so successCount plus errorCount equals the item count.
        for (FieldPermScheme fieldPermScheme : fieldPermSchemes) {
            // 校验数据导入
            if (!validate(fieldPermScheme, mes)) {
                errorCount++;
                importResult.setAllSuccess(false);
                continue;
            }
            String number = fieldPermScheme.getNumber();
            // The number is the match key. An existing scheme is updated; otherwise a new one is
            // created with that number, and mainId stays 0 to select the add log type later.
            DynamicObject fieldSchemeObj = BusinessDataServiceHelper.loadSingle("perm_fieldscheme", new QFilter[]{new QFilter("number", "=", number)});
            Long mainId = 0L;
            if (null == fieldSchemeObj) {
                fieldSchemeObj = BusinessDataServiceHelper.newDynamicObject("perm_fieldscheme");
                fieldSchemeObj.set("number", number);
            } else {
                mainId = (Long) fieldSchemeObj.getPkValue();
            }
            String preData = "";
            // The before-snapshot is taken before any field or entry changes, so it shows the
            // stored scheme; for a new scheme it is built from id 0.
            if (PermCommonUtil.isEnablePermLog()) {
                preData = FieldPermSchemeLogHelper.snapshot(mainId, false);
            }

            // 设置
            fieldSchemeObj.set("name", new LocaleString(fieldPermScheme.getName()));
            fieldSchemeObj.set("fieldfrom", fieldPermScheme.getFieldFrom());
            fieldSchemeObj.set("controlfieldtype", fieldPermScheme.getControlFieldType());
            fieldSchemeObj.set("controlmode", fieldPermScheme.getControlMode());

            fieldSchemeObj.set("enable", fieldPermScheme.getEnable());
            fieldSchemeObj.set("desc", new LocaleString(fieldPermScheme.getDesc()));
            fieldSchemeObj.set("issystem", fieldPermScheme.getSystem());
            // Only "1" sets sensitive to true, which matches the "1"/"0" form that generateJson
            // writes.
            fieldSchemeObj.set("sensitive", fieldPermScheme.getSensitive().equals("1"));

            fieldSchemeObj.set("ent", fieldPermScheme.getEntityNumber());
            PermMigrationHelper.setUnimportantInfo(fieldSchemeObj, true);
            // 设置应用
            fieldSchemeObj.set("app", PermMigrationHelper.getAppIdByAppNum(fieldPermScheme.getAppNumber()));

            // 清空原有分录后重新填充
            DynamicObjectCollection entryCol = fieldSchemeObj.getDynamicObjectCollection("fieldperm_entry");
            // Existing entries are cleared before the imported ones are added, so the saved scheme
            // holds exactly the imported list. An empty or missing list leaves the scheme with no
            // entries.
            entryCol.clear();

            List<FieldPerm> fieldPermList = fieldPermScheme.getFieldPermList();
            if (!CollectionUtils.isEmpty(fieldPermList)) {
                DynamicObjectType entryType = entryCol.getDynamicObjectType();
                for (FieldPerm fieldPerm : fieldPermList) {
                    // Each new entry is built from the collection's own type, so it has the fields
                    // that fieldperm_entry defines.
                    DynamicObject entryObj = new DynamicObject(entryType);
                    entryObj.set("fieldperm_fieldnum", fieldPerm.getFieldName());
                    entryObj.set("fieldperm_rowcondition", fieldPerm.getControlMode());
                    entryCol.add(entryObj);
                }
            }

            // 保存数据
            try (TXHandle h = TX.required()) {
                // On an exception the handle is marked for rollback, so this item's save and log
                // write are not committed, and the error with the item's number goes to the log
                // and to mes.
                try {
                    Object[] pkIds = SaveServiceHelper.save(new DynamicObject[]{fieldSchemeObj});
                    // A log entry is written only when exactly one object was saved. A nonzero
                    // mainId means the scheme existed and selects the modify type; otherwise the
                    // add type is used.
                    if (1 == pkIds.length && PermCommonUtil.isEnablePermLog()) {
                        PermLogBusiType permLogBusiType;
                        if ((null != mainId) && (0L != mainId)) {
                            permLogBusiType = PermLogService.getPermLogBusiType("fps_modify_save");
                        } else {
                            permLogBusiType = PermLogService.getPermLogBusiType("fps_add_save");
                        }
                        // The primary key is read from the saved object, so the after-snapshot
                        // shows the stored scheme, including a key newly assigned to a new one.
                        Long successPkId = (Long) ((DynamicObject) pkIds[0]).getPkValue();
                        String afterData = FieldPermSchemeLogHelper.snapshot(successPkId, true);
                        PermMigrationHelper.addPermLog(permLogBusiType, afterData, successPkId, fieldPermScheme.getNumber(),
                                fieldPermScheme.getName(), preData, ResManager.loadKDString("权限移库：字段权限方案", "PermDataMigrationNewUtils_1", "bos-mservice-permission"), null);
                    }
                    successCount++;
                } catch (Exception e) {
                    String errorMes = String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n", "PermDataMigrationValidator_0", "bos-mservice-permission"), number, e.getMessage());
                    logger.info(errorMes);
                    mes.append(errorMes);
                    errorCount++;
                    importResult.setAllSuccess(false);
                    h.markRollback();
                }
            }
        }

        // The counts are written only after the loop, and allSuccess is only ever set to false in
        // it.
        importResult.setSuccessCount(successCount);
        importResult.setErrorCount(errorCount);
        return importResult;
    }

}
