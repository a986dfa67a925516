/*
 * Runs several IUpgradeService implementations and checks the permission grants or localized
 * scheme names they write. Each service goes through runTwice, which requires both runs to succeed
 * and the second run to leave the queried rows unchanged, so each service must be idempotent.
 * Prerequisite grants are seeded with grant. clean wipes the grant and encrypt-scheme name tables
 * after each test, so counts start from zero.
 */
package kd.bos.permission.servicehelper;

import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.permission.servicehelper.appendperm.AppendAdminMenuUpgradeService;
import kd.bos.permission.servicehelper.appendperm.AppendUserDirectPermUpgradeService;
import kd.bos.permission.servicehelper.noneperm.AppendSchStopTaskPermItemUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class AppendPermUpgradeServicesTest {

    /**
     * Concatenates each grant as "entry|app|entity|item" and orders by that string, so lists
     * compare stably; PermUpgradeServiceTest reuses it.
     */
    static final String GRANTS = "select fentryid || '|' || fbizappid || '|' || fentitytypeid || '|' || fpermitemid "
        + "from t_perm_adminscheme_perm order by 1";

    @AfterEach
    void clean() {
        DB.execute(DBRoute.permission, "delete from t_perm_adminscheme_perm");
        DB.execute(DBRoute.permission, "delete from t_perm_encryptscheme_l");
    }

    @Test
    void portalGrantsItemsWhereTheViewIsGrantedAndTheNoPermFormsToTheAdminEntry() {
        // The service adds items only next to existing grants, so these two seeded rows on entry
        // 301 decide where portal items appear.
        grant("301", "APP", "portal_scheme", "47150e89000000ac");
        grant("301", "LOG", "bos_log_operation", "47150e89000000ac");

        List<String> grants = runTwice(new PortalPermItemUpgradeService(), GRANTS);

        assertTrue(grants.containsAll(List.of("301|APP|portal_scheme|3GLI6SM83QG6", "301|APP|portal_scheme|0=KX5+QVF5+R",
            "301|LOG|bos_log_operation_web|38F+SLTJ/DCR", "301|LOG|bos_log_operation_web|47150e89000000ac",
            "301|18XSXYEL8//U|sys_login_config|0=KX5+QVF5+R", "301|18XR3MJ0W0ET|bos_shortcuts|47156aff000000ac")));
        // The 22 rows include the two seeded grants.
        assertEquals(2 + 3 + 2 + 15, grants.size());
    }

    @Test
    void portalFailureReportsTheProgressOfBothCalls() {
        // A new transaction that is marked for rollback keeps the deletion of entry 301 from
        // reaching other tests.
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(DBRoute.permission, "delete from t_perm_adminscheme_entry where fentryid = 301");
            UpgradeResult result = new PortalPermItemUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");
            tx.markRollback();

            assertFalse(result.isSuccess());
            String info = "管理员方案的策略分录不存在：301。新增授权0条。";
            // Both calls fail on the missing entry 301 with zero grants added, and the result
            // joins their two info texts with the labels shown.
            assertEquals("appendPermItemAuthUpgrade info:" + info + ", appendPermItemAuthByAppUpgrade info:" + info, result.getErrorInfo());
        }
    }

    @Test
    void adminMenuGrantsToEveryEntryOfTheNotOneBigSchemes() {
        List<String> grants = runTwice(new AppendAdminMenuUpgradeService(), GRANTS);

        // Seven grants for each of entries 301, 302 and 303 give 21 rows.
        assertEquals(7 * 3, grants.size());
        assertTrue(grants.containsAll(List.of("301|0XWTKVOQW+ML|perm_useradmingroup|47150e89000000ac",
            "302|0XWTKVOQW+ML|perm_admingroup|475JVY657J0/", "303|0XWTKVOQW+ML|perm_admingroup|4715a0df000000ac")));
        // Entry 101 exists in the data but receives nothing.
        assertTrue(grants.stream().noneMatch(one -> one.startsWith("101|")));
    }

    @Test
    void userDirectGrantsTheNewUserGroupItemsWhereItsViewIsGranted() {
        // The user-group view grant on entry 303 is what triggers the new items.
        grant("303", "0XWTKVOQW+ML", "bos_usergroup_user", "47150e89000000ac");

        List<String> grants = runTwice(new AppendUserDirectPermUpgradeService(), GRANTS);

        // The one seeded grant plus 14 added rows give 15.
        assertEquals(1 + 2 + 12, grants.size());
        assertTrue(grants.containsAll(List.of("303|0XWTKVOQW+ML|bos_usergroup_user|3WMBZC439VVL",
            "303|0XWTKVOQW+ML|bos_usergroup_user|3WMD8/1AGYTL", "303|0XWTKVOQW+ML|perm_usrgrprole|4730fc9f000004ae")));
    }

    @Test
    void schStopTaskGrantsTheStopItemToTheAdminEntry() {
        // The whole table must equal this single row, including its one-space application id.
        assertEquals(List.of("301| |sch_task|3VNWHKAMF4UT"), runTwice(new AppendSchStopTaskPermItemUpgradeServiceImpl(), GRANTS));
    }

    @Test
    void standardEncryptSchemesGetTheirNamesInEachLanguage() {
        List<String> names = runTwice(new StandardEncryptSchemeLangUpgradeServiceImpl(),
            "select fid || '|' || flocaleid || '|' || fname from t_perm_encryptscheme_l order by 1");

        // Six rows in all; one English and one Traditional Chinese name are checked by value.
        assertEquals(6, names.size());
        assertTrue(names.containsAll(List.of("STD_AES|en_US|AES standard encryption scheme", "STD_SM4|zh_TW|SM4標準加密方案")));
    }

    /**
     * Runs the service twice as the host's upgrade step does; both succeed and the second adds nothing.
     */
    private static List<String> runTwice(IUpgradeService service, String sql) {
        // The version, file and user arguments are fixed, so every service sees the same upgrade
        // call.
        assertTrue(service.afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql").isSuccess());
        List<String> first = rows(sql);
        assertTrue(service.afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql").isSuccess());
        // The second run must not add, change or remove any row the query returns.
        assertEquals(first, rows(sql));
        return first;
    }

    private static void grant(String entryId, String app, String entity, String item) {
        // The entry id is passed as a Long to match the numeric column, while the other three
        // values stay strings.
        DB.execute(DBRoute.permission, "insert into t_perm_adminscheme_perm (fentryid, fbizappid, fentitytypeid, fpermitemid) "
            + "values (?, ?, ?, ?)", new Object[]{Long.valueOf(entryId), app, entity, item});
    }
}
