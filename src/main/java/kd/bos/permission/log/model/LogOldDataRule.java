/*
 * Immutable log record naming the app and the entity that one legacy data rule of a role belongs
 * to; both values are fixed at construction.
 */
package kd.bos.permission.log.model;

/**
 * 角色的一条旧版数据规则的日志信息：规则所在的应用与实体
 */
public class LogOldDataRule {

    private final String appId;

    private final String entityId;

    public LogOldDataRule(String appId, String entityId) {
        this.appId = appId;
        this.entityId = entityId;
    }

    /**
     * 应用id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 实体编码
     */
    public String getEntityId() {
        return entityId;
    }
}
