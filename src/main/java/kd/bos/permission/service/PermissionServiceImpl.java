package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限服务：用户的功能权限维度、数据规则和操作规则
 */
public class PermissionServiceImpl extends AbstractPermissionServiceImpl implements PermissionService {

    /**
     * 用户在实体的某权限项上是否有权：在某个维度对象上有权即是（见 getHasPermDimObjs）。
     */
    @Override
    public boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        HasPermDimObjResult result = getHasPermDimObjs(userId, appId, entityNum, permItemId);
        return result.hasAllDimObjPerm() || !result.getHasPermDimObjs().isEmpty();
    }

    /**
     * 用户在实体的某权限项上有权的维度对象：用户在有效期内分配到的、拥有该实体该权限项功能权限的角色
     * （perm_rolefuncperm）所在的维度（perm_userrole_multype），维度类型为实体第一个维度字段引用的类型。
     * 顶级管理员组的管理员有全部维度对象的权限。
     *
     * @param userId     用户id
     * @param appId      应用id，为空则不限应用
     * @param entityNum  实体标识
     * @param permItemId 权限项id
     */
    public HasPermDimObjResult getHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId) {
        if (isTopAdmin(userId)) {
            return new HasPermDimObjResult(true, new ArrayList<>(0));
        }
        QFilter funcFilter = new QFilter("entity", "=", entityNum).and("permitem", "=", permItemId);
        if (StringUtils.isNotEmpty(appId)) {
            funcFilter.and("bizapp", "=", appId);
        }
        Set<String> roleIds = new HashSet<>(8);
        for (DynamicObject funcPerm : QueryServiceHelper.query("perm_rolefuncperm", "role_id", funcFilter.toArray())) {
            roleIds.add(funcPerm.getString("role_id"));
        }
        Date now = new Date();
        QFilter userRoleFilter = new QFilter("user", "=", userId).and("role", "in", roleIds)
            .and(new QFilter("starttime", "is null", null).or(new QFilter("starttime", "<=", now)))
            .and(new QFilter("endtime", "is null", null).or(new QFilter("endtime", ">=", now)));
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        String dimField = PermCommonUtil.getCheckPermDimObjFieldKey(met, "1");
        if (StringUtils.isNotEmpty(dimField)) {
            userRoleFilter.and("itemclasstypefield", "=", met.getProperty(dimField).getComplexType().getName());
        }
        Set<Long> dimIds = new LinkedHashSet<>(16);
        for (DynamicObject userRole : QueryServiceHelper.query("perm_userrole_multype", "itemclass", userRoleFilter.toArray())) {
            dimIds.add(userRole.getLong("itemclass"));
        }
        return new HasPermDimObjResult(false, new ArrayList<>(dimIds));
    }

    /**
     * 数据规则权限过滤条件。数据规则的条件（FilterCondition）由平台的过滤器转为过滤条件，本构建不作转换，即不限制：返回 null。
     *
     * @param userId    用户id
     * @param appId     应用id
     * @param entityNum 实体标识
     */
    public QFilter getDataPermWithOrg(Long userId, String appId, String entityNum) {
        return null;
    }

    /**
     * 操作规则过滤条件。本模块没有登记操作规则，没有操作规则即不限制：返回 null。
     *
     * @param userId    用户id
     * @param appId     应用id
     * @param entityNum 实体标识
     * @param opKey     操作标识
     * @param param     未使用，调用方传 null
     */
    public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String opKey, Object param) {
        return null;
    }
}
