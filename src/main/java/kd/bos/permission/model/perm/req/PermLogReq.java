/*
 * Carries what one permission log entry needs: the form, app and cloud that triggered it, the
 * business type and operation, the object acted on with its before and after data, the time, and
 * the requesting client. Fields are filled through setters in any order. check is the only method
 * with logic. It reads the required fields as they stand when it is called, so call it after they
 * are set; it then throws one KDBizException that names every missing field.
 */
package kd.bos.permission.model.perm.req;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 权限日志参数：由哪个表单、什么业务、什么操作引起，操作的对象，操作人的客户端
 */
public class PermLogReq {

    /**
     * Primitive boolean, so it stays false until setSignPermLog(true) is called.
     */
    private boolean signPermLog;

    private String formIdentity;

    private String appId;

    private String cloudId;

    /**
     * Primitive, so it is false by default; it is read together with permNumber.
     */
    private boolean permNumberSelfGen;

    private String permNumber;

    private String busiFrom;

    private String busiType;

    private String op;

    private String opbtn;

    private String interfaceMethod;

    private String opItemId;

    private String opItemNumber;

    private String opItemName;

    /**
     * The before and after snapshots are plain strings; whoever fills them decides their format.
     */
    private String preData;

    private String afterData;

    /**
     * The Date reference is stored and returned as is, so if a caller mutates it, this request
     * sees the change.
     */
    private Date operTime;

    private String clientType;

    private String clientIp;

    private String clientName;

    /**
     * 校验记日志必需的信息，缺少时抛出异常
     *
     * @param checkOpItem 是否要求操作对象（id、编码、名称）
     */
    public void check(boolean checkOpItem) {
        // Collects every missing name before throwing, so one exception reports all gaps. The
        // capacity of 4 matches the most names the four checks can add.
        List<String> missing = new ArrayList<>(4);
        if (StringUtils.isEmpty(formIdentity)) {
            missing.add("formIdentity");
        }
        if (StringUtils.isEmpty(busiType)) {
            missing.add("busiType");
        }
        if (StringUtils.isEmpty(op)) {
            missing.add("op");
        }
        // opItemId is required only when checkOpItem is true; opItemNumber and opItemName are not
        // checked here.
        if (checkOpItem && StringUtils.isEmpty(opItemId)) {
            missing.add("opItemId");
        }
        // Example: formIdentity is set but busiType and op are empty, so missing = [busiType, op].
        // String.format puts the list's toString, "[busiType, op]", into the %1$s slot of the
        // template.
        if (!missing.isEmpty()) {
            // ResManager loads the message template by resource key so the text follows the user's
            // language. The empty Object array passes no extra arguments to the loader.
            throw new KDBizException(String.format(ResManager.loadKDString("权限日志参数%1$s为空。", "PermLogReq_0",
                    "bos-mservice-permission", new Object[0]), missing));
        }
    }

    /**
     * 是否记权限日志
     */
    public boolean getSignPermLog() {
        return signPermLog;
    }

    public void setSignPermLog(boolean signPermLog) {
        this.signPermLog = signPermLog;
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

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    /**
     * 日志编号是否由调用方给出（getPermNumber），否则自动生成
     */
    public boolean getPermNumberSelfGen() {
        return permNumberSelfGen;
    }

    public void setPermNumberSelfGen(boolean permNumberSelfGen) {
        this.permNumberSelfGen = permNumberSelfGen;
    }

    public String getPermNumber() {
        return permNumber;
    }

    public void setPermNumber(String permNumber) {
        this.permNumber = permNumber;
    }

    public String getBusiFrom() {
        return busiFrom;
    }

    public void setBusiFrom(String busiFrom) {
        this.busiFrom = busiFrom;
    }

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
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

    public Date getOperTime() {
        return operTime;
    }

    public void setOperTime(Date operTime) {
        this.operTime = operTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
}
