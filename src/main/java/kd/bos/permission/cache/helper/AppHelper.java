/*
 * Looks up business apps in bos_devportal_bizapp. getMetaAppInfo matches its argument against
 * number or id, so one string can be either. getAppMap groups apps by the chosen field through the
 * shared field-value query.
 */
package kd.bos.permission.cache.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.App;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用信息
 */
public class AppHelper {

    /**
     * 按应用编码或id取应用信息
     *
     * @param appNumOrId 应用编码或id
     * @return 应用信息，没有该应用时为 null
     */
    public static MetaAppInfo getMetaAppInfo(String appNumOrId) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id, bizcloud",
            new QFilter[]{new QFilter("number", "=", appNumOrId).or(new QFilter("id", "=", appNumOrId))});
        return null == app ? null : new MetaAppInfo(app.getString("id"), app.getString("bizcloud"));
    }

    /**
     * 按 id、编码或名称查应用
     *
     * @param values 要查的值
     * @param field  按哪个字段查：id、number 或 name
     * @return 字段值 -> 应用
     */
    public static Map<String, Set<App>> getAppMap(Set<String> values, String field) {
        return FieldValueQuery.groupByField("bos_devportal_bizapp", "id, number, name", values, field, row -> {
            // Each row becomes an App holding id, number and name; the map key is the row's value
            // of the queried field.
            App app = new App();
            app.setAppId(row.getString("id"));
            app.setAppNumber(row.getString("number"));
            app.setAppName(row.getString("name"));
            return app;
        });
    }
}
