/*
 * Checks that UserTypeUpgradeServiceImpl rebuilds t_sec_usertypes from each user's comma-separated
 * fusertype column and reports its completion log.
 */
package kd.bos.permission.servicehelper;

import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class UserTypeUpgradeServiceImplTest {

    @AfterEach
    void clean() {
        DB.execute(DBRoute.base, "delete from t_sec_user");
        DB.execute(DBRoute.base, "delete from t_sec_usertypes");
    }

    @Test
    void rebuildsUserTypesFromEachUsersTypeList() {
        // User 7 has a space after the comma, user 8 has an empty list and user 9 has a
        // non-numeric token.
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fusertype) values (7, 'u7', '1001, 1002'), (8, 'u8', ''), (9, 'u9', 'x,1003')");
        // A stale row for fid 5 that the rebuild is expected to remove.
        DB.execute(DBRoute.base, "insert into t_sec_usertypes (fpkid, fid, fbasedataid) values (1, 5, 999)");

        UpgradeResult result = new UserTypeUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");

        assertTrue(result.isSuccess());
        assertEquals("执行人员类型数据升级已完成。", result.getLog());
        // Traced: 7 gives 1001 and 1002 despite the space, 8 gives nothing, and 9 keeps 1003 and
        // drops "x"; the stale 5|999 row is gone.
        assertEquals(List.of("7|1001", "7|1002", "9|1003"), rows("select fid, fbasedataid from t_sec_usertypes order by fid, fbasedataid"));
    }
}
