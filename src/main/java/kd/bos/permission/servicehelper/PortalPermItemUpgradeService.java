/*
 * Runs as a post-SQL upgrade step that pushes two fixed tables of permission-item rows to
 * PermissionServiceHelper and folds both outcomes into one UpgradeResult.
 * afterExecuteSqlWithResult first sends the rows built by buildData to appendPermItemAuthUpgrade.
 * It then sends the rows from noPermItemForm to appendPermItemAuthByAppUpgrade, giving each call
 * its own StringBuilder for the helper to write into. Every row in both tables ends with the same
 * static adminEntryIds array. The step reports success only when both helper results are ok, and
 * any exception is logged and rethrown as a KDException.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PortalPermItemUpgradeService implements IUpgradeService {
    private final static Log logger = LogFactory.getLog(PortalPermItemUpgradeService.class);
    /**
     * Single-element array holding PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID; every row in both
     * tables stores a reference to this one array object, so reassigning or editing it changes
     * what all rows carry.
     */
    private static Long[] adminEntryIds = {PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID};

    /**
     * The four upgrade arguments are not read, so the rows sent are the same on every call. Both
     * helper calls run in order, so the by-app step still executes when the first returns a failed
     * PermResult; only an exception from the first skips it.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // 升级权限控制点
            StringBuilder pProcessInfo = new StringBuilder();
            // The StringBuilder is handed to the helper along with the rows; its text is read back
            // only when one of the two results is not ok.
            PermResult permResult = PermissionServiceHelper.appendPermItemAuthUpgrade(buildData(), pProcessInfo);

            // 不需要权限的菜单对应的权限项
            StringBuilder noPermProcessInfo = new StringBuilder();
            PermResult upgradeByAppPermResult = PermissionServiceHelper.appendPermItemAuthByAppUpgrade(noPermItemForm(), noPermProcessInfo);

            // Both results must be ok; for example, if the first is ok and the second fails,
            // success is false and the error info carries both builders' text side by side, each
            // labelled with its helper method name.
            if (permResult.isOk() && upgradeByAppPermResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(String.format("appendPermItemAuthUpgrade info:%s, appendPermItemAuthByAppUpgrade info:%s", pProcessInfo.toString(), noPermProcessInfo.toString()));
            }
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
            // The method leaves by throwing, so the caller receives a KDException wrapping the
            // original exception with error code "fail" instead of this result object.
            logger.warn("PortalPermItemUpgradeService error", e);
            throw new KDException(e, new ErrorCode("fail", "PortalPermItemUpgradeService error"));
        }
        logger.debug("PortalPermItemUpgradeService end");
        return result;
    }

    /**
     * Builds the 15 rows for appendPermItemAuthByAppUpgrade, each laid out as {String[] holding
     * one app id, form number, permission item id, adminEntryIds}. Rows for sys_login_config,
     * portal_group_user_rel, bos_smc_onlineuser_new, userprivacystmt and bos_login_log_new use
     * sysAppId; only the five bos_shortcuts rows use ctsAppId.
     */
    private List<Object[]> noPermItemForm() {
        String sysLoginConfigForm = "sys_login_config";
        String sysAppId = "18XSXYEL8//U";
        Object[] sysLoginConfigSavePermItem = {new String[]{sysAppId}, sysLoginConfigForm, "0=KX5+QVF5+R", adminEntryIds};
        // The same item id string recurs across forms: "47150e89000000ac" appears in a row for
        // each of the six forms here, so rows are told apart only by their form and app id.
        Object[] sysLoginConfigSearchPermItem = {new String[]{sysAppId}, sysLoginConfigForm, "47150e89000000ac", adminEntryIds};

        String schemeGroupForm = "portal_group_user_rel";
        Object[] schemeGroupAddItem = {new String[]{sysAppId}, schemeGroupForm, "0=KX5+RHU1BB", adminEntryIds};
        Object[] schemeGroupDeleteItem = {new String[]{sysAppId}, schemeGroupForm, "4715e1f1000000ac", adminEntryIds};
        Object[] schemeGroupSearchItem = {new String[]{sysAppId}, schemeGroupForm, "47150e89000000ac", adminEntryIds};

        String onlineForm = "bos_smc_onlineuser_new";
        Object[] onlineExportPermItem = {new String[]{sysAppId}, onlineForm, "4730fc9f000004ae", adminEntryIds};
        Object[] onlineLogoutPermItem = {new String[]{sysAppId}, onlineForm, "3=7DPH46=MDO", adminEntryIds};
        Object[] onlineSearchPermItem = {new String[]{sysAppId}, onlineForm, "47150e89000000ac", adminEntryIds};

        String shortcutsForm = "bos_shortcuts";
        String ctsAppId = "18XR3MJ0W0ET";
        Object[] shortcutsResetPermItem = {new String[]{ctsAppId}, shortcutsForm, "3GRUDK+N10A2", adminEntryIds};
        Object[] shortcutsSavePermItem = {new String[]{ctsAppId}, shortcutsForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] shortcutsDeletePermItem = {new String[]{ctsAppId}, shortcutsForm, "4715e1f1000000ac", adminEntryIds};
        Object[] shortcutsSearchPermItem = {new String[]{ctsAppId}, shortcutsForm, "47150e89000000ac", adminEntryIds};
        Object[] shortcutsAddPermItem = {new String[]{ctsAppId}, shortcutsForm, "47156aff000000ac", adminEntryIds};

        String userprivacyForm = "userprivacystmt";
        Object[] userprivacySearchPermItem = {new String[]{sysAppId}, userprivacyForm, "47150e89000000ac", adminEntryIds};

        String loginLogForm = "bos_login_log_new";
        Object[] loginLogSearchPermItem = {new String[]{sysAppId}, loginLogForm, "47150e89000000ac", adminEntryIds};

        // Arrays.asList gives a fixed-size list backed by this array, so rows cannot be added to
        // or removed from it later; a row declared above but not listed here is never sent.
        List<Object[]> data = Arrays.asList(new Object[][]{sysLoginConfigSavePermItem, sysLoginConfigSearchPermItem,
                schemeGroupAddItem, schemeGroupDeleteItem, schemeGroupSearchItem,
                onlineExportPermItem, onlineLogoutPermItem, onlineSearchPermItem,
                shortcutsResetPermItem, shortcutsSavePermItem, shortcutsDeletePermItem, shortcutsSearchPermItem, shortcutsAddPermItem,
                userprivacySearchPermItem, loginLogSearchPermItem});
        return data;
    }

    /**
     * Builds the 41 rows for appendPermItemAuthUpgrade, each laid out as {form, viewPermItem,
     * form, permission item id, adminEntryIds}. Except for the two bos_log_operation rows, the
     * first and third fields hold the same form number. Each row combines viewPermItem with one
     * further item id for that form.
     */
    private List<Object[]> buildData() {
        // Shared by every row as the second field; it also fills the fourth field of
        // logSearchPermItem.
        String viewPermItem = "47150e89000000ac";
        String contractForm = "contractsubject";

        Object[] applyItem = {contractForm, viewPermItem, contractForm, "3GIA8GE7UIG+", adminEntryIds};
        Object[] registerItem = {contractForm, viewPermItem, contractForm, "3GLACZBQFKNP", adminEntryIds};
        Object[] authItem = {contractForm, viewPermItem, contractForm, "3GLAGM7QG9C0", adminEntryIds};
        Object[] uploadItem = {contractForm, viewPermItem, contractForm, "3GLAKU95D0LY", adminEntryIds};
        Object[] sendsmsItem = {contractForm, viewPermItem, contractForm, "3GLANI7747Q2", adminEntryIds};

        String bizForm = "companyauth";
        // The companyauth rows reuse the same four item ids as the matching contractsubject rows,
        // with only the form changed; companyauth has no counterpart to applyItem.
        Object[] bizRegisterItem = {bizForm, viewPermItem, bizForm, "3GLACZBQFKNP", adminEntryIds};
        Object[] bizAuthItem = {bizForm, viewPermItem, bizForm, "3GLAGM7QG9C0", adminEntryIds};
        Object[] bizUploadItem = {bizForm, viewPermItem, bizForm, "3GLAKU95D0LY", adminEntryIds};
        Object[] bizSendsmsItem = {bizForm, viewPermItem, bizForm, "3GLANI7747Q2", adminEntryIds};

        String schemeForm = "portal_scheme";
        Object[] importItem = {schemeForm, viewPermItem, schemeForm, "3GLI6SM83QG6", adminEntryIds};
        Object[] exportItem = {schemeForm, viewPermItem, schemeForm, "3GLI5HNK2IVP", adminEntryIds};
        Object[] saveItem = {schemeForm, viewPermItem, schemeForm, "0=KX5+QVF5+R", adminEntryIds};

        String themeForm = "bas_uitheme";
        Object[] themeDeleteItem = {themeForm, viewPermItem, themeForm, "4715e1f1000000ac", adminEntryIds};
        Object[] themeNewItem = {themeForm, viewPermItem, themeForm, "47156aff000000ac", adminEntryIds};
        Object[] themeSaveItem = {themeForm, viewPermItem, themeForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] themeModifyItem = {themeForm, viewPermItem, themeForm, "4715a0df000000ac", adminEntryIds};

        String privacytplForm = "privacystatementtpl";
        Object[] privacyTplSaveItem = {privacytplForm, viewPermItem, privacytplForm, "0=KX5+QVF5+R", adminEntryIds};

        String privacyForm = "privacystatement";
        Object[] privacySaveItem = {privacyForm, viewPermItem, privacyForm, "0=KX5+QVF5+R", adminEntryIds};

        String msgnoticeForm = "msg_notice";
        Object[] msgnoticeCopyItem = {msgnoticeForm, viewPermItem, msgnoticeForm, "4730fc9f000020ae", adminEntryIds};
        Object[] msgnoticeSaveItem = {msgnoticeForm, viewPermItem, msgnoticeForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] msgnoticeDeleteItem = {msgnoticeForm, viewPermItem, msgnoticeForm, "4715e1f1000000ac", adminEntryIds};

        String wxgzhForm = "cts_wxgzh";
        Object[] wxgzhSaveItem = {wxgzhForm, viewPermItem, wxgzhForm, "0=KX5+QVF5+R", adminEntryIds};

        String weakpswForm = "perm_weakpsw";
        Object[] weakpswSaveItem = {weakpswForm, viewPermItem, weakpswForm, "0=KX5+QVF5+R", adminEntryIds};

        String sealtypeForm = "bos_ec_sealtype";
        Object[] sealtypeSaveItem = {sealtypeForm, viewPermItem, sealtypeForm, "0=KX5+QVF5+R", adminEntryIds};

        String wxqyhForm = "cts_wxqyh";
        Object[] wxqyhSaveItem = {wxqyhForm, viewPermItem, wxqyhForm, "0=KX5+QVF5+R", adminEntryIds};

        String pswstrategyForm = "perm_pswstrategy";
        Object[] pswstrategySaveItem = {pswstrategyForm, viewPermItem, pswstrategyForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] pswstrategyDeleteItem = {pswstrategyForm, viewPermItem, pswstrategyForm, "4715e1f1000000ac", adminEntryIds};
        Object[] pswstrategyNewItem = {pswstrategyForm, viewPermItem, pswstrategyForm, "47156aff000000ac", adminEntryIds};
        Object[] pswstrategyAssignItem = {pswstrategyForm, viewPermItem, pswstrategyForm, "3AWKZ4KKP9TQ", adminEntryIds};

        String flybookForm = "cts_fly_book";
        Object[] flybookSaveItem = {flybookForm, viewPermItem, flybookForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] flybookDeleteItem = {flybookForm, viewPermItem, flybookForm, "4715e1f1000000ac", adminEntryIds};
        Object[] flybookNewItem = {flybookForm, viewPermItem, flybookForm, "47156aff000000ac", adminEntryIds};

        String dingdingForm = "cts_dingding";
        Object[] dingdingSaveItem = {dingdingForm, viewPermItem, dingdingForm, "0=KX5+QVF5+R", adminEntryIds};

        String welinkForm = "cts_welink";
        Object[] welinkSaveItem = {welinkForm, viewPermItem, welinkForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] welinkDeleteItem = {welinkForm, viewPermItem, welinkForm, "4715e1f1000000ac", adminEntryIds};
        Object[] welinkNewItem = {welinkForm, viewPermItem, welinkForm, "47156aff000000ac", adminEntryIds};

        String proverbsForm = "bos_proverbs";
        Object[] proverbsSavePermItem = {proverbsForm, viewPermItem, proverbsForm, "0=KX5+QVF5+R", adminEntryIds};
        Object[] proverbsExportPermItem = {proverbsForm, viewPermItem, proverbsForm, "4730fc9f000004ae", adminEntryIds};
        Object[] proverbsImportPermItem = {proverbsForm, viewPermItem, proverbsForm, "4730fc9f000003ae", adminEntryIds};

        String logForm = "bos_log_operation";
        String newLogForm = "bos_log_operation_web";
        // These are the only rows whose first and third fields differ: bos_log_operation comes
        // first and bos_log_operation_web third.
        Object[] logSetPermItem = {logForm, viewPermItem, newLogForm, "38F+SLTJ/DCR", adminEntryIds};
        // viewPermItem fills both the second and the fourth field here, so this row names the same
        // item id twice.
        Object[] logSearchPermItem = {logForm, viewPermItem, newLogForm, viewPermItem, adminEntryIds};

        // List order differs from declaration order, since the two log rows follow the
        // portal_scheme rows; each declared row appears here exactly once.
        List<Object[]> data = Arrays.asList(new Object[][]{applyItem, registerItem, authItem, uploadItem, sendsmsItem,
                bizRegisterItem, bizAuthItem, bizUploadItem, bizSendsmsItem,
                importItem, exportItem, saveItem,
                logSetPermItem, logSearchPermItem, themeDeleteItem, themeNewItem, themeSaveItem, themeModifyItem,
                privacyTplSaveItem, privacySaveItem, msgnoticeCopyItem, msgnoticeSaveItem, msgnoticeDeleteItem,
                wxgzhSaveItem, weakpswSaveItem, sealtypeSaveItem, wxqyhSaveItem, pswstrategySaveItem, pswstrategyDeleteItem, pswstrategyNewItem, pswstrategyAssignItem,
                flybookSaveItem, flybookDeleteItem, flybookNewItem,
                dingdingSaveItem,
                welinkSaveItem, welinkDeleteItem, welinkNewItem,
                proverbsSavePermItem, proverbsExportPermItem, proverbsImportPermItem
        });
        return data;
    }
}
