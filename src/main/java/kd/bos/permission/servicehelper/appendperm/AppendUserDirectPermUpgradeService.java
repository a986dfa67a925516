/*
 * Runs after the upgrade SQL and passes a fixed mapping table to
 * AppendPermBySureAppEntPermItemUtil.upgrade. Each row names an old business unit, form and
 * permission item, then a new business unit, form and item, then the strategy entry IDs to receive
 * it. The first two rows map one item on bos_usergroup_user to two new items on the same form. The
 * rest leave the old triple empty and name only the new one. An ok PermResult marks success;
 * otherwise the collected process text becomes the error info, and an exception is logged and
 * rethrown as a KDBizException.
 */
package kd.bos.permission.servicehelper.appendperm;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 用户安全信息权限项-数据增补<br/>
 */
public class AppendUserDirectPermUpgradeService extends PermUpgradeService implements IUpgradeService {

	/**
	 * Used only in the catch block, to log the exception with its stack before rethrowing.
	 */
	private static Log logger = LogFactory.getLog(AppendUserDirectPermUpgradeService.class);

	//旧业务单元、旧实体、旧权限项，新业务单元、新实体、新权限项、策略分录标识[]
	private static List<Object[]> old2NewPermMapList = Arrays.asList(new Object[][]{

			{"0XWTKVOQW+ML","bos_usergroup_user","47150e89000000ac",
            	"0XWTKVOQW+ML","bos_usergroup_user","3WMBZC439VVL",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
            {"0XWTKVOQW+ML","bos_usergroup_user","47150e89000000ac",
                	"0XWTKVOQW+ML","bos_usergroup_user","3WMD8/1AGYTL",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},

			{"","","",
				"0XWTKVOQW+ML","perm_userpermdetail","47150e89000000ac",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
			{"","","",
				"0XWTKVOQW+ML","perm_userpermdetail","4715e1f1000000ac",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
            {"","","",
				"0XWTKVOQW+ML","perm_userpermdetail","4730fc9f000003ae",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
			{"","","",
				"0XWTKVOQW+ML","perm_userpermdetail","4730fc9f000004ae",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
			{"","","",
				"0XWTKVOQW+ML","perm_direct_disperm","47150e89000000ac",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
			{"","","",
				"0XWTKVOQW+ML","perm_direct_disperm","4715e1f1000000ac",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
            {"","","",
				"0XWTKVOQW+ML","perm_direct_disperm","4730fc9f000003ae",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
			{"","","",
				"0XWTKVOQW+ML","perm_direct_disperm","4730fc9f000004ae",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
			{"","","",
				"0XWTKVOQW+ML","perm_usrgrprole","47150e89000000ac",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
			{"","","",
				"0XWTKVOQW+ML","perm_usrgrprole","4715e1f1000000ac",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
            {"","","",
				"0XWTKVOQW+ML","perm_usrgrprole","4730fc9f000003ae",new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
			{"","","",
				"0XWTKVOQW+ML","perm_usrgrprole","4730fc9f000004ae",new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
		
			new Object[0]
		});

	/***
     *
     * @param ver --新版本
     * @param iteration ---迭代号
     * @param dbKey ----特定环境信息
     * @param sqlFileName ---升级脚本文件名称
     */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// Resource group under which the three localized log and error strings are looked up.
		String SYSTEM_TYPE = "bos-mservice-permission";
		UpgradeResult result = new UpgradeResult();
		// Set outside the try, so the result carries this level whether the upgrade reports ok or
		// not.
		result.setEl("warning");

		try {
			result.setLog(ResManager.loadKDString("【追加“用户信息”的“直接授权”权限项-升级程序】升级开始", "AppendUserDirectPermUpgradeService_0", SYSTEM_TYPE));
			StringBuilder pProcessInfo = new StringBuilder();
			// The static table is shared by every call and every instance. The builder starts
			// empty and is read only on the not-ok path.
			PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList,pProcessInfo);
			if(upgradeResult.isOk())
			{
				result.setSuccess(true);
			} else
			{
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}

			result.setLog(ResManager.loadKDString("【追加“用户信息”的“直接授权”权限项-升级程序】升级执行完毕", "AppendUserDirectPermUpgradeService_1", SYSTEM_TYPE));
			return result;
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("【追加“用户信息”的“直接授权”权限项-升级程序】升级执行异常", "AppendUserDirectPermUpgradeService_2", SYSTEM_TYPE);
			logger.warn(errorInfo, e);
			// Instead of an UpgradeResult, the caller receives the localized text plus one line
			// per stack frame from the inherited printMyStatckTrace.
			throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
	}


}
