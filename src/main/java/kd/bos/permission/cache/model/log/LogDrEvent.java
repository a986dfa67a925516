/*
 * Mutable payload for a data-rule scheme log entry, pairing the scheme's details with a user list.
 * Both are filled only through setters, so they start null.
 */
package kd.bos.permission.cache.model.log;

import java.util.List;

import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.LogDrInfo;

/**
 * 数据规则方案变更的权限日志内容：方案信息，及（操作后）受影响的用户
 */
public class LogDrEvent {

    private LogDrInfo baseInfo;

    private List<User> affectUserList;

    /**
     * 方案信息
     */
    public LogDrInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogDrInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    /**
     * 受影响的用户
     */
    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
