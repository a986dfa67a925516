package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务角色的日志信息
 */
public class PermBusiRoleLogHelper {

    /**
     * 业务角色的日志快照：基本信息，需要时还有所含通用角色、授予与禁用的功能权限和组织范围；
     * 引用取编码，每类分录为排好序的 "编码|编码..." 列表。
     *
     * @param busiRoleIds 业务角色id；不存在的角色（如新建前的空id）没有快照
     * @param after       是否保存后的快照（前后快照内容相同，取当时的角色）
     * @param withEntries 是否包含分录
     * @return 业务角色id -> 快照
     */
    public static Map<String, Object> busiRoleEventImage(Set<String> busiRoleIds, boolean after, boolean withEntries) {
        Map<String, Object> images = new LinkedHashMap<>(busiRoleIds.size());
        for (String busiRoleId : busiRoleIds) {
            DynamicObject busiRole = StringUtils.isEmpty(busiRoleId) ? null
                : BusinessDataServiceHelper.loadSingle(Long.valueOf(busiRoleId), "perm_busirole");
            if (null == busiRole) {
                continue;
            }
            Map<String, Object> image = PermLogUtil.image(busiRole, "number", "name", "usertype", "description", "enable", "group");
            if (withEntries) {
                image.put("role_entry", PermLogUtil.joinedRows(busiRole.getDynamicObjectCollection("role_entry"), "role_visible"));
                image.put("bizroleperm", PermLogUtil.joinedRows(busiRole.getDynamicObjectCollection("bizroleperm"),
                    "bizapp", "entitytype", "permitem"));
                image.put("bizroledisperm", PermLogUtil.joinedRows(busiRole.getDynamicObjectCollection("bizroledisperm"),
                    "bizappforbid", "entitytypeforbid", "permitemforbid"));
                image.put("org_entry", PermLogUtil.joinedRows(busiRole.getDynamicObjectCollection("org_entry"),
                    "dimentitynum", "dim_num", "isincludesuborg_visible"));
            }
            images.put(busiRoleId, image);
        }
        return images;
    }

    /**
     * 业务角色所含的通用角色
     *
     * @param busiRoleId 业务角色id
     * @param lang       语言（通用角色的id与启用状态不随语言变化）
     * @return 通用角色，启用的为 "1"
     */
    public static List<LogCommonRole> getCommonRoleList(Long busiRoleId, String lang) {
        List<LogCommonRole> commonRoles = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_busirole",
            "role_entry.role_visible as roleid, role_entry.role_visible.enable as enable",
            new QFilter[]{new QFilter("id", "=", busiRoleId)})) {
            String roleId = row.getString("roleid");
            if (StringUtils.isNotEmpty(roleId)) {
                commonRoles.add(new LogCommonRole(roleId, row.getBoolean("enable") ? "1" : "0"));
            }
        }
        return commonRoles;
    }
}
