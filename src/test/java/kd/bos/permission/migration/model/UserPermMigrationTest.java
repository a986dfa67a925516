/*
 * Tests the import of a user's whole permission set exported under bos_user: function permissions
 * with their entries, denied permissions, field schemes, field rules, data rules and group
 * membership. Setup gives UPM01 one item of each kind on ORG01 and gives UPM02 a function
 * permission on ORG99, plus the apps, entities, items, schemes and rules these point at. Each test
 * exports, clears the user permission tables through clearPerms, removes or blocks something in
 * the target, imports, and reads every kind back through perms() as one labelled list. Success and
 * error counts are per user, not per row.
 */
package kd.bos.permission.migration.model;

import static kd.bos.permission.TestSupport.assertResult;
import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigration;

class UserPermMigrationTest {

    /** The user-permission rows that an import writes, cleared after export and after each test. */
    private static final String[] PERM_TABLES = {"t_perm_userperm", "t_perm_userpermentry", "t_perm_disfunperm",
        "t_perm_userfieldscheme", "t_perm_userfieldperm", "t_perm_fieldperm", "t_perm_fieldpermdetail",
        "t_perm_userdatarule", "t_sec_usergroupstaff", "t_sec_usergroup", "t_perm_usrgrpstd"};

    @BeforeEach
    void source() {
        // 9101 and 9102 carry the numbers UPM01 and UPM02 that the result messages and log content
        // refer to.
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fname) values (9101, 'UPM01', 'U1'), (9102, 'UPM02', 'U2')");
        // ORG99 is present at export time; the missing-org test deletes it before importing.
        DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname) values (9201, 'ORG01', 'O1'), (9299, 'ORG99', 'O99')");
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber, fname) values ('APP1', 'bd', 'B')");
        DB.execute(DBRoute.meta, "insert into t_meta_entityobject (fid, fnumber, fname) values ('bd_material', 'bd_material', 'M')");
        DB.execute(DBRoute.permission, "insert into t_perm_permitem (fid, fnumber, fname) values ('PI1', 'PI01', 'P')");
        // Scheme 9301 and rule 9401 are not in PERM_TABLES, so they stay in the target and the
        // imported rows can point at the same ids.
        DB.execute(DBRoute.permission, "insert into t_perm_fieldscheme (fid, fnumber, fname, ffieldfrom, fenable, fentitynum, fappid)"
            + " values (9301, 'FS01', 'S', '1', '1', 'bd_material', 'APP1')");
        DB.execute(DBRoute.permission, "insert into t_perm_datarule (fid, fnumber, fname, fisdetail, fenable, fentitynum, fbizappid)"
            + " values (9401, 'DR01', 'R', '1', '1', 'bd_material', 'APP1')");
        // UPM01: a function permission on ORG01 with sub-orgs, a denied one, a scheme, a field rule, a data rule, a group.
        DB.execute(DBRoute.permission, "insert into t_perm_userperm (fid, fuserid, fisincludesuborg, fdimtype, fdimid) values (1, 9101, '1', 'DIM_ORG', 9201)");
        // The entry hangs on header fid 1, so perms() joins the two into one func row.
        DB.execute(DBRoute.permission, "insert into t_perm_userpermentry (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (1, 1, 'APP1', 'bd_material', 'PI1')");
        // The denied permission uses dimension type bos_org while the granted one uses DIM_ORG,
        // and the expected rows keep each as exported.
        DB.execute(DBRoute.permission, "insert into t_perm_disfunperm (fid, fuserid, fisincludesuborg, fdimtype, forgid, fbizappid, fentitytypeid, fpermitemid)"
            + " values (1, 9101, '0', 'bos_org', 9201, 'APP1', 'bd_material', 'PI1')");
        DB.execute(DBRoute.permission, "insert into t_perm_userfieldscheme (fid, fuserid, fincludesub, fdimtype, fdimid, fappid, fentnum, ffieldpermschemeid)"
            + " values (1, 9101, '1', 'bos_org', 9201, 'APP1', 'bd_material', 9301)");
        // Field rule FP1 holds its fields in t_perm_fieldpermdetail, and perms() joins the user
        // link to that detail.
        DB.execute(DBRoute.permission, "insert into t_perm_userfieldperm (fid, fuserid, fisincludesuborg, fdimtype, forgid, ffieldpermid) values (1, 9101, '0', 'DIM_ORG', 9201, 'FP1')");
        DB.execute(DBRoute.permission, "insert into t_perm_fieldperm (fid, fnumber) values ('FP1', 'FP1')");
        DB.execute(DBRoute.permission, "insert into t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode)"
            + " values (1, 'FP1', 'APP1', 'bd_material', 'price', '0')");
        DB.execute(DBRoute.permission, "insert into t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimtype, fdimid, fisincludesub)"
            + " values (1, 9101, 'APP1', 'bd_material', 'PI1', 9401, 'bos_org', 9201, '1')");
        // Group G01 belongs to standard STD01. clearPerms deletes the membership, the group and
        // the standard, so the import has to rebuild them from their numbers, description and
        // name.
        DB.execute(DBRoute.base, "insert into t_perm_usrgrpstd (fid, fnumber, fname, fdescription) values (9501, 'STD01', 'Std', 'd')");
        DB.execute(DBRoute.base, "insert into t_sec_usergroup (fid, fnumber, fname, fdescription, fusrgrpstdid) values (9502, 'G01', 'G', 'gd', 9501)");
        DB.execute(DBRoute.base, "insert into t_sec_usergroupstaff (fid, fusergroupid, fuserid, ffromtype) values (1, 9502, 9101, '1')");
        // UPM02: a function permission on ORG99, which the target will lack.
        DB.execute(DBRoute.permission, "insert into t_perm_userperm (fid, fuserid, fisincludesuborg, fdimtype, fdimid) values (2, 9102, '0', 'DIM_ORG', 9299)");
        DB.execute(DBRoute.permission, "insert into t_perm_userpermentry (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (2, 2, 'APP1', 'bd_material', 'PI1')");
    }

    @AfterEach
    void clean() {
        clearPerms();
        DB.execute(DBRoute.base, "delete from t_sec_user where fid in (9101, 9102)");
        // The missing-org test inserts DIM_UG and deletes it again; this removes it as well when
        // that test stops before its own delete.
        DB.execute(DBRoute.permission, "delete from t_perm_ctrltype where fid = 'DIM_UG'");
        DB.execute(DBRoute.base, "delete from t_org_org where fid in (9201, 9299)");
        DB.execute(DBRoute.meta, "delete from t_meta_bizapp where fid = 'APP1'");
        DB.execute(DBRoute.meta, "delete from t_meta_entityobject where fid = 'bd_material'");
        DB.execute(DBRoute.permission, "delete from t_perm_permitem where fid = 'PI1'");
        DB.execute(DBRoute.permission, "delete from t_perm_fieldscheme where fid = 9301");
        DB.execute(DBRoute.permission, "delete from t_perm_datarule where fid = 9401");
        DB.execute(DBRoute.base, "delete from t_bd_log");
        // Drops the check added by the refused-save test; if exists covers the other tests.
        DB.execute(DBRoute.permission, "alter table t_perm_userdatarule drop constraint if exists ck_no_user9102");
    }

    /** Export, import where only the users' permissions are gone: each comes back once; a second import adds nothing. */
    @Test
    void roundTripCreatesEachItemOnce(@TempDir Path dir) throws Exception {
        // Only UPM01 is exported, into the temp folder.
        String file = PermMigration.exportData("bos_user", Set.of(9101L), dir.toString());
        clearPerms();
        // One row per kind, in the order in which perms() reads the tables.
        List<String> expected = List.of(
            "func:9101|1|DIM_ORG|9201|APP1|bd_material|PI1", "dis:9101|0|bos_org|9201|APP1|bd_material|PI1",
            "fps:9101|1|bos_org|9201|APP1|bd_material|9301", "fp:9101|0|DIM_ORG|9201|APP1|bd_material|price|0",
            "dr:9101|APP1|bd_material|PI1|9401|bos_org|9201|1", "grp:9101|G01|gd|STD01|Std|1");

        // UPM01 with all its kinds counts as one success.
        assertResult(PermMigration.importData(file), true, 1, 0, "");
        assertEquals(expected, perms());
        // Exactly one log entry carries UPM01 as its op_item_number.
        assertEquals(List.of("1"), rows("select count(*) from t_bd_log where fcontent like '%\"op_item_number\":\"UPM01\"%'"));

        // The second import finds everything already present: perms() shows no duplicate, and the
        // total log count stays at one, so no further entry was written.
        assertResult(PermMigration.importData(file), true, 1, 0, "");
        assertEquals(expected, perms());
        assertEquals(List.of("1"), rows("select count(*) from t_bd_log"));
    }

    /** UPM02 also has a function permission on a user group under control type DIM_UG; the target lacks both ORG99 and DIM_UG. */
    @Test
    void userWithMissingOrgAndControlTypeIsRefusedAndTheOtherImported(@TempDir Path dir) throws Exception {
        // DIM_UG controls entity bos_usergroup. The group and UPM02's permission on it are added
        // before the export.
        DB.execute(DBRoute.permission, "insert into t_perm_ctrltype (fid, fnumber, fname, fentitytypeid) values ('DIM_UG', 'DIM_UG', '用户组', 'bos_usergroup')");
        DB.execute(DBRoute.base, "insert into t_sec_usergroup (fid, fnumber, fname) values (9601, 'UG01', 'G')");
        DB.execute(DBRoute.permission, "insert into t_perm_userperm (fid, fuserid, fisincludesuborg, fdimtype, fdimid) values (3, 9102, '0', 'DIM_UG', 9601)");
        DB.execute(DBRoute.permission, "insert into t_perm_userpermentry (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (3, 3, 'APP1', 'bd_material', 'PI1')");
        String file = PermMigration.exportData("bos_user", Set.of(9101L, "9102"), dir.toString());
        clearPerms();
        // With ORG99 and DIM_UG gone, UPM02 has two missing references.
        DB.execute(DBRoute.base, "delete from t_org_org where fid = 9299");
        DB.execute(DBRoute.permission, "delete from t_perm_ctrltype where fid = 'DIM_UG'");

        // Both references are reported in one message for UPM02, while UPM01 still counts as one
        // success.
        assertResult(PermMigration.importData(file), false, 1, 1,
            "编码 “UPM02” 的数据导入失败：编码为 “ORG99” 的组织不存在；编码为 “DIM_UG” 的权限控制类型不存在。\r\n");
        // Only UPM01's function permissions exist, so nothing of UPM02 was written.
        assertEquals(List.of("9101"), rows("select distinct fuserid from t_perm_userperm"));
    }

    /** The database refuses UPM02's data rule: that user's function permission is rolled back, counted as an error and not logged. */
    @Test
    void refusedSaveIsCountedAsError(@TempDir Path dir) throws Exception {
        // UPM02 gets a data rule. ORG99 stays in the target here, so the check added below is the
        // only obstacle.
        DB.execute(DBRoute.permission, "insert into t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimtype, fdimid, fisincludesub)"
            + " values (2, 9102, 'APP1', 'bd_material', 'PI1', 9401, 'bos_org', 9299, '0')");
        String file = PermMigration.exportData("bos_user", Set.of(9101L, 9102L), dir.toString());
        clearPerms();
        // The check rejects any data rule row for 9102, so UPM02 fails on that kind while its
        // function permission has nothing wrong with it.
        DB.execute(DBRoute.permission, "alter table t_perm_userdatarule add constraint ck_no_user9102 check (fuserid <> 9102)");

        ImportResult result = PermMigration.importData(file);
        assertEquals(List.of(false, 1, 1), List.of(result.isAllSuccess(), result.getSuccessCount(), result.getErrorCount()));
        assertTrue(result.getErrorMes().toString().startsWith("编码 “UPM02” 的数据导入失败："));
        // UPM02's valid function permission is absent too, so all of that user's rows were rolled
        // back together.
        assertEquals(List.of("9101"), rows("select distinct fuserid from t_perm_userperm"));
        // No log entry names UPM02.
        assertEquals(List.of("0"), rows("select count(*) from t_bd_log where fcontent like '%\"op_item_number\":\"UPM02\"%'"));
    }

    private static void clearPerms() {
        // Every table is deleted on the permission route, in array order.
        for (String table : PERM_TABLES) {
            DB.execute(DBRoute.permission, "delete from " + table);
        }
    }

    private static List<String> perms() {
        // The list is named rows, while each rows(...) call is the statically imported query
        // helper; Java tells them apart because one is a method call.
        List<String> rows = new ArrayList<>();
        // Each query adds its own prefix so that rows of different kinds stay distinct; no query
        // sorts, and the expected lists hold at most one row per kind.
        rows.addAll(rows("select 'func:' || h.fuserid || '|' || h.fisincludesuborg || '|' || h.fdimtype || '|' || h.fdimid || '|' || e.fbizappid"
            + " || '|' || e.fentitytypeid || '|' || e.fpermitemid from t_perm_userperm h join t_perm_userpermentry e on e.fid = h.fid"));
        rows.addAll(rows("select 'dis:' || fuserid || '|' || fisincludesuborg || '|' || fdimtype || '|' || forgid || '|' || fbizappid"
            + " || '|' || fentitytypeid || '|' || fpermitemid from t_perm_disfunperm"));
        rows.addAll(rows("select 'fps:' || fuserid || '|' || fincludesub || '|' || fdimtype || '|' || fdimid || '|' || fappid"
            + " || '|' || fentnum || '|' || ffieldpermschemeid from t_perm_userfieldscheme"));
        rows.addAll(rows("select 'fp:' || a.fuserid || '|' || a.fisincludesuborg || '|' || a.fdimtype || '|' || a.forgid || '|' || b.fbizappid"
            + " || '|' || b.fentitytypeid || '|' || b.ffieldname || '|' || b.fcontrolmode from t_perm_userfieldperm a join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid"));
        rows.addAll(rows("select 'dr:' || fuserid || '|' || fappid || '|' || fentitynum || '|' || fpermitemid || '|' || fdataruleid"
            + " || '|' || fdimtype || '|' || fdimid || '|' || fisincludesub from t_perm_userdatarule"));
        // Joining membership, group and standard shows the numbers and texts that the import had
        // to recreate.
        rows.addAll(rows("select 'grp:' || s.fuserid || '|' || g.fnumber || '|' || g.fdescription || '|' || d.fnumber || '|' || d.fname"
            + " || '|' || s.ffromtype from t_sec_usergroupstaff s join t_sec_usergroup g on g.fid = s.fusergroupid join t_perm_usrgrpstd d on d.fid = g.fusrgrpstdid"));
        return rows;
    }
}
