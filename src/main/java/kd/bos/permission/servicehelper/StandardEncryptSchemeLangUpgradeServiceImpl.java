/*
 * Upgrade step that runs EncryptionSchemeStandardLangUpgradeUtil.preset and turns its boolean
 * outcome, the text it appends to a StringBuilder, and any exception into an UpgradeResult;
 * exceptions are caught and reported in the result rather than thrown.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.cache.util.EncryptionSchemeStandardLangUpgradeUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 预置标准加密方案多语言数据升级服务类
 *
 */
public class StandardEncryptSchemeLangUpgradeServiceImpl implements IUpgradeService {

    /**
     * The upgrade arguments are not read. el is set to "warning" before the try, so every returned
     * result carries it. The completion log is written whenever preset returns, including when it
     * returns false, and only an exception replaces it with the failure log.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            StringBuilder info = new StringBuilder();
            boolean isSuccess = EncryptionSchemeStandardLangUpgradeUtil.preset(result, info);
            if (isSuccess) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(info.toString());
            }
            result.setLog(ResManager.loadKDString("标准加密方案多语言数据预置完成",
                    "StandardEncryptSchemeLangUpgradeServiceImpl_0",
                    "bos-mservice-permission", new Object[]{}));
        } catch (Exception ex) {
            result.setLog(ResManager.loadKDString("标准加密方案多语言数据预置异常",
                    "StandardEncryptSchemeLangUpgradeServiceImpl_1",
                    "bos-mservice-permission", new Object[]{}));
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
