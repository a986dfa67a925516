// Stand-in for the host platform: one row of a filter condition (JSON bean).
package kd.bos.entity.filter;

import java.util.List;

/**
 * 过滤行：字段（可为 "引用.属性"）、比较符、比较值，与上一行以 logic 连接。
 */
public class SimpleFilterRow {

    private String fieldName;

    private String compareType;

    private List<Object> value;

    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
