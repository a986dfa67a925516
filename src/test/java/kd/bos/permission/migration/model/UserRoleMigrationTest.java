/*
 * Tests importing user-role assignments exported under perm_userrole_multype, each tying role R1
 * to a user on a dimension object with an include-sub flag and optional dates. Setup gives U001 an
 * assignment on ORG01 with dates and gives U002 one without dates. Each test exports, empties
 * t_perm_userrole, alters the target, imports, and compares the rows of ASSIGNMENTS. Cleanup also
 * removes the user group, the control type, the third user and the check constraint that single
 * tests add.
 */
package kd.bos.permission.migration.model;

import static kd.bos.permission.TestSupport.assertResult;
import static kd.bos.permission.TestSupport.logCount;
import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigration;

class UserRoleMigrationTest {

    /**
     * The inner joins keep only assignments whose role, user and org exist, ordered by user
     * number. Timestamps print with their time and missing dates as null, as the expected strings
     * show.
     */
    private static final String ASSIGNMENTS = "select r.fnumber, u.fnumber, o.fnumber, a.fdimtype, a.fincludesuborg, a.fstarttime, a.fendtime"
        + " from t_perm_userrole a join t_perm_role r on r.fid = a.froleid join t_sec_user u on u.fid = a.fuserid"
        + " join t_org_org o on o.fid = a.fdimid order by u.fnumber";

