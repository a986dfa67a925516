package kd.bos.permission.model.perm.req;

/**
 * 权限日志请求：一次权限操作要记入权限日志的信息。
 */
public class PermLogReq {

    private boolean signPermLog;

    private String op;

    private String opbtn;

    private String interfaceMethod;

    private String busiType;

    private String formIdentity;

    private String appId;

    private String busiFrom;

    private String opItemId;

    private String opItemNumber;

    private String opItemName;

    private String preData;

    private String afterData;

    /**
     * 是否记权限日志
     */
    public boolean getSignPermLog() {
        return signPermLog;
    }

    public void setSignPermLog(boolean signPermLog) {
        this.signPermLog = signPermLog;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getOpbtn() {
        return opbtn;
    }

    public void setOpbtn(String opbtn) {
        this.opbtn = opbtn;
    }

    public String getInterfaceMethod() {
        return interfaceMethod;
    }

    public void setInterfaceMethod(String interfaceMethod) {
        this.interfaceMethod = interfaceMethod;
    }

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getFormIdentity() {
        return formIdentity;
    }

    public void setFormIdentity(String formIdentity) {
        this.formIdentity = formIdentity;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBusiFrom() {
        return busiFrom;
    }

    public void setBusiFrom(String busiFrom) {
        this.busiFrom = busiFrom;
    }

    public String getOpItemId() {
        return opItemId;
    }

    public void setOpItemId(String opItemId) {
        this.opItemId = opItemId;
    }

    public String getOpItemNumber() {
        return opItemNumber;
    }

    public void setOpItemNumber(String opItemNumber) {
        this.opItemNumber = opItemNumber;
    }

    public String getOpItemName() {
        return opItemName;
    }

    public void setOpItemName(String opItemName) {
        this.opItemName = opItemName;
    }

    public String getPreData() {
        return preData;
    }

    public void setPreData(String preData) {
        this.preData = preData;
    }

    public String getAfterData() {
        return afterData;
    }

    public void setAfterData(String afterData) {
        this.afterData = afterData;
    }
}
