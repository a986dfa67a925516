package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.MetaAppInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限通用工具
 */
public class PermCommonUtil {

    /**
     * 权限控制类型（perm_ctrltype）：按编码、实体标识或id查找。
     *
     * @param dimType 权限控制类型的编码、实体标识或id；为空时是默认的组织类型 DIM_ORG
     * @return [编码, 实体标识, 类型id, 名称]；没有该类型时为 null
     */
    public static String[] getSuitableDimType(String dimType) {
        if (StringUtils.isEmpty(dimType)) {
            dimType = "DIM_ORG";
        }
        DynamicObject ctrlType = QueryServiceHelper.queryOne("perm_ctrltype", "id, number, name, entitytype",
            new QFilter[]{new QFilter("number", "=", dimType).or(new QFilter("entitytype", "=", dimType)).or(new QFilter("id", "=", dimType))});
        if (null == ctrlType) {
            return null;
        }
        return new String[]{ctrlType.getString("number"), ctrlType.getString("entitytype"), ctrlType.getString("id"), ctrlType.getString("name")};
    }

    /**
     * 实体是否按维度（权限控制对象）控制权限：有引用权限控制类型实体的字段即是。
     *
     * @param entityNum 实体标识
     */
    public static boolean needDimControl(String entityNum) {
        return StringUtils.isNotEmpty(getCheckPermDimObjFieldKey(EntityMetadataCache.getDataEntityType(entityNum), "1"));
    }

    /**
     * 实体上第 n 个引用权限控制类型实体（如 bos_org）的字段，按元数据中的顺序。
     *
     * @param met   实体类型
     * @param index "1" 第一个，"2" 第二个
     * @return 字段标识，没有时为空串
     */
    public static String getCheckPermDimObjFieldKey(MainEntityType met, String index) {
        Set<String> dimEntities = new HashSet<>(IsoDimHelper.permCtrlTypeMap().values());
        int n = Integer.parseInt(index);
        for (Prop prop : met.getProps().values()) {
            if (prop.kind == Kind.REF && dimEntities.contains(prop.refEntity) && --n == 0) {
                return prop.name;
            }
        }
        return "";
    }

    /**
     * 传入值可能是应用编码：是已有应用的编码或id时返回应用id，否则原样返回。
     */
    public static String getAppIdFromSuspectedAppNum(String appNumOrId) {
        if (StringUtils.isEmpty(appNumOrId)) {
            return appNumOrId;
        }
        MetaAppInfo app = AppHelper.getMetaAppInfo(appNumOrId);
        return null == app ? appNumOrId : app.getId();
    }

    /**
     * 是否只显示管理员管辖范围内的数据（权限参数 justshowadmincharged）
     */
    public static boolean isEnableJustShowAdminCharged() {
        return isParamEnabled("justshowadmincharged");
    }

    /**
     * 是否启用权限日志（权限参数 enablepermlog）
     */
    public static boolean isEnablePermLog() {
        return isParamEnabled("enablepermlog");
    }

    /**
     * 角色分配是否启用有效期（权限参数 enablevalidatetime）
     */
    public static boolean isEnableValidateTime() {
        return isParamEnabled("enablevalidatetime");
    }

    /**
     * 角色的数据规则是否用新模式（perm_roledatarule，权限参数 roledatarulenewmodel）；否则用数据规则方案
     */
    public static boolean hasEnableRoleDataRuleNewModel() {
        return isParamEnabled("roledatarulenewmodel");
    }

    /**
     * 是否启用旧版数据规则（权限参数 enableolddatarule）：角色的数据规则设在其功能权限明细行上
     */
    public static boolean hasEnableOldDataRule() {
        return isParamEnabled("enableolddatarule");
    }

    /**
     * 校验有效期：失效时间不能早于生效时间。时间为空表示不限。
     *
     * @param startTime         生效时间
     * @param endTime           失效时间
     * @param checkNeedParamMap 调用方的校验参数（此校验不需要）
     * @return 校验不通过的信息
     */
    public static List<String> checkValidateTime(Date startTime, Date endTime, Map<String, Object> checkNeedParamMap) {
        List<String> errors = new ArrayList<>(1);
        if (null != startTime && null != endTime && endTime.before(startTime)) {
            errors.add(ResManager.loadKDString("失效时间不能早于生效时间。", "PermCommonUtil_0",
                "bos-mservice-permission", new Object[0]));
        }
        return errors;
    }

    /**
     * 用户权限变化后，作废这些用户已缓存的表单显示权，下次打开表单时重新判断。
     *
     * @param userIds        用户id
     * @param appEntityList  受影响的应用与实体，每项为 {应用id: 实体编码}；可为空
     * @param onlyDataRights 是否只作废所列应用与实体上的显示权
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appEntityList, boolean onlyDataRights) {
        if (null == userIds || userIds.isEmpty()) {
            return;
        }
        if (!onlyDataRights) {
            FormConfigFactory.cancelShowFormRights(userIds);
        }
        if (null != appEntityList && !appEntityList.isEmpty()) {
            FormConfigFactory.cancelShowFormDataRights(userIds, appEntityList);
        }
    }

    /**
     * 业务角色所含通用角色授予的功能权限涉及的应用与实体
     *
     * @param busiRoleId 业务角色id
     * @return 应用id -> 实体编码；没有时为空
     */
    public static Map<String, List<String>> getAppEntityByBizRole(Long busiRoleId) {
        String id = String.valueOf(busiRoleId);
        return PermBusiRoleHelper.getAppEntityByBizRole(Collections.singleton(id), "id").getOrDefault(id, new HashMap<>(0));
    }

    /**
     * 环境内的用户类型
     *
     * @return 用户类型id -> 名称
     */
    public static Map<Long, String> getBosUserTypeMap() {
        Map<Long, String> userTypeMap = new LinkedHashMap<>();
        for (DynamicObject userType : QueryServiceHelper.query("bos_usertype", "id,name", null)) {
            userTypeMap.put(userType.getLong("id"), userType.getString("name"));
        }
        return userTypeMap;
    }

    /**
     * 权限参数（t_perm_param）是否为 "1"；没有该参数时为否。
     *
     * @param key 参数标识
     */
    public static boolean isParamEnabled(String key) {
        return DB.query(DBRoute.permission, "select fvalue from t_perm_param where fkey = ?", new Object[]{key},
            rs -> rs.next() && "1".equals(rs.getString(1)));
    }
}
