/*
 * Writes or removes a role's data-rule assignments, one row per input item: perm_roledatarule for
 * permission items and perm_roledatarule_prop for properties. Both public methods build an ordered
 * field-to-value map for each item, resolve the app, permission item and data rule ids through
 * idByNumber, and pass the map to assign. assign turns each entry into an equality condition
 * joined with and. Cancel mode deletes the matching rows; any other mode saves a new row only when
 * no row matches, stamping it with modifier and modifytime.
 */
package kd.bos.permission.cache;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 角色的数据规则（新模式：perm_roledatarule、perm_roledatarule_prop）的分配
 */
public class DataRuleCache {

    /**
     * 给角色分配或取消权限项上的数据规则。应用、权限项、数据规则有编码时按编码取本环境的id（所给的id可能来自别的环境），
     * 没有编码时用所给的id。增量分配时已有的相同分配不再写入。
     *
     * @param roleId  角色id
     * @param drPerms 数据规则
     * @param mode    增量分配或取消分配
     */
    public static void roleAssignDataRule(String roleId, List<NewDrPerm> drPerms, AssignModEnum mode) {
        for (NewDrPerm drPerm : drPerms) {
            // Insertion order is kept, so the conditions in assign and the fields of a new row
            // follow the order of these puts.
            Map<String, Object> values = new LinkedHashMap<>(8);
            values.put("role", roleId);
            values.put("app", idByNumber("bos_devportal_bizapp", drPerm.getAppNumber(), drPerm.getAppId()));
            values.put("entity", drPerm.getEntityNumber());
            values.put("permitem", idByNumber("perm_permitem", drPerm.getPermItemNumber(), drPerm.getPermItemId()));
            // The data rule's name is passed as the number, so it is matched against
            // perm_datarule.number.
            values.put("datarule", idByNumber("perm_datarule", drPerm.getDataRuleName(), drPerm.getDataRuleId()));
            assign("perm_roledatarule", values, mode);
        }
    }

    /**
     * 给角色分配或取消属性上的数据规则，规则同 {@link #roleAssignDataRule}。
     *
     * @param roleId    角色id
     * @param drPrPerms 属性的数据规则
     * @param mode      增量分配或取消分配
     */
    public static void roleAssignDataRuleProp(String roleId, List<NewDrPrPerm> drPrPerms, AssignModEnum mode) {
        for (NewDrPrPerm drPrPerm : drPrPerms) {
            Map<String, Object> values = new LinkedHashMap<>(8);
            values.put("role", roleId);
            values.put("app", idByNumber("bos_devportal_bizapp", drPrPerm.getAppNumber(), drPrPerm.getAppId()));
            values.put("entity", drPrPerm.getEntityNumber());
            values.put("propkey", drPrPerm.getPropKey());
            values.put("propentnum", drPrPerm.getPropEntNum());
            values.put("datarule", idByNumber("perm_datarule", drPrPerm.getDataRuleName(), drPrPerm.getDataRuleId()));
            assign("perm_roledatarule_prop", values, mode);
        }
    }

    /**
     * 取消时删除与所给值相同的行；增量时没有这样的行则新建一行
     */
    private static void assign(String entity, Map<String, Object> values, AssignModEnum mode) {
        // The shown callers always put at least five entries, so filter is set before it is used
        // below.
        QFilter filter = null;
        for (Map.Entry<String, Object> value : values.entrySet()) {
            QFilter one = new QFilter(value.getKey(), "=", value.getValue());
            // If idByNumber found no row, its null becomes the value in this condition and in a
            // new row alike.
            filter = null == filter ? one : filter.and(one);
        }
        // Cancel removes every row that matches all the values, including duplicates.
        if (AssignModEnum.ASSIGNMODE_CANCEL == mode) {
            DeleteServiceHelper.delete(entity, filter.toArray());
        } else if (!QueryServiceHelper.exists(entity, filter.toArray())) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            values.forEach(row::set);
            // modifier and modifytime are set after the values and are not part of the match, so
            // they never affect duplicate detection.
            row.set("modifier", RequestContext.get().getCurrUserId());
            row.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
    }

    /**
     * 按编码取id；没有编码时为所给的id，编码在本环境不存在时为 null
     */
    private static Object idByNumber(String entity, String number, Object id) {
        // With no number, the caller's id is used unchanged, even if that id is null.
        if (StringUtils.isEmpty(number)) {
            return id;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray());
        // A number with no matching row gives null rather than falling back to the given id.
        return null == row ? null : row.get("id");
    }
}
