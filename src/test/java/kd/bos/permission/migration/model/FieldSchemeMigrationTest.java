/*
 * Tests that field permission schemes exported by PermMigration.exportData come back through
 * importData with their entries, status, creator and operation log, and that a scheme is refused
 * when its entity, its fields or its entity match fail. Each test starts from the two schemes
 * inserted before it, exports them, changes or deletes the target rows, imports, and then reads
 * the tables back through schemes(). Entity and app metadata use the meta route, schemes use the
 * permission route, and cleanup deletes entries before their schemes.
 */
package kd.bos.permission.migration.model;

import static kd.bos.permission.TestSupport.assertResult;
import static kd.bos.permission.TestSupport.logCount;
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

class FieldSchemeMigrationTest {

    @BeforeEach
    void source() {
        DB.execute(DBRoute.meta, "insert into t_meta_entityobject (fid, fnumber, fname) values ('bd_material', 'bd_material', '物料')");
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber, fname) values ('APP1', 'bd', '基础资料')");
        // FS01 is on bd_material in APP1 and is sensitive. FS02 is on bos_user with an empty app
        // id and has no entries, which is why its last column reads null in the expected rows.
        DB.execute(DBRoute.permission, "insert into t_perm_fieldscheme (fid, fnumber, fname, ffieldfrom, fcontrolfieldtype, fcontrolmode, fenable, fissystem, fsensitive, fentitynum, fappid)"
            + " values (1001, 'FS01', 'S1', '2', '0', '1', '1', '0', '1', 'bd_material', 'APP1'), (1002, 'FS02', 'S2', '1', '0', '1', '1', '0', '0', 'bos_user', '')");
        // Entries are aggregated in fentryid order, so the expected text lists org before name.
        DB.execute(DBRoute.permission, "insert into t_perm_fieldschemeentry (fentryid, fid, ffieldnum, frowcondition) values (1, 1001, 'org', '0'), (2, 1001, 'name', '1')");
    }

    @AfterEach
    void clean() {
        DB.execute(DBRoute.permission, "delete from t_perm_fieldschemeentry");
        DB.execute(DBRoute.permission, "delete from t_perm_fieldscheme");
        // Both entity ids are named because the missing-entity test renames the bd_material row to
        // bd_customer.
        DB.execute(DBRoute.meta, "delete from t_meta_entityobject where fid in ('bd_material', 'bd_customer')");
        DB.execute(DBRoute.meta, "delete from t_meta_bizapp where fid = 'APP1'");
        DB.execute(DBRoute.base, "delete from t_bd_log");
    }

    /** Export to a folder, import where the schemes are missing, then export through the temp cache and import again. */
    @Test
    void roundTripCreatesThenOverwrites(@TempDir Path dir) throws Exception {
        // Ids are given both as a Long and as a String, and both schemes are exported, so the
        // exporter accepts either form.
        String file = PermMigration.exportData("perm_fieldscheme", Set.of(1001L, "1002"), dir.toString());
        // The path must end with the entity number, an eight-digit stamp starting with 20, a space
        // and six more digits.
        assertTrue(file.matches(".*exportData_perm_fieldscheme_20\\d{6} \\d{6}\\.json"), file);
        DB.execute(DBRoute.permission, "delete from t_perm_fieldschemeentry");
        DB.execute(DBRoute.permission, "delete from t_perm_fieldscheme");

        assertResult(PermMigration.importData(file), true, 2, 0, "");
        // Imported rows carry status C and creator 1. FS02 keeps its empty app id because the
        // query trims fappid.
        assertEquals(List.of("FS01|S1|2|1|bd_material|APP1|C|1|org:0,name:1", "FS02|S2|1|0|bos_user||C|1|null"), schemes());
        assertEquals(2, logCount("fps_add_save"));

        DB.execute(DBRoute.permission, "update t_perm_fieldscheme set fname = 'changed' where fnumber = 'FS01'");
        // The import created new rows, so FS01's id is read back rather than reused; 0 comes back
        // if no row matches.
        long id = DB.query(DBRoute.permission, "select fid from t_perm_fieldscheme where fnumber = 'FS01'", rs -> rs.next() ? rs.getLong(1) : 0L);
        // An empty folder sends the export to the temp cache and returns a url instead of a file
        // path.
        String url = PermMigration.exportData("perm_fieldscheme", Set.of(id), "");
        // Renaming after the export shows that the second import writes the exported name,
        // changed, over the current one.
        DB.execute(DBRoute.permission, "update t_perm_fieldscheme set fname = 'later' where fnumber = 'FS01'");
        assertResult(PermMigration.importData(url), true, 1, 0, "");
        assertEquals(List.of("FS01|changed|2|1|bd_material|APP1|C|1|org:0,name:1", "FS02|S2|1|0|bos_user||C|1|null"), schemes());
        assertEquals(1, logCount("fps_modify_save"));
    }

    /** FS01 is on bd_customer, which the target lacks and which has no entity metadata either. */
    @Test
    void schemeOfMissingEntityIsRefusedAndTheOtherImported(@TempDir Path dir) throws Exception {
        // With its metadata moved to bd_customer, FS01 on bd_customer exports normally; the delete
        // after the export removes that entity from the target.
        DB.execute(DBRoute.meta, "update t_meta_entityobject set fid = 'bd_customer', fnumber = 'bd_customer' where fid = 'bd_material'");
        DB.execute(DBRoute.permission, "update t_perm_fieldscheme set fentitynum = 'bd_customer' where fid = 1001");
        String file = PermMigration.exportData("perm_fieldscheme", Set.of(1001L, 1002L), dir.toString());
        DB.execute(DBRoute.meta, "delete from t_meta_entityobject where fid = 'bd_customer'");
        // Both target schemes are renamed to old, so the checks below show which one the import
        // overwrote.
        DB.execute(DBRoute.permission, "update t_perm_fieldscheme set fname = 'old'");

        assertResult(PermMigration.importData(file), false, 1, 1, "编码 “FS01” 的数据导入失败：编码为 “bd_customer” 的业务对象不存在。\r\n");
        // schemes() orders by number, so index 0 is FS01, which kept old, and index 1 is FS02,
        // restored to S2.
        assertEquals("old", schemes().get(0).split("\\|")[1]);
        assertEquals("S2", schemes().get(1).split("\\|")[1]);
    }

    @Test
    void unknownFieldAndOtherEntityAreRefused(@TempDir Path dir) throws Exception {
        DB.execute(DBRoute.permission, "update t_perm_fieldschemeentry set ffieldnum = 'nosuch' where fentryid = 2");
        String file = PermMigration.exportData("perm_fieldscheme", Set.of(1001L), dir.toString());
        // The target FS01 now points at bos_user, while the exported one is on bd_material and
        // names a field that entity lacks.
        DB.execute(DBRoute.permission, "update t_perm_fieldscheme set fentitynum = 'bos_user' where fid = 1001");

        // Both problems are joined into one message for FS01, and the scheme counts once as an
        // error.
        assertResult(PermMigration.importData(file), false, 0, 1, "编码 “FS01” 的数据导入失败：待导入方案中的“业务对象”与环境内同编码方案的“业务对象”不一致；"
            + "编码为 “bd_material” 的业务对象内不存在标识为 “nosuch” 的字段。\r\n");
    }

    /** A scheme whose name the target cannot store fails at save time, and is counted as an error. */
    @Test
    void schemeThatFailsToSaveIsCountedAsError(@TempDir Path dir) throws Exception {
        String file = PermMigration.exportData("perm_fieldscheme", Set.of(1001L, 1002L), dir.toString());
        // A 101-character name replaces S2 in the exported JSON.
        Files.writeString(Path.of(file), Files.readString(Path.of(file)).replace("\"S2\"", "\"" + "S".repeat(101) + "\""));

        ImportResult result = PermMigration.importData(file);
        assertTrue(result.getErrorMes().toString().startsWith("编码 “FS02” 的数据导入失败："), result.getErrorMes().toString());
        // The message is passed as its own expected text, so this checks only the flag and the
        // counts: FS01 saved, FS02 failed.
        assertResult(result, false, 1, 1, result.getErrorMes().toString());
    }

    /** number|name|fieldfrom|sensitive|entity|app|status|creator|field:rowcondition,... of each scheme. */
    private static List<String> schemes() {
        // The left join keeps a scheme without entries, for which listagg yields null; rows joins
        // the columns with a bar, as the expected strings show.
        return rows("select s.fnumber, s.fname, s.ffieldfrom, s.fsensitive, s.fentitynum, trim(s.fappid), s.fstatus, s.fcreatorid,"
            + " listagg(e.ffieldnum || ':' || e.frowcondition, ',') within group (order by e.fentryid)"
            + " from t_perm_fieldscheme s left join t_perm_fieldschemeentry e on e.fid = s.fid group by s.fid, s.fnumber, s.fname, s.ffieldfrom,"
            + " s.fsensitive, s.fentitynum, s.fappid, s.fstatus, s.fcreatorid order by s.fnumber");
    }
}
