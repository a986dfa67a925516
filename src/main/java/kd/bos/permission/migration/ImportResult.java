/*
 * Mutable result of a permission data import: an all-success flag, success and error counts, and a
 * StringBuilder that collects error text. PermMigration.importData builds one with the no-arg
 * constructor, attaches its own builder, and returns it on early failures; otherwise it returns
 * the dimension implementation's result.
 */
package kd.bos.permission.migration;

/**
 * 导入结果信息
 */
public class ImportResult {
     boolean isAllSuccess;
     int successCount;
     int errorCount;
     StringBuilder errorMes;
     
     public ImportResult(boolean isAllSuccess, int successCount, int errorCount, StringBuilder errorMes) {
        super();
        this.isAllSuccess = isAllSuccess;
        this.successCount = successCount;
        this.errorCount = errorCount;
        this.errorMes = errorMes;
    }
     
    /**
     * Starts in the success state with zero counts and an empty builder, so a caller only has to
     * clear the flag and append text when something fails.
     */
    public ImportResult() {
        super();
        this.isAllSuccess = true;
        this.successCount = 0;
        this.errorCount = 0;
        this.errorMes = new StringBuilder();
    }

    public boolean isAllSuccess() {
        return isAllSuccess;
    }

    public void setAllSuccess(boolean isAllSuccess) {
        this.isAllSuccess = isAllSuccess;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Returns the live builder, so text appended through the returned object changes this result's
     * message.
     */
    public StringBuilder getErrorMes() {
        return errorMes;
    }

    public void setErrorMes(StringBuilder errorMes) {
        this.errorMes = errorMes;
    }
     

}
