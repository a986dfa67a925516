/*
 * Mutable bean passed into a user save and filled back with its outcome. id and customUserId
 * select between create and update and supply the id to assign. dataMap carries the field values,
 * and success and msg report the result.
 */
package kd.bos.permission.model;

import java.util.Map;

/**
 * 人员保存参数：人员ID（0为新增）、自定义人员ID、人员字段数据，以及保存后的结果。
 */
public class UserParam {

    private long id;

    private long customUserId;

    /**
     * Keyed by field identifier; the setter stores the caller's map itself, so the caller's later
     * changes stay visible.
     */
    private Map<String, Object> dataMap;

    /**
     * False until set, so a param that was never processed reads as failed.
     */
    private boolean success;

    private String msg;

    /**
     * 人员ID，0表示新增
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * 新增人员时指定的ID，0表示自动生成
     */
    public long getCustomUserId() {
        return customUserId;
    }

    public void setCustomUserId(long customUserId) {
        this.customUserId = customUserId;
    }

    /**
     * 人员字段标识与值
     */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * 是否保存成功
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 失败信息
     */
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
