package kd.bos.permission.model.perm.req;

/**
 * 权限操作请求：当前应用及权限日志信息。
 */
public class PermOperationReq {

    private String curAppNum;

    private PermLogReq permLogReq;

    public String getCurAppNum() {
        return curAppNum;
    }

    public void setCurAppNum(String curAppNum) {
        this.curAppNum = curAppNum;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
