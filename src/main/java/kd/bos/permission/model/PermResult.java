package kd.bos.permission.model;

/**
 * 权限操作结果
 */
public class PermResult {

    private final boolean ok;

    private final String msg;

    private PermResult(boolean ok, String msg) {
        this.ok = ok;
        // Callers build a StringBuilder from getMsg(), so a missing message (fail(e.getMessage()) of
        // an exception without one) is kept as "".
        this.msg = null == msg ? "" : msg;
    }

    /**
     * 成功，信息为空
     */
    public static PermResult ok() {
        return new PermResult(true, "");
    }

    /**
     * 成功，附带处理信息
     */
    public static PermResult ok(StringBuilder msg) {
        return new PermResult(true, String.valueOf(msg));
    }

    /**
     * 失败
     */
    public static PermResult fail(String msg) {
        return new PermResult(false, msg);
    }

    /**
     * 失败
     */
    public static PermResult fail(StringBuilder msg) {
        return new PermResult(false, String.valueOf(msg));
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "PermResult{ok=" + ok + ", msg=" + msg + "}";
    }
}
