/*
 * Runs after the upgrade SQL to add a permission item to the sch_task form. It hands a one-row
 * table to PermissionServiceHelper.appendPermItemAuthUpgrade and turns the returned PermResult
 * into an UpgradeResult. It implements IUpgradeService directly rather than extending
 * PermUpgradeService, so it carries its own printMyStatckTrace for the exception message.
 */
package kd.bos.permission.servicehelper.noneperm;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 追加运行日志的“终止任务”权限项<br/>
 */
public class AppendSchStopTaskPermItemUpgradeServiceImpl  implements IUpgradeService  {

	/**
	 * Resource group for the localized log and error strings of this upgrade.
	 */
	private static final String   BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";
	private static final Log logger =LogFactory.getLog(AppendSchStopTaskPermItemUpgradeServiceImpl.class); 

	//sch_task	3VNWHKAMF4UT
	private static List<Object[]> oldEntPermItemNewMapList = Arrays.asList(new Object[][]{
			{null,null,"sch_task","3VNWHKAMF4UT",new Long[] { PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID }},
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

		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try {
			result.setLog(ResManager.loadKDString("【追加“运行日志”的“终止任务”权限项-升级程序】升级开始", "AppendSchStopTaskPermItemUpgradeServiceImpl_0", BOS_SCHEDULE_FORMPLUGIN));

			StringBuilder pProcessInfo = new StringBuilder();
			// The single row leaves its first two slots null and names form sch_task, item
			// 3VNWHKAMF4UT and the entry ID PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID.
			PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPermItemNewMapList,pProcessInfo);
			if(upgradeResult.isOk())
			{
				result.setSuccess(true);
			} else
			{
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}

			result.setLog(ResManager.loadKDString("【追加“运行日志”的“终止任务”权限项-升级程序】升级执行完毕", "AppendSchStopTaskPermItemUpgradeServiceImpl_1", BOS_SCHEDULE_FORMPLUGIN));
			return result;
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("【追加“运行日志”的“终止任务”权限项-升级程序】升级执行异常", "AppendSchStopTaskPermItemUpgradeServiceImpl_2", BOS_SCHEDULE_FORMPLUGIN);
			logger.warn(errorInfo, e);
			// The caller gets a KDBizException holding the localized text followed by the
			// formatted stack trace.
			throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
	}

	/**
	 * Formats each frame as class.method(file:line) on its own line, for example
	 * kd.x.Foo.run(Foo.java:42). A frame without a file name prints null there, and one without a
	 * line number prints a negative number.
	 */
	private String printMyStatckTrace(Exception e) {
		StackTraceElement[] stackElements = e.getStackTrace();
		StringBuilder sb = new StringBuilder();
		if(null != stackElements) {
			for (int i = 0; i < stackElements.length; i++) {
				sb.append(stackElements[i].getClassName());
				sb.append('.').append(stackElements[i].getMethodName());
				sb.append("(").append(stackElements[i].getFileName()).append(':');
				sb.append(stackElements[i].getLineNumber());
				sb.append(")\n");
			}
		}
		return sb.toString();
	}
}
