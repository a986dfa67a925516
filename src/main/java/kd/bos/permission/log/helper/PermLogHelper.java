package kd.bos.permission.log.helper;

import java.util.Map;

import kd.bos.permission.model.perm.req.PermLogReq;

/**
 * 权限日志请求的组装
 */
public class PermLogHelper {

    /**
     * 由操作参数组装权限日志请求。参数与权限操作的选项同名：ENTSAVE_PERMLOG（"1" 记日志）、permlog_op、
     * permlog_opbtn、permlog_interfacemethod、permlog_busitype、permlog_formnum、currbizappid。
     *
     * @param paramMap     操作参数
     * @param opItemId     操作对象id，可为 null
     * @param opItemNumber 操作对象编码，可为 null
     * @param opItemName   操作对象名称，可为 null
     * @param preData      操作前数据，可为 null
     * @param afterData    操作后数据，可为 null
     * @return 权限日志请求
     */
    public static PermLogReq wrapOperPermLogReq(Map<String, String> paramMap, String opItemId, String opItemNumber,
                                                String opItemName, String preData, String afterData) {
        PermLogReq req = new PermLogReq();
        req.setSignPermLog("1".equals(paramMap.get("ENTSAVE_PERMLOG")));
        req.setOp(paramMap.get("permlog_op"));
        req.setOpbtn(paramMap.get("permlog_opbtn"));
        req.setInterfaceMethod(paramMap.get("permlog_interfacemethod"));
        req.setBusiType(paramMap.get("permlog_busitype"));
        req.setFormIdentity(paramMap.get("permlog_formnum"));
        req.setAppId(paramMap.get("currbizappid"));
        req.setOpItemId(opItemId);
        req.setOpItemNumber(opItemNumber);
        req.setOpItemName(opItemName);
        req.setPreData(preData);
        req.setAfterData(afterData);
        return req;
    }
}
