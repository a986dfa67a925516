/*
 * Checks that the data rule info before and after an operation describes the same scheme and, when
 * asked and when permission logging is enabled, writes one permission log row for the change.
 * justDrPermLog rejects mismatched rule numbers, then calls toPermLog. toPermLog builds a column
 * map, serializes the before and after states as JSON and hands them to BDLogHelper. A failure
 * while logging does not fail the result: its text is appended to the message of the ok result.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.log.LogDrEvent;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class DrService {
    private static final Log log = LogFactory.getLog(DrService.class);
    /**
     * Resource project name passed to ResManager.loadKDString for the localized messages.
     */
    private static final String SYSTERM_TYPE = "bos-mservice-permission";

    public static PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq){
        try {
            // Both infos validate themselves first. Any exception from here on lands in the catch
            // and yields fail with the exception's localized message.
            pre.check("pre");
            after.check("after");

            String lineSep = System.getProperty("line.separator");
            StringBuilder resultMsg = new StringBuilder();

            if(null != pre && null != after){
                String preDrNumber = pre.getDrNumber();
                String afterDrNumber = after.getDrNumber();
                // Different scheme numbers, for example "A" before and "B" after, fail at once
                // with both numbers in the message, and nothing is logged.
                if(!preDrNumber.equals(afterDrNumber)){
                    resultMsg.append(String.format(
                            ResManager.loadKDString("操作前后，数据规则方案信息不一致，preDrNumber：%1$s， afterDrNumber：%2$s。%3$s",
                                    "DrService_0", SYSTERM_TYPE),
                            preDrNumber, afterDrNumber, lineSep));
                    log.warn("DrService.justPermLog, {}", resultMsg);
                    return PermResult.fail(resultMsg);
                }
            }

            // Logging needs both the request's own sign flag and the global permission-log switch.
            if(permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog()){
                toPermLog(pre, after, userIdSet, permLogReq, resultMsg);
            }

            // resultMsg is empty unless toPermLog appended an error, so callers must read the
            // message to see a logging failure.
            return PermResult.ok(resultMsg);
        } catch (Exception e) {
            log.warn("DrService.justPermLog, exception", e);
            return PermResult.fail(e.getLocalizedMessage());
        }
    }

    /**
     * Builds a single permission log row and never throws. Any failure is appended to resultMsg
     * for the caller.
     */
    private static void toPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq,
                                  StringBuilder resultMsg) {
        try{
            // The log request is validated before any lookup is made.
            permLogReq.check(false);
            String formNum = permLogReq.getFormIdentity();
            // The app is derived from the form identity, and the cloud from that app's metadata.
            String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>(20);
            // Uses the caller's own number when the request says it generated one, and otherwise a
            // newly generated log number.
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber(): PermLogUtil.getPermLogFnumber());
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());

            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);

            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());

            map.put("op_item_id", permLogReq.getOpItemId());
            map.put("op_item_number", permLogReq.getOpItemNumber());
            map.put("op_item_name", permLogReq.getOpItemName());

            LogDrEvent preLDR = new LogDrEvent();
            preLDR.setBaseInfo(pre);

            LogDrEvent afterLDR = new LogDrEvent();
            afterLDR.setBaseInfo(after);

            if(!CollectionUtils.isEmpty(userIdSet)){
                // User ids arrive as strings and are parsed to Long. A non-numeric id throws
                // NumberFormatException, which the catch records. User names are resolved in the
                // current request's language.
                Set<Long> affectUserIdSet = userIdSet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet());
                afterLDR.setAffectUserList(UserHelper.getUserListBySet(affectUserIdSet, RequestContext.get().getLang().name()));
            }

            // Each state is serialized to a JSON string with a fresh Jackson ObjectMapper.
            map.put("pre_data", new ObjectMapper().writeValueAsString(preLDR));
            map.put("after_data", new ObjectMapper().writeValueAsString(afterLDR));

            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());

            //客户端相关信息
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientName());

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            // The row is wrapped in a one-element list under the PERM log type.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        }catch (Exception e){
            // The error is logged only as a warning, and its text goes back through resultMsg, so
            // justDrPermLog still returns ok.
            log.warn("DrService.toPermLog error.", e);

            String lineSep = System.getProperty("line.separator");
            resultMsg.append("DrService.toPermLog error.").append(lineSep).append(e.getMessage()).append(lineSep);
        }
    }
}
