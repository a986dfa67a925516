/*
 * Exports data rule schemes from perm_datarule as a JSON array of DataRuleInfo and imports such an
 * array back, matching rows by number. generateJson loads rows by primary key and converts only
 * the detail rows. importData parses the array and runs validate on each item, then creates or
 * updates the row and saves it under its own transaction handle. Validation errors and save errors
 * go to the same builder that importData hands to the ImportResult. When permission logging is on,
 * images of the row before and after the save go to the permission log.
 */
package kd.bos.permission.migration.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigrationHelper;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * PermMigratedBean 数据规则方案实现类
 */
public class DataRuleMigration implements PermMigratedBean {

    @Override
    public String generateJson(Set<Object> exportDataIds) {
        // Each id becomes a Long through its string form, so an Integer 5 and the string "5" both
        // give 5L; an id whose text is not a number throws NumberFormatException and ends the
        // export.
        Object[] exportDataIdsArr = exportDataIds.stream().map((Object k) -> Long.parseLong("" + k)).toArray(Object[]::new);
        DynamicObject[] dataRuleObjs = BusinessDataServiceHelper.load(exportDataIdsArr, EntityMetadataCache.getDataEntityType("perm_datarule"));
        // An empty string is returned only when no row loads; if rows load but none is a detail
        // row, the result is the JSON of an empty list instead.
        if (dataRuleObjs.length == 0) {
            logger.info("DataRuleMigration.generateJson: dataRuleObjs.length == 0");
            return "";
        }
        List<DataRuleInfo> dataRuleInfos = new ArrayList(10);
        for (DynamicObject dataRuleObj : dataRuleObjs) {
            // Rows whose isdetail is false are skipped without a log entry, so the exported list
            // can be shorter than the id set.
            if (dataRuleObj.getBoolean("isdetail")) {
                DataRuleInfo dataRuleInfo = new DataRuleInfo();
                dataRuleInfo.setDetail(true);
                DynamicObject appObj = dataRuleObj.getDynamicObject("bizapp");
                if (appObj != null) {
                    dataRuleInfo.setAppId(appObj.getString("number"));
                }
                DynamicObject entityObj = dataRuleObj.getDynamicObject("entity");
                if (entityObj != null) {
                    // The entity's id value is exported as the entity number; validate checks it,
                    // and importData sets it back as the entity reference.
                    dataRuleInfo.setEntityNum(entityObj.getString("id"));
                }
                dataRuleInfo.setNumber(dataRuleObj.getString("number"));
                dataRuleInfo.setStrName(dataRuleObj.getString("name"));
                dataRuleInfo.setDescription(dataRuleObj.getString("description"));
                dataRuleInfo.setEnable(dataRuleObj.getString("enable").equals("1"));
                String ruleJson = dataRuleObj.getString("rule");
                if (StringUtils.isNotEmpty(ruleJson)) {
                    // The stored rule text is turned into a FilterCondition, so it is exported as
                    // nested JSON rather than as an escaped string.
                    FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(ruleJson, FilterCondition.class);
                    dataRuleInfo.setRule(filterCondition);
                }
                dataRuleInfos.add(dataRuleInfo);
            }

        }
        return JSON.toJSONString(dataRuleInfos, new SerializerFeature[]{SerializerFeature.PrettyFormat});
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
        DataRuleInfo dataRuleInfo = (DataRuleInfo) data;
        // With a null builder, messages go to a local one and are lost, so only the return value
        // reports the outcome.
        if (null == mes) {
            mes = new StringBuilder();
        }
        String entityNum = dataRuleInfo.getEntityNum();
        if (StringUtils.isEmpty(entityNum)) {
            // 无业务对象时无需校验
            return true;
        }
        String number = dataRuleInfo.getNumber();
        // 检验实体
        PermMigrationHelper.isEntityNumExist(number, Sets.newHashSet(entityNum), errorList);
        // If the entity check adds errors, validation stops here and the scheme-match and field
        // checks do not run for this item.
        if (errorList.size() > 0) {
            StringBuilder sb = appenSb(errorList);
            mes.append(String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n", "PermDataMigrationValidator_0", "bos-mservice-permission"), number, sb.toString()));
            return false;
        }
        // 校验实体和方案是否匹配
        DynamicObject existRuleObj = QueryServiceHelper.queryOne("perm_datarule", "entity_id", new QFilter[]{new QFilter("number", "=", number)});
        // A mismatch with the stored rule of the same number is collected, not returned at once,
        // so field errors below join it in one message.
        if (null != existRuleObj) {
            String ruleEntNum = existRuleObj.getString("entity_id");
            if (!entityNum.equals(ruleEntNum)) {
                errorList.add(ResManager.loadKDString("待导入方案中的“业务对象”与环境内同编码方案的“业务对象”不一致", "PermDataMigrationValidator_2", "bos-mservice-permission"));
            }
        }
        // 检验字段
        FilterCondition rule = dataRuleInfo.getRule();
        if (null != rule) {
            List<SimpleFilterRow> filterRow = rule.getFilterRow();
            Set<String> fieldKeys = new HashSet(10);
            for (SimpleFilterRow row : filterRow) {
                String fieldName = row.getFieldName();
                // Only the first segment of a field path is checked: "org.number" gives "org". The
                // set drops duplicates, so each top-level field is checked once.
                String firstFieldNum = fieldName.split("\\.")[0];
                fieldKeys.add(firstFieldNum);
            }
            // 检验字段是否存在
            PermMigrationHelper.isFieldNumExist(number, fieldKeys, entityNum, errorList);
        }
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
        List<DataRuleInfo> dataRuleInfos = JSON.parseArray(json, DataRuleInfo.class);
        ImportResult importResult = new ImportResult();
        int successCount = 0;
        int errorCount = 0;
        // 添加错误提示信息结果
        importResult.setErrorMes(mes);
        // A blank json parses to null: there is nothing to import.
        if (dataRuleInfos == null) {
            return importResult;
        }
        // Each item is handled on its own. A failed validation or save adds one error and the loop
        // goes on, so successCount plus errorCount equals the item count.
        for (DataRuleInfo dataRuleInfo : dataRuleInfos) {
            // 校验数据导入
            if (!validate(dataRuleInfo, mes)) {
                errorCount++;
                importResult.setAllSuccess(false);
                continue;
            }
            String number = dataRuleInfo.getNumber();
            // The number is the match key. A row with that number is updated in place; otherwise a
            // new row is created with it, and mainId stays 0 to select the add log type later.
            DynamicObject dataRuleObj = BusinessDataServiceHelper.loadSingle("perm_datarule", new QFilter[]{new QFilter("number", "=", number)});
            Long mainId = 0L;
            if (null == dataRuleObj) {
                dataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
                dataRuleObj.set("number", number);
            } else {
                mainId = (Long) dataRuleObj.getPkValue();
            }
            String preData = "";
            String localeName = RequestContext.get().getLang().name();
            // The before-image is taken before any field is set, so it records the stored state;
            // for a new row it is built from id 0.
            if (PermCommonUtil.isEnablePermLog()) {
                preData = DrLogHelper.drEventImage(mainId, localeName, false,"");
            }

            // 设置
            dataRuleObj.set("isdetail", true);
            // The exported app number is turned back into an app id of this environment, the
            // reverse of generateJson writing the number.
            dataRuleObj.set("bizapp", PermMigrationHelper.getAppIdByAppNum(dataRuleInfo.getAppId()));
            dataRuleObj.set("entity", dataRuleInfo.getEntityNum());
            dataRuleObj.set("name", new LocaleString(dataRuleInfo.getStrName()));
            dataRuleObj.set("description", new LocaleString(dataRuleInfo.getDescription()));
            dataRuleObj.set("enable", dataRuleInfo.isEnable() ? "1" : "0");
            dataRuleObj.set("rule", JSON.toJSONString(dataRuleInfo.getRule()));
            PermMigrationHelper.setUnimportantInfo(dataRuleObj, true);

            // 保存数据
            try (TXHandle h = TX.required()) {
                // On an exception the handle is marked for rollback, so this item's save and log
                // write are not committed, and the error with the item's number goes to mes and to
                // the log.
                try {
                    Object[] pkIds = SaveServiceHelper.save(new DynamicObject[]{dataRuleObj});
                    // A log entry is written only when the save returns exactly one object. A
                    // nonzero mainId means the row existed and selects the modify type; otherwise
                    // the add type is used.
                    if (1 == pkIds.length && PermCommonUtil.isEnablePermLog()) {
                        PermLogBusiType permLogBusiType;
                        if ((null != mainId) && (0L != mainId)) {
                            permLogBusiType = PermLogService.getPermLogBusiType("dr_modify_save");
                        } else {
                            permLogBusiType = PermLogService.getPermLogBusiType("dr_add_save");
                        }
                        // The saved object carries the primary key, including one newly assigned
                        // to a new row, so the after-image is read from the stored row.
                        Long successId = (Long) ((DynamicObject) pkIds[0]).getPkValue();
                        String afterData = DrLogHelper.drEventImage(successId, localeName, true,"");
                        PermMigrationHelper.addPermLog(permLogBusiType, afterData, successId, dataRuleInfo.getNumber(), dataRuleInfo.getStrName(), preData,
                                ResManager.loadKDString("权限移库：数据规则方案", "PermDataMigrationNewUtils_2", "bos-mservice-permission"), null);

                    }
                    successCount++;
                } catch (Exception e) {
                    String errorMes = String.format(ResManager.loadKDString("编码 “%1$s” 的数据导入失败：%2$s。\r\n", "PermDataMigrationValidator_0", "bos-mservice-permission"), number, e.getMessage());
                    mes.append(errorMes);
                    logger.info(errorMes);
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
