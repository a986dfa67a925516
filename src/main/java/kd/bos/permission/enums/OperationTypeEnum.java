package kd.bos.permission.enums;

/**
 * 数据的操作类型
 */
public enum OperationTypeEnum {

    /**
     * 新增
     */
    ADD
}
