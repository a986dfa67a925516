/*
 * Base request handed along a permission data operation such as save or delete. It names the app,
 * form and entity, the operation key, and the affected rows both as DynamicObjects and as
 * primary-key strings, plus the OperateOption. It also carries logging input: a full PermLogReq,
 * and separate default values for business type, op, button and interface method. It holds before
 * and after state as a compressed snapshot string and a per-id diff map. Every member is a plain
 * getter or setter with no checks, so any field may be null until set; several subclasses add
 * their own pre-operation data.
 */
package kd.bos.permission.model.perm.req;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 权限数据操作请求：在哪个应用、表单上，对哪些数据执行什么操作，以及权限日志参数
 */
public class PermOperationReq {

    private String curAppNum;

    private String curFormNum;

    private String operEntnum;

    private String operationKey;

    /**
     * The array reference is stored as given. It and mainIdSet are set separately, so nothing in
     * this class keeps them describing the same rows.
     */
    private DynamicObject[] dataEntities;

    private Set<String> mainIdSet;

    private OperateOption option;

    private String extIdentity;

    /**
     * Nothing here fills this object from the permLog* fields below; those are kept as separate
     * values next to it.
     */
    private PermLogReq permLogReq;

    private String permLogBusiType;

    private String permLogOp;

    private String permLogOpbtn;

    private String permLogInterfaceMethod;

    /**
     * A boxed Boolean so it can be left null, which is a different state from an explicit false.
     */
    private Boolean entSavePermlog;

    /**
     * This flag is held as a String, as are alreadyCheckBusiParam and doDelExcessData; this class
     * does not define which strings mean yes.
     */
    private String needClearAllCache;

    private String alreadyCheckBusiParam;

    private String doDelExcessData;

    /**
     * Holds compressed text rather than raw JSON, so it has to be decompressed before it can be
     * parsed.
     */
    private String preDataMapStr;

    /**
     * Each inner map holds one row's differences, keyed by difference item; rows with no entry
     * have no recorded difference here.
     */
    private Map<String, Map<String, Object>> diffContentMap;

    /**
     * 当前应用
     */
    public String getCurAppNum() {
        return curAppNum;
    }

    public void setCurAppNum(String curAppNum) {
        this.curAppNum = curAppNum;
    }

    /**
     * 当前表单（操作的实体）
     */
    public String getCurFormNum() {
        return curFormNum;
    }

    public void setCurFormNum(String curFormNum) {
        this.curFormNum = curFormNum;
    }

    /**
     * 执行操作的实体
     */
    public String getOperEntnum() {
        return operEntnum;
    }

    public void setOperEntnum(String operEntnum) {
        this.operEntnum = operEntnum;
    }

    /**
     * 操作标识，如 save、delete
     */
    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * 操作的数据
     */
    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * 操作数据的主键
     */
    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    /**
     * 操作参数
     */
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /**
     * 扩展标识
     */
    public String getExtIdentity() {
        return extIdentity;
    }

    public void setExtIdentity(String extIdentity) {
        this.extIdentity = extIdentity;
    }

    /**
     * 权限日志参数
     */
    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }

    /**
     * 权限日志业务类型的默认值
     */
    public String getPermLogBusiType() {
        return permLogBusiType;
    }

    public void setPermLogBusiType(String permLogBusiType) {
        this.permLogBusiType = permLogBusiType;
    }

    /**
     * 权限日志操作的默认值
     */
    public String getPermLogOp() {
        return permLogOp;
    }

    public void setPermLogOp(String permLogOp) {
        this.permLogOp = permLogOp;
    }

    /**
     * 权限日志操作按钮的默认值
     */
    public String getPermLogOpbtn() {
        return permLogOpbtn;
    }

    public void setPermLogOpbtn(String permLogOpbtn) {
        this.permLogOpbtn = permLogOpbtn;
    }

    /**
     * 权限日志接口方法的默认值
     */
    public String getPermLogInterfaceMethod() {
        return permLogInterfaceMethod;
    }

    public void setPermLogInterfaceMethod(String permLogInterfaceMethod) {
        this.permLogInterfaceMethod = permLogInterfaceMethod;
    }

    /**
     * 实体保存时是否记权限日志，空为是
     */
    public Boolean getEntSavePermlog() {
        return entSavePermlog;
    }

    public void setEntSavePermlog(Boolean entSavePermlog) {
        this.entSavePermlog = entSavePermlog;
    }

    /**
     * 是否清空全部权限缓存
     */
    public String getNeedClearAllCache() {
        return needClearAllCache;
    }

    public void setNeedClearAllCache(String needClearAllCache) {
        this.needClearAllCache = needClearAllCache;
    }

    /**
     * 是否已校验业务参数
     */
    public String getAlreadyCheckBusiParam() {
        return alreadyCheckBusiParam;
    }

    public void setAlreadyCheckBusiParam(String alreadyCheckBusiParam) {
        this.alreadyCheckBusiParam = alreadyCheckBusiParam;
    }

    /**
     * 是否删除多余数据
     */
    public String getDoDelExcessData() {
        return doDelExcessData;
    }

    public void setDoDelExcessData(String doDelExcessData) {
        this.doDelExcessData = doDelExcessData;
    }

    /**
     * 操作前的数据：StrUtil.compress 压缩的 JSON
     */
    public String getPreDataMapStr() {
        return preDataMapStr;
    }

    public void setPreDataMapStr(String preDataMapStr) {
        this.preDataMapStr = preDataMapStr;
    }

    /**
     * 操作前后的差异：数据id -> 差异项 -> 差异内容
     */
    public Map<String, Map<String, Object>> getDiffContentMap() {
        return diffContentMap;
    }

    public void setDiffContentMap(Map<String, Map<String, Object>> diffContentMap) {
        this.diffContentMap = diffContentMap;
    }
}