    @BeforeEach
    void source() {
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fname) values (9101, 'U001', 'U1'), (9102, 'U002', 'U2')");
        DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname) values (9201, 'ORG01', 'O1')");
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fname) values ('R1', 'ROLE01', 'Role 1')");
        // UR2 has no dates, so the round trip also shows that missing dates stay missing.
        DB.execute(DBRoute.permission, "insert into t_perm_userrole (fid, froleid, fuserid, fdimid, fdimtype, fincludesuborg, fstarttime, fendtime)"
            + " values ('UR1', 'R1', 9101, 9201, 'bos_org', '1', TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2030-01-01 00:00:00'),"
            + " ('UR2', 'R1', 9102, 9201, 'bos_org', '0', null, null)");
    }

    @AfterEach
    void clean() {
        DB.execute(DBRoute.permission, "delete from t_perm_userrole");
        DB.execute(DBRoute.permission, "delete from t_perm_role where fid = 'R1'");
        DB.execute(DBRoute.permission, "delete from t_perm_ctrltype where fid = 'DIM_UG'");
        DB.execute(DBRoute.base, "delete from t_sec_usergroup where fid = 9601");
        DB.execute(DBRoute.base, "delete from t_sec_user where fid in (9101, 9102, 9103)");
        DB.execute(DBRoute.base, "delete from t_org_org where fid = 9201");
        DB.execute(DBRoute.base, "delete from t_bd_log");
        DB.execute(DBRoute.permission, "alter table t_perm_userrole drop constraint if exists ck_no_user9102");
    }

    /** Export two users' assignments, import where they are missing, then import again after the dates changed. */
    @Test
    void roundTripCreatesThenUpdatesTheDates(@TempDir Path dir) throws Exception {
        // Ids are strings here, matching the fid column.
        String file = PermMigration.exportData("perm_userrole_multype", Set.of("UR1", "UR2"), dir.toString());
        DB.execute(DBRoute.permission, "delete from t_perm_userrole");

        assertResult(PermMigration.importData(file), true, 2, 0, "");
        List<String> assignments = List.of("ROLE01|U001|ORG01|bos_org|1|2024-01-01 00:00:00|2030-01-01 00:00:00", "ROLE01|U002|ORG01|bos_org|0|null|null");
        assertEquals(assignments, rows(ASSIGNMENTS));
        // Both assignments are on ROLE01, and the import logs them as one entry.
        assertEquals(1, logCount("common_role_assignorguser"));

        // Moving every end date lets the second import show that it writes the exported dates
        // back.
        DB.execute(DBRoute.permission, "update t_perm_userrole set fendtime = TIMESTAMP '2025-06-01 00:00:00'");
        assertResult(PermMigration.importData(file), true, 2, 0, "");
        assertEquals(assignments, rows(ASSIGNMENTS));
        // The repeat import adds exactly one more log entry.
        assertEquals(2, logCount("common_role_assignorguser"));
    }

    /** The database refuses U002's record: it is rolled back and counted as an error, not as a success. */
    @Test
    void refusedSaveIsCountedAsError(@TempDir Path dir) throws Exception {
        String file = PermMigration.exportData("perm_userrole_multype", Set.of("UR1", "UR2"), dir.toString());
        DB.execute(DBRoute.permission, "delete from t_perm_userrole");
        // The check rejects only U002's record, and only when that record is saved.
        DB.execute(DBRoute.permission, "alter table t_perm_userrole add constraint ck_no_user9102 check (fuserid <> 9102)");

        ImportResult result = PermMigration.importData(file);
        assertEquals(List.of(false, 1, 1), List.of(result.isAllSuccess(), result.getSuccessCount(), result.getErrorCount()));
        // The prefix names the role, the user and the dimension object number of the refused
        // record.
        assertTrue(result.getErrorMes().toString().startsWith("[通用角色编码 “ROLE01” ,用户编码 “U002” ,权限控制对象编码 “ORG01” ]的数据导入失败："));
        assertEquals(List.of("ROLE01|U001|ORG01|bos_org|1|2024-01-01 00:00:00|2030-01-01 00:00:00"), rows(ASSIGNMENTS));
    }

    /** U002's row is on a user group under control type DIM_UG; the target lacks both U002 and DIM_UG. */
    @Test
    void unknownUserAndControlTypeAreRefusedAndTheOtherImported(@TempDir Path dir) throws Exception {
        // DIM_UG is the control type for entity bos_usergroup.
        DB.execute(DBRoute.permission, "insert into t_perm_ctrltype (fid, fnumber, fname, fentitytypeid) values ('DIM_UG', 'DIM_UG', '用户组', 'bos_usergroup')");
        DB.execute(DBRoute.base, "insert into t_sec_usergroup (fid, fnumber, fname) values (9601, 'UG01', 'G')");
        // UR2 is moved onto group UG01 before the export.
        DB.execute(DBRoute.permission, "update t_perm_userrole set fdimtype = 'bos_usergroup', fdimid = 9601 where fid = 'UR2'");
        String file = PermMigration.exportData("perm_userrole_multype", Set.of("UR1", "UR2"), dir.toString());
        DB.execute(DBRoute.permission, "delete from t_perm_userrole");
        // With U002 and DIM_UG gone, UR2 has two missing references.
        DB.execute(DBRoute.base, "delete from t_sec_user where fid = 9102");
        DB.execute(DBRoute.permission, "delete from t_perm_ctrltype where fid = 'DIM_UG'");

        // Both references appear in one message, and the object number is the group's UG01.
        assertResult(PermMigration.importData(file), false, 1, 1, "[通用角色编码 “ROLE01” ,用户编码 “U002” ,权限控制对象编码 “UG01” ]的数据导入失败："
            + "工号为 “U002” 的用户不存在；编码为 “DIM_UG” 的权限控制类型不存在。\r\n");
        assertEquals(List.of("ROLE01|U001|ORG01|bos_org|1|2024-01-01 00:00:00|2030-01-01 00:00:00"), rows(ASSIGNMENTS));
    }

    /** U001's record has its control type emptied, which stands for the org type; U003 is missing from the target. */
    @Test
    void recordWithoutControlTypeImportsAsOrgAssignment(@TempDir Path dir) throws Exception {
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fname) values (9103, 'U003', 'U3')");
        // UR3 ties U003 to ORG01 without dates.
        DB.execute(DBRoute.permission, "insert into t_perm_userrole (fid, froleid, fuserid, fdimid, fdimtype, fincludesuborg) values ('UR3', 'R1', 9103, 9201, 'bos_org', '0')");
        String file = PermMigration.exportData("perm_userrole_multype", Set.of("UR1", "UR2", "UR3"), dir.toString());
        // The export is a JSON array of objects carrying userNumber and dimType keys, read and
        // written back as UTF-8.
        JSONArray records = JSON.parseArray(Files.readString(Path.of(file), StandardCharsets.UTF_8));
        records.stream().map(JSONObject.class::cast).filter(r -> "U001".equals(r.getString("userNumber"))).forEach(r -> r.put("dimType", ""));
        Files.writeString(Path.of(file), records.toJSONString(), StandardCharsets.UTF_8);
        DB.execute(DBRoute.permission, "delete from t_perm_userrole");
        // Removing U003 from the target makes UR3 the one refused record.
        DB.execute(DBRoute.base, "delete from t_sec_user where fid = 9103");

        assertResult(PermMigration.importData(file), false, 2, 1, "[通用角色编码 “ROLE01” ,用户编码 “U003” ,权限控制对象编码 “ORG01” ]的数据导入失败："
            + "工号为 “U003” 的用户不存在。\r\n");
        // U001 comes back as bos_org with all its other exported values unchanged.
        assertEquals(List.of("ROLE01|U001|ORG01|bos_org|1|2024-01-01 00:00:00|2030-01-01 00:00:00", "ROLE01|U002|ORG01|bos_org|0|null|null"), rows(ASSIGNMENTS));
    }
}
