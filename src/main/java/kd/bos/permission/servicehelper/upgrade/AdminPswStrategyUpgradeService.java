/*
 * Overwrites one fixed administrator password-strategy row in the base-data database, but only
 * when the tenant's initial-version check for 7 passes. A distributed lock serialises callers for
 * the whole check-and-update. The update runs in a new transaction of its own. A failure is
 * logged, marked for rollback, recorded through PermUpgradeService's operation log and rethrown;
 * every other path returns PermResult.ok().
 */
package kd.bos.permission.servicehelper.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 新租户管理员密码策略升级
 *
 */
@SdkInternal
public class AdminPswStrategyUpgradeService {
    private static final Log logger = LogFactory.getLog(AdminPswStrategyUpgradeService.class);

    public static PermResult upgrade() {
        DLock lock = null;
        try {
            lock = DLock.create("bos/permissinon/AdminPswStrategyUpgradeService");
            // The lock covers both the version check and the update, so two callers sharing this
            // key cannot both run the statement at once.
            lock.lock();

            boolean initVersion7 = InitailVersionServiceHelper.isInitailVersion(7);
            // When the check fails nothing is written, but the finally block still releases the
            // lock before ok is returned.
            if (!initVersion7) {
                logger.debug("AdminPswStrategyUpgradeService.upgrade, initVersion7:{}", initVersion7);
                return PermResult.ok();
            }

            try (TXHandle h = TX.requiresNew()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("UPDATE t_perm_pswstrategy SET fnumber='admin', fminlength=12, fdefault=' ', fisletter='1', fisnumber='1', fisspecial='1', fvalidity=90, ");
                    sb.append(" fforewarnday=7, flockcount=3, flockterm=3, frepeattimes=3, fisrequirechange='0', fenable='1', fstatus='C', fcreatorid=100,");
                    sb.append(" fcreatetime={ts'2018-08-21 00:00:00'}, fmodifierid=1, fmodifytime={ts'2024-07-16 15:51:30'}, ");
                    sb.append(" fdisablerid=0, fdisabledate=NULL, fmasterid=338333884850648065, fvercodectrl=3, fisdefault='1', fhascaseletter='1', fweakpsw='1', ");
                    sb.append(" flogincheckstgy='1', fneedverifycode='1', fsmscount=0, floginoptions='1', fenablegraphiccode='1', fenablesmscode='0', fenablelock='1'");
                    // Only the row whose fid equals the fmasterid value set above is matched.
                    sb.append(" WHERE fid=338333884850648065");
                    DB.execute(DBRoute.basedata, sb.toString());
                } catch (Exception e) {
                    String errInfo = String.format(ResManager.loadKDString("【新租户，管理员密码策略提高复杂度】升级异常，%1$s", "AdminPswStrategyUpgradeService_0", "bos-mservice-permission", new Object[0]), e.getMessage());
                    logger.warn(errInfo, e);
                    // Marking rollback before rethrowing makes the new transaction discard any
                    // partial change when the handle closes.
                    h.markRollback();

                    String opName = ResManager.loadKDString("【新租户，管理员密码策略提高复杂度】升级", "AdminPswStrategyUpgradeService_1", "bos-mservice-permission", new Object[0]);
                    PermUpgradeService.addOperLog(errInfo, opName);

                    throw e;
                }
            }
        } finally {
            // The lock is null only if DLock.create threw, and then there is nothing to release.
            if (null != lock) {
                lock.unlock();

            }

        }

        return PermResult.ok();
    }
}
