/*
 * Tests that user-to-business-role assignments exported by PermMigration survive an import. They
 * are created with their dates and a log entry, updated in place on a repeat import, and refused
 * row by row when the business role is missing or the database rejects the save. Setup creates
 * users 11 and 12, business role 801 linked to common role R1, a second business role 802, and
 * three assignments. Cleanup empties the permission tables child first and drops the check
 * constraint that one test adds.
 */
package kd.bos.permission.migration.model;

import static kd.bos.permission.TestSupport.assertResult;
import static kd.bos.permission.TestSupport.logCount;
import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigration;

class UserBizRoleMigrationTest {

    @BeforeEach
    void source() {
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fname) values (11, 'U001', '用户1'), (12, 'U002', '用户2')");
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fname) values ('R1', 'ROLE01', '角色1')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrole (fid, fnumber, fname) values (801, 'BR01', '业务角色1'), (802, 'BR02', '业务角色2')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (1, 801, 'R1')");
        DB.execute(DBRoute.permission, "insert into t_perm_userbizrole (fid, fuserid, fbizroleid, fstarttime, fendtime) values"
            + " (5001, 11, 801, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2030-12-31 00:00:00'),"
            + " (5002, 12, 801, TIMESTAMP '2024-02-01 00:00:00', TIMESTAMP '2031-12-31 00:00:00'),"
            + " (5003, 11, 802, TIMESTAMP '2024-03-01 00:00:00', TIMESTAMP '2032-12-31 00:00:00')");
    }

    @AfterEach
    void clean() {
        for (String table : new String[]{"t_perm_userbizrole", "t_perm_bizrolecomrole", "t_perm_bizrole", "t_perm_role"}) {
            DB.execute(DBRoute.permission, "delete from " + table);
        }
        DB.execute(DBRoute.base, "delete from t_sec_user where fid in (11, 12)");
        DB.execute(DBRoute.base, "delete from t_bd_log");
        // if exists keeps this drop harmless in the tests that never add the constraint.
        DB.execute(DBRoute.permission, "alter table t_perm_userbizrole drop constraint if exists ck_no_user12");
    }

    /** Import creates both assignments and logs them; a second import only puts the dates back. */
    @Test
    void roundTripCreatesThenUpdatesDates() throws Exception {
        // The ids mix Long and String, and the empty folder makes the export return a temp-cache
        // url.
        String url = PermMigration.exportData("perm_userbizrole", Set.of(5001L, "5002"), "");
        DB.execute(DBRoute.permission, "delete from t_perm_userbizrole");
        // Clearing user 11's record first means the later contains check can pass only if the
        // import added the wildcard.
        FormConfigFactory.cancelled(11L).clear();

        assertResult(PermMigration.importData(url), true, 2, 0, "");
        List<String> expected = List.of("11|801|2024-01-01|2030-12-31", "12|801|2024-02-01|2031-12-31");
        assertEquals(expected, assignments());
        // Both imported rows are on BR01, and the import logs them as a single entry.
        assertEquals(1, logCount("busi_role_assignuser"));
        assertTrue(FormConfigFactory.cancelled(11L).contains("*"), "user 11's open forms are closed");

        // The fids are kept to show that the repeat import updates these rows instead of
        // recreating them.
        List<String> ids = rows("select fid from t_perm_userbizrole order by fuserid");
        // Moving both end dates lets the second import show that it restores the exported dates.
        DB.execute(DBRoute.permission, "update t_perm_userbizrole set fendtime = TIMESTAMP '2025-06-30 00:00:00'");
        assertResult(PermMigration.importData(url), true, 2, 0, "");
        assertEquals(expected, assignments());
        assertEquals(ids, rows("select fid from t_perm_userbizrole order by fuserid"));
        assertEquals(2, logCount("busi_role_assignuser"));
    }

    @Test
    void unknownBusinessRoleIsRefused() throws Exception {
        // 5003 is user 11 on business role 802, which is deleted from the target before the
        // import.
        String url = PermMigration.exportData("perm_userbizrole", Set.of(5001L, 5003L), "");
        DB.execute(DBRoute.permission, "delete from t_perm_userbizrole");
        DB.execute(DBRoute.permission, "delete from t_perm_bizrole where fid = 802");

        // The error names both the business role and the user number of the refused row.
        assertResult(PermMigration.importData(url), false, 1, 1,
            "[业务角色编码 “BR02” ,用户编码 “U001” ]的数据导入失败：编码为 “BR02” 的业务角色不存在。\r\n");
        assertEquals(List.of("11|801|2024-01-01|2030-12-31"), assignments());
    }

    /** The database refuses U002's row: that row is rolled back and counted as an error, not as a success. */
    @Test
    void refusedSaveIsCountedAsError() throws Exception {
        String url = PermMigration.exportData("perm_userbizrole", Set.of(5001L, 5002L), "");
        DB.execute(DBRoute.permission, "delete from t_perm_userbizrole");
        // The check rejects any row for user 12, so only 5002 fails, and it fails at save time.
        DB.execute(DBRoute.permission, "alter table t_perm_userbizrole add constraint ck_no_user12 check (fuserid <> 12)");

        ImportResult result = PermMigration.importData(url);
        assertEquals(List.of(false, 1, 1), List.of(result.isAllSuccess(), result.getSuccessCount(), result.getErrorCount()));
        assertTrue(result.getErrorMes().toString().startsWith("[业务角色编码 “BR01” ,用户编码 “U002” ]的数据导入失败："));
        // Only user 11's row remains, so the refused row left nothing behind.
        assertEquals(List.of("11|801|2024-01-01|2030-12-31"), assignments());
    }

    /** user|busi role|start|end of each assignment. */
    private static List<String> assignments() {
        // Casting to date drops the time part, giving user, role, start day and end day.
        return rows("select fuserid || '|' || fbizroleid || '|' || cast(fstarttime as date) || '|' || cast(fendtime as date)"
            + " from t_perm_userbizrole order by fuserid, fbizroleid");
    }
}
