/*
 * Runs an end-to-end console walkthrough of the permission module, printing each outcome. It first
 * queries the H2 version on the base route, then calls afterExecuteSqlWithResult on six upgrade
 * services in array order. Next it saves a user, an org and a role, and asks UserRoleService to
 * assign the user to the role in that org, including sub-orgs, with a permission log requested.
 * Finally it reads the user's role-dimension map and every t_bd_log row of type perm. The steps
 * depend on this order: the assignment needs the three saved objects' ids, and the log query runs
 * last so it sees rows written by the assignment.
 */
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.service.UserRoleService;
import kd.bos.permission.servicehelper.PortalPermItemUpgradeService;
import kd.bos.permission.servicehelper.StandardEncryptSchemeLangUpgradeServiceImpl;
import kd.bos.permission.servicehelper.UserTypeUpgradeServiceImpl;
import kd.bos.permission.servicehelper.appendperm.AppendAdminMenuUpgradeService;
import kd.bos.permission.servicehelper.appendperm.AppendUserDirectPermUpgradeService;
import kd.bos.permission.servicehelper.noneperm.AppendSchStopTaskPermItemUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the host's part: starts the stand-in, runs the module's upgrade services as the host's upgrade
 * step does, and assigns a user to a role in an org as the host's role-assignment form does.
 */
public class PermExample {

    public static void main(String[] args) {
        // An empty result set yields the empty string rather than null, so the printed line never
        // fails.
        String h2 = DB.query(DBRoute.base, "select h2version()", rs -> rs.next() ? rs.getString(1) : "");
        System.out.println("Host stand-in started on H2 " + h2);

        // Services run in this array order, and each one gets the same four arguments in the loop
        // below.
        IUpgradeService[] upgradeServices = {new UserTypeUpgradeServiceImpl(), new PortalPermItemUpgradeService(),
            new StandardEncryptSchemeLangUpgradeServiceImpl(), new AppendAdminMenuUpgradeService(),
            new AppendUserDirectPermUpgradeService(), new AppendSchStopTaskPermItemUpgradeServiceImpl()};
        for (IUpgradeService upgradeService : upgradeServices) {
            // A result that reports failure is printed like any other, so the later services still
            // run.
            UpgradeResult result = upgradeService.afterExecuteSqlWithResult("1.0", "1", "sys", "permission.sql");
            System.out.println(upgradeService.getClass().getSimpleName() + ": success=" + result.isSuccess()
                + ", level=" + result.getEl() + ", log=" + result.getLog() + ", error=" + result.getErrorInfo());
        }

        // The ids read from these three saved objects fill the user, dimension and role fields of
        // the request below.
        DynamicObject user = save("bos_user", "demo", "Demo user");
        DynamicObject org = save("bos_org", "DEMO", "Demo org");
        DynamicObject role = save("perm_role", "demo_role", "Demo role");

        UserDimReq userDim = new UserDimReq();
        userDim.setUserId(user.getLong("id"));
        userDim.setDimId(org.getLong("id"));
        // This flag is printed back further down as "include sub-orgs".
        userDim.setIncludeSub(true);
        RoleAssignUserDimReq req = new RoleAssignUserDimReq();
        req.setRoleId(role.getString("id"));
        // The dimension type matches the entity the org was saved as, so the dimension id from org
        // is read as an org id.
        req.setDimType("bos_org");
        req.setAddList(List.of(userDim));
        PermLogReq logReq = new PermLogReq();
        // Asks for a permission log entry; the t_bd_log query at the end prints whatever entries
        // were written.
        logReq.setSignPermLog(true);
        logReq.setFormIdentity("perm_userrole");
        logReq.setBusiType("common_role_assignorguser");
        logReq.setOp("save");
        logReq.setOperTime(new Date());

        UserRoleService userRoleService = PermServiceFactory.getService(UserRoleService.class);
        PermResult result = userRoleService.roleAssignUserDim(List.of(req), logReq);
        System.out.println("UserRoleService.roleAssignUserDim: ok=" + result.isOk() + ", msg=" + result.getMsg());
        // Only the user id set and the leading 1 are given; the remaining criteria are null. Each
        // key is printed with the label user|role|dim type|dim.
        userRoleService.getUserRoleDimMap(new GetUserRoleDimReq(1, null, Set.of(user.getLong("id")), null, null, null, null, null, null))
            .forEach((key, dim) -> System.out.println("assigned " + key + " (user|role|dim type|dim), include sub-orgs=" + dim.getIncludeSub()));
        // fcontent holds a JSON object, and only four of its fields are printed.
        DB.query(DBRoute.base, "select fcontent from t_bd_log where flogtype = 'perm'", rs -> {
            while (rs.next()) {
                JSONObject log = JSON.parseObject(rs.getString(1));
                System.out.println("permission log " + log.getString("busi_type") + ": app=" + log.getString("app_id")
                    + ", cloud=" + log.getString("cloud_id") + ", form=" + log.getString("form_identity"));
            }
            // The callback only prints, so the query's return value is null and ignored.
            return null;
        });
    }

    /**
     * Creates a new object of the given entity, sets its number and name, saves it as a
     * one-element array and returns that same object.
     */
    private static DynamicObject save(String entity, String number, String name) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("number", number);
        object.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
