/*
 * Round-trips common roles through the perm_role dimension. R1 has an admin group, a function
 * permission, a field rule, a field scheme and data rules by entity and by property. R2 has one
 * permission and one field rule. Each test exports from seeded rows, clears ROLE_TABLES, imports
 * and compares roles() and the PARTS query. Both name references by number, so the comparison does
 * not depend on the ids the import writes. After each test the lookups and logs are deleted and
 * the roledatarulenewmodel parameter is set back to '1', which the older-model test switches to
 * '0'.
 */
package kd.bos.permission.migration.model;

import static kd.bos.permission.TestSupport.assertResult;
import static kd.bos.permission.TestSupport.logCount;
import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigration;

class ComRoleMigrationTest {

    /** The role rows that an import writes, cleared after export and after each test. */
    private static final String[] ROLE_TABLES = {"t_perm_role", "t_perm_roleadmingrp", "t_perm_rolegroup", "t_perm_rolepermdetial",
        "t_perm_fieldperm", "t_perm_fieldpermdetail", "t_perm_rolefieldperm", "t_perm_rolefieldscheme", "t_perm_roledatarule",
        "t_perm_roledatarule_prop", "t_perm_roledatarules", "t_perm_datarules", "t_perm_datarules_entry"};

    /** Each part of the roles, one line per row, with numbers in place of ids. */
    private static final String PARTS = "select 'adm:' || r.fnumber || '|' || g.fnumber || '|' || a.frolemodifiable from t_perm_roleadmingrp a"
        + " join t_perm_role r on r.fid = a.fid join t_perm_admingroup g on g.fid = a.fadmingrpid"
        + " union all select 'func:' || r.fnumber || '|' || b.fnumber || '|' || f.fentitytypeid || '|' || p.fnumber from t_perm_rolepermdetial f"
        + " join t_perm_role r on r.fid = f.froleid join t_meta_bizapp b on b.fid = f.fbizappid join t_perm_permitem p on p.fid = f.fpermitemid"
        + " union all select 'fp:' || r.fnumber || '|' || p.fnumber || '|' || b.fnumber || '|' || d.fentitytypeid || '|' || d.ffieldname || '|' || d.fcontrolmode"
        + " from t_perm_rolefieldperm rp join t_perm_role r on r.fid = rp.froleid join t_perm_fieldperm p on p.fid = rp.ffieldpermid"
        + " join t_perm_fieldpermdetail d on d.fid = p.fid join t_meta_bizapp b on b.fid = d.fbizappid"
        + " union all select 'fps:' || r.fnumber || '|' || s.fnumber || '|' || b.fnumber || '|' || rs.fentitynum from t_perm_rolefieldscheme rs"
        + " join t_perm_role r on r.fid = rs.froleid join t_perm_fieldscheme s on s.fid = rs.ffieldschemeid join t_meta_bizapp b on b.fid = rs.fappid"
        + " union all select 'dr:' || r.fnumber || '|' || b.fnumber || '|' || d.fentitytypeid || '|' || p.fnumber || '|' || dr.fnumber from t_perm_roledatarule d"
        + " join t_perm_role r on r.fid = d.froleid join t_meta_bizapp b on b.fid = d.fbizappid join t_perm_permitem p on p.fid = d.fpermitemid"
        + " join t_perm_datarule dr on dr.fid = d.fdataruleid"
        + " union all select 'drpr:' || r.fnumber || '|' || b.fnumber || '|' || d.fentitytypeid || '|' || d.fpropkey || '|' || d.fpropentnum || '|' || dr.fnumber"
        + " from t_perm_roledatarule_prop d join t_perm_role r on r.fid = d.froleid join t_meta_bizapp b on b.fid = d.fbizappid"
        + " join t_perm_datarule dr on dr.fid = d.fdataruleid order by 1";

    /**
     * Sorted as whole strings because PARTS orders by its first column. ROLE01 has one row of each
     * of the six kinds (admin group AG01, modifiable '1'). ROLE02 has only function permission
     * PI02 and field rule FP02 on name with mode 1.
     */
    private static final List<String> ALL_PARTS = List.of("adm:ROLE01|AG01|1", "dr:ROLE01|bd|bd_material|PI01|DR01",
        "drpr:ROLE01|bd|bd_material|org|bos_org|DR02", "fp:ROLE01|FP01|bd|bd_material|price|0", "fp:ROLE02|FP02|bd|bd_material|name|1",
        "fps:ROLE01|FS01|bd|bd_material", "func:ROLE01|bd|bd_material|PI01", "func:ROLE02|bd|bd_material|PI02");

