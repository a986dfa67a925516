package kd.bos.permission.migration.model;

import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.migration.ImportResult;

/**
 * 权限移库-生成json数据bean接口。各类型可以移库数据的bean，需实现以下方法（建议）
 */
public interface PermMigratedBean {

    /**
     * log
     */
    Log logger = LogFactory.getLog(PermMigratedBean.class);

    /**
     * 输出json数据
     *
     * @param exportDataIds 需要输出的数据的主键ID
     * @return json数据
     */
    default String generateJson(Set<Object> exportDataIds) {
        // Without an override, export yields an empty string.
        return "";
    }

    /**
     * 保存前校验
     *
     * @param data 被校验的数据
     * @param mes  错误信息
     * @return true：校验通过；false：校验不通过
     */
    default boolean validate(Object data, StringBuilder mes) {
        return true;
    }

    /**
     * 导入方案
     *
     * @param json 方案原数据
     * @param mes  错误信息
     * @return 导入结果
     */
    default ImportResult importData(String json, StringBuilder mes) {
        // Returns null unless an implementation overrides it.
        return null;
    }

    /**
     * 合并错误信息
     *
     * @param errorList 校验错误信息列表
     * @return 错误信息
     */
    default StringBuilder appenSb(List<String> errorList) {
        // Joins the messages with a full-width semicolon, e.g. ["a", "b"] gives "a；b". An empty
        // list gives an empty builder.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < errorList.size(); i++) {
            String error = errorList.get(i);
            if (0 != i) {
                sb.append("；");
            }
            sb.append(error);
        }
        return sb;
    }

}
