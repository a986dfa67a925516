package kd.bos.permission.enums;

/**
 * 分配方式
 */
public enum AssignModEnum {

    /**
     * 增量分配：在已有分配上加入
     */
    ASSIGNMODE_INCREMENT,

    /**
     * 取消分配：去掉所给的分配
     */
    ASSIGNMODE_CANCEL
}
