// Stand-in for the host platform: an error of an operation.
package kd.bos.entity.operate.result;

/**
 * 操作错误信息。
 */
public class OperateErrorInfo implements IOperateInfo {

    private String message;

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
