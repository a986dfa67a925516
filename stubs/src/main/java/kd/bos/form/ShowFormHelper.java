// Stand-in for the host platform: builds the parameters that open a form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * 打开表单的参数。
 */
public class ShowFormHelper {

    /**
     * 打开实体列表（F7 选择）的参数；是否多选只影响页面，这里不记。
     */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        return new ListShowParameter(formId);
    }
}
