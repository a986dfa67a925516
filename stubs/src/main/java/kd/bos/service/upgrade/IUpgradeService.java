// Stand-in for the host platform: a step that its upgrade runs after a SQL script.
package kd.bos.service.upgrade;

/**
 * 升级服务。
 */
public interface IUpgradeService {

    /**
     * 执行脚本后调用
     *
     * @param ver         版本
     * @param iteration   调整次数
     * @param dbKey       数据库
     * @param sqlFileName 执行的sql脚本文件名
     */
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
