package kd.bos.permission.enums;

/**
 * 引入方式
 */
public enum EnumsImportType {

    /**
     * 新增
     */
    NEW
}
