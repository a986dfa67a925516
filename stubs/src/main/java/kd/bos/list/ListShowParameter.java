// Stand-in for the host platform: the parameters of a list form.
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

/**
 * 列表表单参数：实体、自定义参数和过滤条件。
 */
public class ListShowParameter {

    private final String billFormId;

    private final Map<String, Object> customParams = new HashMap<>();

    private ListFilterParameter listFilterParameter;

    public ListShowParameter(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
