// Stand-in for the host platform: form metadata, read from the host's entity objects (t_meta_entityobject).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 表单元数据。表单标题为实体对象的名称；没有该实体对象时为表单编码。
 */
public class FormMetadataCache {

    public static FormConfig getFormConfig(String formNum) {
        String name = DB.query(DBRoute.meta, "SELECT fname FROM t_meta_entityobject WHERE fnumber = ?", new Object[]{formNum},
            rs -> rs.next() ? rs.getString(1) : null);
        return new FormConfig(new LocaleString(name == null ? formNum : name));
    }
}
