package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
}
