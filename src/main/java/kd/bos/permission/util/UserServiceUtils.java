/*
 * Writes the outcome of a user save back onto the per-user parameters, marking each one as
 * succeeded or failed.
 */
package kd.bos.permission.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.UserParam;

/**
 * 人员保存结果的回写。
 */
public class UserServiceUtils {

    /**
     * 标记参数失败并记录信息
     *
     * @param userParam 人员参数
     * @param msg 失败信息
     */
    public static void genErrorMsg(UserParam userParam, String msg) {
        userParam.setSuccess(false);
        userParam.setMsg(msg);
    }

    /**
     * 按主键把保存结果回写到各参数：保存成功的主键标记成功，其余标记失败并带上操作的错误信息。
     *
     * @param opResult 保存操作结果
     * @param userParamMap 人员ID与参数
     */
    public static void genOperationResult(OperationResult opResult, Map<Long, UserParam> userParamMap) {
        Set<Long> successIds = new HashSet<>();
        // Success keys are parsed from their text, so each must be a numeric id to match the map's
        // Long keys.
        for (Object pk : opResult.getSuccessPkIds()) {
            successIds.add(Long.valueOf(pk.toString()));
        }
        for (Map.Entry<Long, UserParam> entry : userParamMap.entrySet()) {
            if (successIds.contains(entry.getKey())) {
                entry.getValue().setSuccess(true);
            } else {
                // Every failed parameter gets the same overall operation message, not a per-user
                // one.
                genErrorMsg(entry.getValue(), opResult.getMessage());
            }
        }
    }
}
