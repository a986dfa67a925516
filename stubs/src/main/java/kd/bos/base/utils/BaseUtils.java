// Stand-in for the host platform: the base-data module's operation helpers.
package kd.bos.base.utils;

import kd.bos.dataentity.OperateOption;

/**
 * 基础资料工具。
 */
public class BaseUtils {

    /**
     * 操作参数；hasRight 为 true 时操作视为已通过权限校验（ishasright）。
     */
    public static OperateOption getOperateOption(boolean hasRight) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(hasRight));
        return option;
    }
}