    /**
     * App, entity, items, admin group, field scheme and two detail data rules are what the roles
     * reference. DR01 is on bd_material and DR02 on bos_org.
     */
    @BeforeEach
    void source() {
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber, fname) values ('APP1', 'bd', 'B')");
        DB.execute(DBRoute.meta, "insert into t_meta_entityobject (fid, fnumber, fname) values ('bd_material', 'bd_material', 'M')");
        DB.execute(DBRoute.permission, "insert into t_perm_permitem (fid, fnumber, fname) values ('PI1', 'PI01', 'P1'), ('PI2', 'PI02', 'P2')");
        DB.execute(DBRoute.permission, "insert into t_perm_admingroup (fid, fnumber, fname, flevel) values (9601, 'AG01', 'A', 2)");
        DB.execute(DBRoute.permission, "insert into t_perm_fieldscheme (fid, fnumber, fname, ffieldfrom, fenable, fentitynum, fappid)"
            + " values (9301, 'FS01', 'S', '1', '1', 'bd_material', 'APP1')");
        DB.execute(DBRoute.permission, "insert into t_perm_datarule (fid, fnumber, fname, fisdetail, fenable, fentitynum, fbizappid)"
            + " values (9401, 'DR01', 'R', '1', '1', 'bd_material', 'APP1'), (9402, 'DR02', 'R', '1', '1', 'bos_org', 'APP1')");
        // G1 is R1's group. The role insert gives R1 app APP1, group 9701 and creating admin group
        // 9601, while R2 has none of these and is marked system '1'.
        DB.execute(DBRoute.permission, "insert into t_perm_rolegroup (fid, fnumber, fname) values (9701, 'G1', 'Group1')");
        // ROLE01 has an admin group, a function permission, a field rule, a field scheme and data rules; ROLE02 a permission and a field rule.
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fname, fenable, fdimtypeid, fbizdomain, froletype, fgroupid, fissystem, fcreateadmingrpid)"
            + " values ('R1', 'ROLE01', 'Role 1', '1', 'DIM_ORG', 'APP1', '1', 9701, '0', 9601), ('R2', 'ROLE02', 'Role 2', '0', 'DIM_ORG', null, '1,2', null, '1', null)");
        DB.execute(DBRoute.permission, "insert into t_perm_roleadmingrp (fentryid, fid, fadmingrpid, frolemodifiable) values (1, 'R1', 9601, '1')");
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid)"
            + " values ('E1', 'R1', 'APP1', 'bd_material', 'PI1'), ('E2', 'R2', 'APP1', 'bd_material', 'PI2')");
        // Field rules are separate records FP1 and FP2, each with one detail row, joined to roles
        // through t_perm_rolefieldperm.
        DB.execute(DBRoute.permission, "insert into t_perm_fieldperm (fid, fnumber) values ('FP1', 'FP01'), ('FP2', 'FP02')");
        DB.execute(DBRoute.permission, "insert into t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode)"
            + " values (1, 'FP1', 'APP1', 'bd_material', 'price', '0'), (2, 'FP2', 'APP1', 'bd_material', 'name', '1')");
        DB.execute(DBRoute.permission, "insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid) values (1, 'R1', 'FP1'), (2, 'R2', 'FP2')");
        DB.execute(DBRoute.permission, "insert into t_perm_rolefieldscheme (fid, froleid, ffieldschemeid, fappid, fentitynum) values (1, 'R1', 9301, 'APP1', 'bd_material')");
        // The entity-level rule ties PI1 to DR01. The property-level rule on org of bos_org below
        // uses DR02.
        DB.execute(DBRoute.permission, "insert into t_perm_roledatarule (fid, froleid, fbizappid, fentitytypeid, fpermitemid, fdataruleid)"
            + " values (1, 'R1', 'APP1', 'bd_material', 'PI1', 9401)");
        DB.execute(DBRoute.permission, "insert into t_perm_roledatarule_prop (fid, froleid, fbizappid, fentitytypeid, fpropkey, fpropentnum, fdataruleid)"
            + " values (1, 'R1', 'APP1', 'bd_material', 'org', 'bos_org', 9402)");
    }

    @AfterEach
    void clean() {
        // Role rows go first, before the lookups they name. The datarule delete below drops the
        // seeded detail rules and any older-model rules that clearRoles missed.
        clearRoles();
        DB.execute(DBRoute.meta, "delete from t_meta_bizapp where fid = 'APP1'");
        DB.execute(DBRoute.meta, "delete from t_meta_entityobject where fid = 'bd_material'");
        DB.execute(DBRoute.permission, "delete from t_perm_permitem where fid in ('PI1', 'PI2')");
        DB.execute(DBRoute.permission, "delete from t_perm_admingroup where fid = 9601");
        DB.execute(DBRoute.permission, "delete from t_perm_fieldscheme where fid = 9301");
        DB.execute(DBRoute.permission, "delete from t_perm_datarule");
        DB.execute(DBRoute.permission, "delete from t_perm_datarule_entry");
        DB.execute(DBRoute.permission, "delete from t_perm_datarule_prop");
        // Restoring '1' keeps the older-model setting from leaking into later tests.
        DB.execute(DBRoute.permission, "update t_perm_param set fvalue = '1' where fkey = 'roledatarulenewmodel'");
        DB.execute(DBRoute.base, "delete from t_bd_log");
    }

    /** Export both roles, import where they are missing, then change the target and import again: the file's parts replace it. */
    @Test
    void roundTripCreatesThenReplacesTheParts(@TempDir Path dir) throws Exception {
        // This dimension takes string role ids, unlike the Long ids of business roles and data
        // rules.
        String file = PermMigration.exportData("perm_role", Set.of("R1", "R2"), dir.toString());
        clearRoles();

        // Two successes, one per role.
        assertResult(PermMigration.importData(file), true, 2, 0, "");
        // ROLE02 reads an empty app after trim and creating admin group 0, although its source had
        // null for both. Both roles come back with status C. The group column is "null" when the
        // left join finds no group.
        List<String> roles = List.of("ROLE01|Role 1|1|DIM_ORG|APP1|1|G1:Group1|0|9601|C", "ROLE02|Role 2|0|DIM_ORG||1,2|null|1|0|C");
        assertEquals(roles, roles());
        assertEquals(ALL_PARTS, rows(PARTS));
        // One add log per role.
        assertEquals(2, logCount("common_role_add_save"));

        // Renaming, dropping the admin-group entry and giving ROLE01 an extra PI2 permission E9
        // all diverge from the file. ALL_PARTS must still match exactly afterwards, so E9 must not
        // survive the re-import.
        DB.execute(DBRoute.permission, "update t_perm_role set fname = 'renamed'");
        DB.execute(DBRoute.permission, "delete from t_perm_roleadmingrp");
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid)"
            + " select 'E9', fid, 'APP1', 'bd_material', 'PI2' from t_perm_role where fnumber = 'ROLE01'");
        assertResult(PermMigration.importData(file), true, 2, 0, "");
        assertEquals(roles, roles());
        assertEquals(ALL_PARTS, rows(PARTS));
        // The re-import logs a modify for each of the two roles.
        assertEquals(2, logCount("common_role_modify_save"));
    }

    @Test
    void roleNamingAMissingPermItemIsRefusedAndTheOtherImported(@TempDir Path dir) throws Exception {
        String file = PermMigration.exportData("perm_role", Set.of("R1", "R2"), dir.toString());
        clearRoles();
        // Only ROLE01 references PI01, through its function permission and data rule, so only
        // ROLE01 is refused.
        DB.execute(DBRoute.permission, "delete from t_perm_permitem where fid = 'PI1'");

        assertResult(PermMigration.importData(file), false, 1, 1, "编码 “ROLE01” 的数据导入失败：编码为 “PI01” 的权限项不存在。\r\n");
        // No ROLE01 row is written, and ROLE02 reads as in the full round trip.
        assertEquals(List.of("ROLE02|Role 2|0|DIM_ORG||1,2|null|1|0|C"), roles());
    }

    /** ROLE01's field rule names a field longer than the target stores: the role is rolled back and counted as an error. */
    @Test
    void roleWhosePartFailsToSaveIsCountedAsError(@TempDir Path dir) throws Exception {
        String file = PermMigration.exportData("perm_role", Set.of("R1", "R2"), dir.toString());
        clearRoles();
        // The check stage accepts the longer field name, so the error comes from saving.
        Files.writeString(Path.of(file), Files.readString(Path.of(file)).replace("\"price\"", "\"" + "p".repeat(101) + "\""));

        ImportResult result = PermMigration.importData(file);
        // Only the prefix is fixed, since the rest of the message comes from the save error. The
        // whole message is passed to assertResult so that it compares just the flag and the
        // counts.
        assertTrue(result.getErrorMes().toString().startsWith("编码 “ROLE01” 的数据导入失败："), result.getErrorMes().toString());
        assertResult(result, false, 1, 1, result.getErrorMes().toString());
        // ROLE02's row alone remains.
        assertEquals(List.of("ROLE02|Role 2|0|DIM_ORG||1,2|null|1|0|C"), roles());
    }

    /** When a permission query of the export fails, the export fails instead of writing roles without that part. */
    @Test
    void exportFailsWhenAPermissionQueryFails(@TempDir Path dir) {
        // Renaming the field-scheme table makes the export's field-scheme query fail. The finally
        // block renames it back so clean() and later tests find it.
        DB.execute(DBRoute.permission, "alter table t_perm_rolefieldscheme rename to t_perm_rolefieldscheme_off");
        try {
            // The failure surfaces as KDBizException and no file name is returned.
            assertThrows(KDBizException.class, () -> PermMigration.exportData("perm_role", Set.of("R1"), dir.toString()));
        } finally {
            DB.execute(DBRoute.permission, "alter table t_perm_rolefieldscheme_off rename to t_perm_rolefieldscheme");
        }
    }

    /** In the older model a role's data rules go through a data-rule bill; they travel and come back the same way. */
    @Test
    void roundTripOfOlderModelDataRules(@TempDir Path dir) throws Exception {
        // '0' selects the older model for this test only, since clean() restores '1'.
        DB.execute(DBRoute.permission, "update t_perm_param set fvalue = '0' where fkey = 'roledatarulenewmodel'");
        // R1 gets bill 9801, whose two non-detail rules point to detail rules: NR1 links PI1 to
        // DR01 (9401), and NR2 links property org of bos_org to DR02 (9402).
        DB.execute(DBRoute.permission, "insert into t_perm_roledatarules (fid, froleid, fdatarulesid) values (1, 'R1', 9801)");
        DB.execute(DBRoute.permission, "insert into t_perm_datarules (fid, fnumber, fname) values (9801, 'DRS1', 'DRS1')");
        DB.execute(DBRoute.permission, "insert into t_perm_datarules_entry (fentryid, fid, fbizappid, fentitytypeid, fdataruleid)"
            + " values (1, 9801, 'APP1', 'bd_material', 9411), (2, 9801, 'APP1', 'bd_material', 9412)");
        DB.execute(DBRoute.permission, "insert into t_perm_datarule (fid, fnumber, fname, fisdetail, fentitynum, fbizappid)"
            + " values (9411, 'NR1', 'NR1', '0', 'bd_material', 'APP1'), (9412, 'NR2', 'NR2', '0', 'bd_material', 'APP1')");
        DB.execute(DBRoute.permission, "insert into t_perm_datarule_entry (fentryid, fid, fpermitemid, fdataruleid) values (1, 9411, 'PI1', 9401)");
        DB.execute(DBRoute.permission, "insert into t_perm_datarule_prop (fentryid, fid, fpropkey, fpropentnum, fdataruleid) values (1, 9412, 'org', 'bos_org', 9402)");
        String file = PermMigration.exportData("perm_role", Set.of("R1"), dir.toString());
        String exported = Files.readString(Path.of(file), StandardCharsets.UTF_8);
        // The exported file names the detail rule and the property entity, not the bill's own
        // rules.
        assertTrue(exported.contains("\"dataRuleName\":\"DR01\"") && exported.contains("\"propEntNum\":\"bos_org\""), exported);
        // clearRoles also removes the bill and NR1 and NR2 (fisdetail '0'), so the import must
        // rebuild them.
        clearRoles();

        assertResult(PermMigration.importData(file), true, 1, 0, "");
        // The role's id is read from the table instead of assuming R1.
        String roleId = rows("select fid from t_perm_role").get(0);
        String again = PermMigration.exportData("perm_role", Set.of(roleId), dir.toString());
        // The second export must equal the first as a string, showing that the rebuilt rules
        // export the same way.
        assertEquals(exported, Files.readString(Path.of(again), StandardCharsets.UTF_8));
    }

    /**
     * Besides ROLE_TABLES, non-detail rules go, while detail rules DR01 and DR02 stay for imports
     * to reference.
     */
    private static void clearRoles() {
        for (String table : ROLE_TABLES) {
            DB.execute(DBRoute.permission, "delete from " + table);
        }
        DB.execute(DBRoute.permission, "delete from t_perm_datarule where fisdetail = '0'");
    }

    /** number|name|enable|ctrl type|app|user types|group number:name|system|creating admin group|status of each role. */
    private static List<String> roles() {
        // trim is applied to the app column only.
        return rows("select r.fnumber, r.fname, r.fenable, r.fdimtypeid, trim(r.fbizdomain), r.froletype, g.fnumber || ':' || g.fname,"
            + " r.fissystem, r.fcreateadmingrpid, r.fstatus from t_perm_role r left join t_perm_rolegroup g on g.fid = r.fgroupid order by r.fnumber");
    }
}
