// Stand-in for the host platform: one row of a filter condition (JSON bean). In the stand-in's format
// compareType is the QFilter operator itself (=, in, like, >...), value the operand(s) (one value, or
// the list of them), and logic ("or", else and) joins the row to the one before.
package kd.bos.entity.filter;

import java.util.List;

/**
 * 过滤行：字段（可为 "引用.属性"）、比较符（QFilter 的比较符）、比较值，与上一行以 logic 连接（"or" 为或，否则为且）。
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
