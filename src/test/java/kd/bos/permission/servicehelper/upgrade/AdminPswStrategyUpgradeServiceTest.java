/*
 * Checks that AdminPswStrategyUpgradeService.upgrade rewrites the preset admin password strategy
 * only when tenant.initial.version is 7. The upgrade writes to the shared preset table. So
 * keepPreset copies t_perm_pswstrategy into a side table before each test, and restorePreset puts
 * the copy back and drops it.
 */
package kd.bos.permission.servicehelper.upgrade;

import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class AdminPswStrategyUpgradeServiceTest {

    /**
     * Reads a single row selected by a fixed id and joins the compared fields with "|".
     */
    private static final String ADMIN = "select fnumber || '|' || fminlength || '|' || fvalidity || '|' || fisspecial || '|' "
        + "|| fcreatetime || '|' || fmodifytime from t_perm_pswstrategy where fid = 338333884850648065";

    @BeforeEach
    void keepPreset() {
        DB.execute(DBRoute.basedata, "create table t_pswstrategy_kept as select * from t_perm_pswstrategy");
    }

    @AfterEach
    void restorePreset() {
        // Cleared first so the version set by a test never leaks into another.
        System.clearProperty("tenant.initial.version");
        DB.execute(DBRoute.basedata, "delete from t_perm_pswstrategy");
        DB.execute(DBRoute.basedata, "insert into t_perm_pswstrategy select * from t_pswstrategy_kept");
        DB.execute(DBRoute.basedata, "drop table t_pswstrategy_kept");
    }

    @Test
    void raisesThePresetAdminStrategyForTenantsOfInitialVersion7() {
        System.setProperty("tenant.initial.version", "7");

        assertTrue(AdminPswStrategyUpgradeService.upgrade().isOk());

        // Version 7 raises the minimum length to 12 and sets validity 90 and special 1, along with
        // fixed creation and modification times.
        assertEquals(List.of("admin|12|90|1|2018-08-21 00:00:00|2024-07-16 15:51:30"), rows(ADMIN));
    }

    @Test
    void leavesItAloneForOtherTenants() {
        System.setProperty("tenant.initial.version", "6");
        List<String> before = rows(ADMIN);

        assertTrue(AdminPswStrategyUpgradeService.upgrade().isOk());

        assertEquals(before, rows(ADMIN));
        // The preset minimum length of 8 shows that version 6 really left the row alone rather
        // than matching by chance.
        assertTrue(before.get(0).startsWith("admin|8|"), before.get(0));
    }
}
