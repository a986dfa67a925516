import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.servicehelper.PortalPermItemUpgradeService;
import kd.bos.permission.servicehelper.StandardEncryptSchemeLangUpgradeServiceImpl;
import kd.bos.permission.servicehelper.UserTypeUpgradeServiceImpl;
import kd.bos.permission.servicehelper.appendperm.AppendAdminMenuUpgradeService;
import kd.bos.permission.servicehelper.appendperm.AppendUserDirectPermUpgradeService;
import kd.bos.permission.servicehelper.noneperm.AppendSchStopTaskPermItemUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Does the host's part: starts the stand-in, runs the module's upgrade services as the host's upgrade
 * step does, and obtains the module's services as the host does.
 */
public class PermExample {

    public static void main(String[] args) {
        String h2 = DB.query(DBRoute.base, "select h2version()", rs -> rs.next() ? rs.getString(1) : "");
        System.out.println("Host stand-in started on H2 " + h2);

        IUpgradeService[] upgradeServices = {new UserTypeUpgradeServiceImpl(), new PortalPermItemUpgradeService(),
            new StandardEncryptSchemeLangUpgradeServiceImpl(), new AppendAdminMenuUpgradeService(),
            new AppendUserDirectPermUpgradeService(), new AppendSchStopTaskPermItemUpgradeServiceImpl()};
        for (IUpgradeService upgradeService : upgradeServices) {
            UpgradeResult result = upgradeService.afterExecuteSqlWithResult("1.0", "1", "sys", "permission.sql");
            System.out.println(upgradeService.getClass().getSimpleName() + ": success=" + result.isSuccess()
                + ", level=" + result.getEl() + ", log=" + result.getLog() + ", error=" + result.getErrorInfo());
        }

        Object service = PermServiceFactory.getService("PermissionServiceHelper");
        System.out.println("PermServiceFactory.getService(\"PermissionServiceHelper\") -> " + service.getClass().getName());
    }
}
