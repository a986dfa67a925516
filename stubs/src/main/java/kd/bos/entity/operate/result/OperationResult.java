// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作结果。getMessage 为各错误信息，以换行连接。
 */
public class OperationResult {

    private boolean success;

    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 操作成功的数据主键。
     */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        // Only the error infos: this stub keeps no validation results, which the platform's method
        // also returns.
        return new ArrayList<>(errorInfos);
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        errorInfos.forEach(info -> sb.append(sb.length() == 0 ? "" : "\n").append(info.getMessage()));
        return sb.toString();
    }
}
