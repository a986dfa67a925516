/*
 * Round-trips data rules through the perm_datarule dimension. DR01 is a detail rule carrying the
 * RULE condition and fenable '0'. DR02 is a non-detail rule with an empty condition. Exports with
 * an empty directory return a value that is passed straight to importData. rules() reads each rule
 * back as one joined row.
 */
package kd.bos.permission.migration.model;

import static kd.bos.permission.TestSupport.assertResult;
import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.permission.migration.ImportResult;
import kd.bos.permission.migration.PermMigration;

class DataRuleMigrationTest {

    /**
     * One filter row on field org.name. The field test swaps in nosuch.name, whose first segment
     * bd_material lacks.
     */
    private static final String RULE = "{\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"org.name\",\"value\":[\"A\"]}]}";

    @BeforeEach
    void source() {
        DB.execute(DBRoute.meta, "insert into t_meta_entityobject (fid, fnumber, fname) values ('bd_material', 'bd_material', '物料')");
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber, fname) values ('APP1', 'bd', '基础资料')");
        // RULE is bound as a parameter, so its quotes need no SQL escaping.
        DB.execute(DBRoute.permission, "insert into t_perm_datarule (fid, fnumber, fname, fisdetail, fenable, fbizappid, fentitynum, frule)"
            + " values (2001, 'DR01', 'R1', '1', '0', 'APP1', 'bd_material', ?), (2002, 'DR02', 'R2', '0', '1', 'APP1', 'bd_material', '')", new Object[]{RULE});
    }

    @AfterEach
    void clean() {
        DB.execute(DBRoute.permission, "delete from t_perm_datarule");
        DB.execute(DBRoute.meta, "delete from t_meta_entityobject where fid = 'bd_material'");
        DB.execute(DBRoute.meta, "delete from t_meta_bizapp where fid = 'APP1'");
        DB.execute(DBRoute.base, "delete from t_bd_log");
    }

    /** Only the detail rule travels; import creates it with its condition, a second import overwrites it. */
    @Test
    void roundTripOfDetailRules() throws Exception {
        String url = PermMigration.exportData("perm_datarule", Set.of(2001L, 2002L), "");
        DB.execute(DBRoute.permission, "delete from t_perm_datarule");

        // One success and no error: DR02 is counted on neither side.
        assertResult(PermMigration.importData(url), true, 1, 0, "");
        // DR01 comes back as in the source, with status C and its condition intact.
        assertEquals(List.of("DR01|R1|1|0|APP1|bd_material|C|" + RULE), rules());
        // The second import restores the name R1 and fenable '0' from the file over the target's
        // changes.
        DB.execute(DBRoute.permission, "update t_perm_datarule set fname = 'changed', fenable = '1'");
        assertResult(PermMigration.importData(url), true, 1, 0, "");
        assertEquals(List.of("DR01|R1|1|0|APP1|bd_material|C|" + RULE), rules());
    }

    @Test
    void ruleOnFieldTheEntityLacksIsRefused() throws Exception {
        // DR02 becomes a detail rule whose condition names nosuch.name, so it now travels and
        // fails the field check.
        DB.execute(DBRoute.permission, "update t_perm_datarule set fisdetail = '1', frule = ? where fid = 2002",
            new Object[]{RULE.replace("org.name", "nosuch.name")});
        String url = PermMigration.exportData("perm_datarule", Set.of(2001L, 2002L), "");

        // The message names the entity and only the first segment of the field path. DR01 still
        // imports.
        assertResult(PermMigration.importData(url), false, 1, 1,
            "编码 “DR02” 的数据导入失败：编码为 “bd_material” 的业务对象内不存在标识为 “nosuch” 的字段。\r\n");
    }

    /** A rule whose name the target cannot store fails at save time, and is counted as an error. */
    @Test
    void ruleThatFailsToSaveIsCountedAsError(@TempDir Path dir) throws Exception {
        // Both rules become detail rules, so DR02 is exported and its name R2 can be lengthened in
        // the file.
        DB.execute(DBRoute.permission, "update t_perm_datarule set fisdetail = '1'");
        String file = PermMigration.exportData("perm_datarule", Set.of(2001L, 2002L), dir.toString());
        Files.writeString(Path.of(file), Files.readString(Path.of(file)).replace("\"R2\"", "\"" + "R".repeat(101) + "\""));

        ImportResult result = PermMigration.importData(file);
        // Only the prefix is fixed, since the rest comes from the save error. The whole message is
        // passed to assertResult so that it checks the flag and counts: DR01 succeeds and DR02
        // fails.
        assertTrue(result.getErrorMes().toString().startsWith("编码 “DR02” 的数据导入失败："), result.getErrorMes().toString());
        assertResult(result, false, 1, 1, result.getErrorMes().toString());
    }

    /** number|name|isdetail|enable|app|entity|status|rule of each rule. */
    private static List<String> rules() {
        // frule is the last column, so the "|" signs inside a condition cannot shift the other
        // fields.
        return rows("select fnumber, fname, fisdetail, fenable, fbizappid, fentitynum, fstatus, frule from t_perm_datarule order by fnumber");
    }
}
