/*
 * Declares the steps of a permission-data extension, each with a default that passes or succeeds.
 * Check steps return a PermCheckResp built with true and three empty maps, and operation steps
 * return PermResult.ok(). wrapFaildMsg records one failure in two maps, keyed by line number and
 * by number.
 */
package kd.bos.permission.api.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;

/**
 * 权限数据扩展：平台的引入、保存、删除操作依次调用这些步骤。每步都有默认实现（校验通过、操作成功），
 * 实现类只需覆盖自己关心的步骤；扩展插件以 getExtIdentity 声明它处理的标识。
 */
public interface IPermExt {

    /**
     * 扩展标识；默认没有
     */
    default String getExtIdentity() {
        return null;
    }

    /**
     * 保存前校验；默认通过
     */
    default PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // A fresh set of three maps with capacity 1 is built on every call, so no two calls share
        // them.
        return new PermCheckResp(true, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
    }

    /**
     * 保存；默认成功
     */
    default PermResult save(PermOperationReq req) {
        return PermResult.ok();
    }

    /**
     * 主实体保存后的处理；默认成功
     */
    default PermResult afterMainEntitySave(PermOperationReq req) {
        return PermResult.ok();
    }

    /**
     * 删除前校验；默认通过
     */
    default PermCheckResp beforeDelCheck(PermCheckReq req) {
        return new PermCheckResp(true, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
    }

    /**
     * 删除；默认成功
     */
    default PermResult del(PermOperationReq req) {
        return PermResult.ok();
    }

    /**
     * 删除后的处理；默认成功
     */
    default PermResult afterDel(PermOperationReq req) {
        return PermResult.ok();
    }

    /**
     * 记录一条校验失败信息：既记在行号下，也记在编码下
     *
     * @param lineNum 行号
     * @param number 编码
     * @param failedErrorMap 行号 -> 失败信息
     * @param numFailedErrorMap 编码 -> 失败信息
     * @param msg 失败信息
     */
    default void wrapFaildMsg(int lineNum, String number, Map<Integer, List<String>> failedErrorMap,
            Map<String, List<String>> numFailedErrorMap, String msg) {
        failedErrorMap.computeIfAbsent(lineNum, k -> new ArrayList<>(2)).add(msg);
        numFailedErrorMap.computeIfAbsent(number, k -> new ArrayList<>(2)).add(msg);
    }
}
