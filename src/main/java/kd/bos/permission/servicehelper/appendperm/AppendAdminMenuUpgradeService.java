/*
 * Runs after the upgrade SQL to grant permission items on administrator function nodes to the
 * strategy entries that AdminSchemeHelper reports. afterExecuteSqlWithResult gets rows from
 * getNeedAppendPermList and hands them, with a StringBuilder for process messages, to
 * AppendPermByAdminUpgradeUtil.upgrade. An ok PermResult marks success; otherwise the builder text
 * becomes the error info. An exception is logged and rethrown as a KDBizException.
 */
package kd.bos.permission.servicehelper.appendperm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.AppendPermByAdminUpgradeUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 为管理员相关功能节点追加非一大策略方案分录的权限项
 */
public class AppendAdminMenuUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendAdminMenuUpgradeService.class);

    /***
     *
     * @param ver --新版本
     * @param iteration ---迭代号
     * @param dbKey ----特定环境信息
     * @param sqlFileName ---升级脚本文件名称
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // Set before the try, so this level holds on both the success and the failure return.
        result.setEl("warning");
        try {
            result.setLog(
                    ResManager.loadKDString("【增加管理员菜单控权-升级程序】升级开始", "AppendAdminMenuUpgradeService_0", SYSTEM_TYPE));

            List<Object[]> needAppendPermList = getNeedAppendPermList();

            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = AppendPermByAdminUpgradeUtil.upgrade(needAppendPermList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            result.setLog(ResManager.loadKDString("【增加管理员菜单控权-升级程序】升级执行完毕", "AppendAdminMenuUpgradeService_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【增加管理员菜单控权-升级程序】升级执行异常", "AppendAdminMenuUpgradeService_2", SYSTEM_TYPE);
            logger.warn(errorInfo, e);
            // The caller gets the localized text followed by one line per stack frame from the
            // inherited printMyStatckTrace.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

    /**
     * Builds seven rows: three function items for perm_useradmingroup and four for
     * perm_admingroup. Every row points to the same entry-ID array, so changing one row's array
     * changes them all.
     */
    private static List<Object[]> getNeedAppendPermList() {
        //非一大策略方案的分录标识
        Set<Long> fentryIdSet = AdminSchemeHelper.getNotOneBigSchemeEntryIdSet();

        // With no entry IDs there is nothing to grant, so an empty list goes to the upgrade
        // instead of rows with empty arrays.
        if (null == fentryIdSet || fentryIdSet.isEmpty()) {
            return new ArrayList<Object[]>(0);
        }

        //业务单元主键、权限项标识、资源功能点ID、要补的策略分录标识[]
        //perm_useradmingroup	下面三个功能点
        //perm_admingroup		下面四个功能点
        Long[] threeStrategyEntryIdArr = fentryIdSet.toArray(new Long[fentryIdSet.size()]);
        // Arrays.asList gives a fixed-size list. For example, if the set holds IDs 11 and 12, each
        // of the seven rows carries that same two-element array.
        List<Object[]> needAppendPermList = Arrays.asList(new Object[][]{
                {"0XWTKVOQW+ML", "perm_useradmingroup", "47150e89000000ac", threeStrategyEntryIdArr},
                {"0XWTKVOQW+ML", "perm_useradmingroup", "47156aff000000ac", threeStrategyEntryIdArr},
                {"0XWTKVOQW+ML", "perm_useradmingroup", "4715e1f1000000ac", threeStrategyEntryIdArr},

                {"0XWTKVOQW+ML", "perm_admingroup", "47156aff000000ac", threeStrategyEntryIdArr},
                {"0XWTKVOQW+ML", "perm_admingroup", "4715a0df000000ac", threeStrategyEntryIdArr},
                {"0XWTKVOQW+ML", "perm_admingroup", "4715e1f1000000ac", threeStrategyEntryIdArr},
                {"0XWTKVOQW+ML", "perm_admingroup", "475JVY657J0/", threeStrategyEntryIdArr},
                new Object[0]
        });
        return needAppendPermList;
    }


}
