// Stand-in for the host platform: what an upgrade step reports.
package kd.bos.service.upgrade;

/**
 * 升级结果：是否成功、错误信息、日志与级别。
 */
public class UpgradeResult {

    private boolean success;

    private String errorInfo;

    private String log;

    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
