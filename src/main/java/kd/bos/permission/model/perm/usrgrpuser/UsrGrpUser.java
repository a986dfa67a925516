/*
 * Mutable record of a user's membership in a user group, serialized with fastjson. WriteClassName
 * writes the class name into each serialized object so that import can rebuild the right type. The
 * no-arg constructor and the setters fill the migration form, where the group and its standard
 * travel as number, name and description. The five-argument constructor fills the id form for
 * newly added memberships.
 */
package kd.bos.permission.model.perm.usrgrpuser;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 用户所属的用户组。迁移文件中以用户组及其标准的编码、名称、描述表示，并带类型标记以便导入时还原；导入新增的归属以 id 表示。
 */
@JSONType(serialzeFeatures = SerializerFeature.WriteClassName)
public class UsrGrpUser {

    private Long userGroupId;

    private Long usrGrpStdId;

    private Long userId;

    private String busiFrom;

    private String fromType;

    private String userGroupNum;

    private String userGroupName;

    private String userGroupDesc;

    private String usrGrpStdNum;

    private String usrGrpStdName;

    private String usrGrpStdDesc;

    /**
     * The no-arg constructor lets fastjson create an instance before it sets the fields.
     */
    public UsrGrpUser() {
    }

    /**
     * 新增的用户组归属
     *
     * @param grpId    用户组id
     * @param stdId    用户组标准id
     * @param userId   用户id
     * @param fromType 来源类型
     * @param busiFrom 业务来源
     */
    public UsrGrpUser(Long grpId, Long stdId, Long userId, String fromType, String busiFrom) {
        // The group and standard numbers, names and descriptions stay null on this path.
        this.userGroupId = grpId;
        this.usrGrpStdId = stdId;
        this.userId = userId;
        this.fromType = fromType;
        this.busiFrom = busiFrom;
    }

    public String getFromType() {
        return fromType;
    }

    /**
     * Every field feeds hashCode, so calling a setter while the entry sits in a hash set moves its
     * hash and the set loses track of it.
     */
    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public String getUserGroupNum() {
        return userGroupNum;
    }

    public void setUserGroupNum(String userGroupNum) {
        this.userGroupNum = userGroupNum;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public void setUserGroupName(String userGroupName) {
        this.userGroupName = userGroupName;
    }

    public String getUserGroupDesc() {
        return userGroupDesc;
    }

    public void setUserGroupDesc(String userGroupDesc) {
        this.userGroupDesc = userGroupDesc;
    }

    public String getUsrGrpStdNum() {
        return usrGrpStdNum;
    }

    public void setUsrGrpStdNum(String usrGrpStdNum) {
        this.usrGrpStdNum = usrGrpStdNum;
    }

    public String getUsrGrpStdName() {
        return usrGrpStdName;
    }

    public void setUsrGrpStdName(String usrGrpStdName) {
        this.usrGrpStdName = usrGrpStdName;
    }

    public String getUsrGrpStdDesc() {
        return usrGrpStdDesc;
    }

    public void setUsrGrpStdDesc(String usrGrpStdDesc) {
        this.usrGrpStdDesc = usrGrpStdDesc;
    }

    /**
     * Every field takes part, so an id-form entry and a number-form entry for the same membership
     * are unequal. For example, group id 5 with null numbers differs from a null id with the group
     * number set.
     */
    private List<Object> values() {
        return Arrays.asList(userGroupId, usrGrpStdId, userId, busiFrom, fromType, userGroupNum, userGroupName,
            userGroupDesc, usrGrpStdNum, usrGrpStdName, usrGrpStdDesc);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UsrGrpUser && values().equals(((UsrGrpUser) o).values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }
}
