/*
 * Input to a pre-save or import check. It holds the records to check, optional precomputed lookup
 * results, whether to stop at the first failure, the import type and the extension identity. The
 * record list is held untyped and cast on read, so the caller of getNeedCheckBeanList picks the
 * element type.
 */
package kd.bos.permission.model.perm.req.bat;

import java.util.List;
import java.util.Map;

import kd.bos.permission.enums.EnumsImportType;

/**
 * 保存（引入）前校验请求：要校验的数据，校验可预先备好的查询结果，是否遇错即停
 */
public class PermBeforeSaveCheckReq {

    private List<?> needCheckBeanList;

    private Map<String, Object> checkNeedParamMap;

    /**
     * Primitive, so it stays false until set.
     */
    private boolean failFast;

    private EnumsImportType enumsImportType;

    private String extIdentity;

    /**
     * 要校验的数据，类型由各服务的引入模板决定
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getNeedCheckBeanList() {
        // This is an unchecked cast: the type argument is not verified. A wrong T fails with a
        // ClassCastException only when an element is actually used as T.
        return (List<T>) needCheckBeanList;
    }

    public void setNeedCheckBeanList(List<?> needCheckBeanList) {
        this.needCheckBeanList = needCheckBeanList;
    }

    /**
     * 预先备好的查询结果，键为各服务约定的名称；缺少的由校验自行查询
     */
    public Map<String, Object> getCheckNeedParamMap() {
        return checkNeedParamMap;
    }

    public void setCheckNeedParamMap(Map<String, Object> checkNeedParamMap) {
        this.checkNeedParamMap = checkNeedParamMap;
    }

    /**
     * 是否遇到第一条失败即停止
     */
    public boolean isFailFast() {
        return failFast;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    /**
     * 引入方式
     */
    public EnumsImportType getEnumsImportType() {
        return enumsImportType;
    }

    public void setEnumsImportType(EnumsImportType enumsImportType) {
        this.enumsImportType = enumsImportType;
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
}
