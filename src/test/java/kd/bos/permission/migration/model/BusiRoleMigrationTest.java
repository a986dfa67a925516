/*
 * Round-trips business roles through the perm_busirole dimension. BR01 (801) has a group, one
 * common role, one granted and one denied permission item, and an org scope. BR02 (802) has no
 * group and two common roles. Each test exports, clears role rows in the target, imports the file,
 * and reads every role back as one joined row through roles(). The cleanup after each test deletes
 * seeded rows and all logs, so logCount starts from zero in every test.
 */
package kd.bos.permission.migration.model;

import static kd.bos.permission.TestSupport.assertResult;
import static kd.bos.permission.TestSupport.logCount;
import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.migration.PermMigration;

class BusiRoleMigrationTest {

    /**
     * Lookup rows sit on three routes: meta for the entity and the app, permission for items,
     * common roles and business-role tables, base for the org. The error messages below name their
     * numbers.
     */
    @BeforeEach
    void source() {
        DB.execute(DBRoute.meta, "insert into t_meta_entityobject (fid, fnumber, fname) values ('bd_material', 'bd_material', '物料')");
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber, fname) values ('APP1', 'bd', '基础资料')");
        DB.execute(DBRoute.permission, "insert into t_perm_permitem (fid, fnumber, fname) values ('PID1', 'PI01', '查看'), ('PID2', 'PI02', '删除')");
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fname) values ('R1', 'ROLE01', '角色1'), ('R9', 'ROLE99', '角色9')");
        DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname) values (100, 'ORG01', '组织1')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrolegroup (fid, fnumber, fname) values (701, 'BG1', 'BizGroup')");
        // The source gives BR01 fenable '0' and group 701, and gives BR02 fgroupid 0, which
        // matches no group, and user types '1,2'.
        DB.execute(DBRoute.permission, "insert into t_perm_bizrole (fid, fnumber, fname, fusertype, fdescription, fenable, fgroupid)"
            + " values (801, 'BR01', '业务角色1', '1', 'd1', '0', 701), (802, 'BR02', '业务角色2', '1,2', '', '1', 0)");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (1, 801, 'R1'), (2, 802, 'R1'), (3, 802, 'R9')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (1, 801, 'APP1', 'bd_material', 'PID1')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (1, 801, 'APP1', 'bd_material', 'PID2')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizroleorg (fentryid, fid, fdimid, fdimtype, fisincludesuborg) values (1, 801, 100, 'bos_org', '1')");
    }

    /**
     * Children are deleted before their role and group. The DIM_UG control type and user group
     * 9601 are added by only one test but are removed after every test.
     */
    @AfterEach
    void clean() {
        for (String table : new String[]{"t_perm_bizroleorg", "t_perm_bizroledisperm", "t_perm_bizroleperm", "t_perm_bizrolecomrole", "t_perm_bizrole",
            "t_perm_bizrolegroup", "t_perm_permitem", "t_perm_role"}) {
            DB.execute(DBRoute.permission, "delete from " + table);
        }
        DB.execute(DBRoute.base, "delete from t_org_org where fid = 100");
        DB.execute(DBRoute.meta, "delete from t_meta_entityobject where fid = 'bd_material'");
        DB.execute(DBRoute.permission, "delete from t_perm_ctrltype where fid = 'DIM_UG'");
        DB.execute(DBRoute.base, "delete from t_sec_usergroup where fid = 9601");
        DB.execute(DBRoute.meta, "delete from t_meta_bizapp where fid = 'APP1'");
        DB.execute(DBRoute.base, "delete from t_bd_log");
    }

    /** Import creates the role, its group and all four entry kinds; a second import replaces what the target changed. */
    @Test
    void roundTripCreatesThenReplaces(@TempDir Path dir) throws Exception {
        // Given a directory, export returns a local file path that importData reads back.
        String file = PermMigration.exportData("perm_busirole", Set.of(801L), dir.toString());
        // The group is deleted too, so the group in the expected row can come only from the number
        // and name the file carries.
        clearRoles();
        DB.execute(DBRoute.permission, "delete from t_perm_bizrolegroup");

        // Arguments: all succeeded, one success, zero errors, empty error message.
        assertResult(PermMigration.importData(file), true, 1, 0, "");
        // BR01 comes back with enable 1 and status C although its source row had fenable '0'. It
        // sits under BG1 with common role R1 and one entry each for granted items, denied items
        // and orgs.
        String expected = "BR01|业务角色1|1|d1|1|C|BG1|BizGroup|R1|APP1:bd_material:PID1|APP1:bd_material:PID2|bos_org:100:1";
        assertEquals(List.of(expected), roles());
        assertEquals(1, logCount("busirole_role_add_save"));

        // Renaming the role, dropping its org entry and pointing the granted item at PID2 all
        // diverge from the file, and the second import must restore the same expected row.
        DB.execute(DBRoute.permission, "update t_perm_bizrole set fname = 'changed'");
        DB.execute(DBRoute.permission, "delete from t_perm_bizroleorg");
        DB.execute(DBRoute.permission, "update t_perm_bizroleperm set fpermitemid = 'PID2'");
        assertResult(PermMigration.importData(file), true, 1, 0, "");
        assertEquals(List.of(expected), roles());
        // A second import of an existing number is logged as a modify.
        assertEquals(1, logCount("busirole_role_modify_save"));
    }

    /** BR02's org scope has a user group under control type DIM_UG; the target lacks both its ROLE99 and DIM_UG. */
    @Test
    void roleWithMissingCommonRoleAndControlTypeIsRefusedAndTheOtherImported(@TempDir Path dir) throws Exception {
        // BR02 gains a user-group scope whose dimension type maps to control type DIM_UG, so its
        // export depends on DIM_UG as well as on R9 (ROLE99).
        DB.execute(DBRoute.permission, "insert into t_perm_ctrltype (fid, fnumber, fname, fentitytypeid) values ('DIM_UG', 'DIM_UG', '用户组', 'bos_usergroup')");
        DB.execute(DBRoute.base, "insert into t_sec_usergroup (fid, fnumber, fname) values (9601, 'UG01', 'G')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizroleorg (fentryid, fid, fdimid, fdimtype, fisincludesuborg) values (2, 802, 9601, 'bos_usergroup', '0')");
        String file = PermMigration.exportData("perm_busirole", Set.of(801L, 802L), dir.toString());
        clearRoles();
        DB.execute(DBRoute.permission, "delete from t_perm_role where fid = 'R9'");
        DB.execute(DBRoute.permission, "delete from t_perm_ctrltype where fid = 'DIM_UG'");

        // Both of BR02's missing references come in one message, the control type before the
        // common role. BR01 still imports, giving one success and one error.
        assertResult(PermMigration.importData(file), false, 1, 1, "编码 “BR02” 的数据导入失败：编码为 “DIM_UG” 的权限控制类型不存在；"
            + "编码为 “ROLE99” 的通用角色不存在。\r\n");
        // Only the number, the first '|' field of each row, is compared.
        assertEquals(List.of("BR01"), roles().stream().map(role -> role.split("\\|")[0]).toList());
    }

    @Test
    void missingDeniedItemAndOrgAreRefused(@TempDir Path dir) throws Exception {
        String file = PermMigration.exportData("perm_busirole", Set.of(801L), dir.toString());
        clearRoles();
        // Removing PID2 and org 100 leaves BR01 with two missing references. The message lists the
        // org before the permission item, and nothing is imported.
        DB.execute(DBRoute.permission, "delete from t_perm_permitem where fid = 'PID2'");
        DB.execute(DBRoute.base, "delete from t_org_org where fid = 100");

        assertResult(PermMigration.importData(file), false, 0, 1, "编码 “BR01” 的数据导入失败：编码为 “ORG01” 的组织不存在；"
            + "编码为 “PI02” 的权限项不存在。\r\n");
    }

    /**
     * Only role rows and their entries are removed, so the groups, items and common roles stay for
     * the import to find.
     */
    private static void clearRoles() {
        for (String table : new String[]{"t_perm_bizroleorg", "t_perm_bizroledisperm", "t_perm_bizroleperm", "t_perm_bizrolecomrole", "t_perm_bizrole"}) {
            DB.execute(DBRoute.permission, "delete from " + table);
        }
    }

    /** number|name|usertype|description|enable|status|group number|group name|roles|perms|disperms|orgs of each role. */
    private static List<String> roles() {
        // Only the common-role list is ordered. The other lists hold at most one entry per role in
        // these tests. A role with no group shows "null" in both group columns through the left
        // join.
        return rows("select r.fnumber, r.fname, r.fusertype, r.fdescription, r.fenable, r.fstatus, g.fnumber, g.fname,"
            + " (select listagg(c.froleid, ',') within group (order by c.froleid) from t_perm_bizrolecomrole c where c.fid = r.fid),"
            + " (select listagg(p.fbizappid || ':' || p.fentitytypeid || ':' || p.fpermitemid, ',') from t_perm_bizroleperm p where p.fid = r.fid),"
            + " (select listagg(p.fbizappid || ':' || p.fentitytypeid || ':' || p.fpermitemid, ',') from t_perm_bizroledisperm p where p.fid = r.fid),"
            + " (select listagg(o.fdimtype || ':' || o.fdimid || ':' || o.fisincludesuborg, ',') from t_perm_bizroleorg o where o.fid = r.fid)"
            + " from t_perm_bizrole r left join t_perm_bizrolegroup g on g.fid = r.fgroupid order by r.fnumber");
    }
}
