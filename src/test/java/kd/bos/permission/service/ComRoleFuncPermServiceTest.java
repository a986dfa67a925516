/*
 * Exercises the function-permission service for common roles against a database seeded with two
 * roles, one app, one entity and two permission items. Each test saves entry rows through the save
 * helper, then calls the service's after-save or after-delete hook with a request carrying the
 * entry ids. It then checks the scheme header and detail rows, operation logs or cancelled form
 * sets the hook leaves. An after-delete call needs a compressed snapshot of the role's entries
 * taken before the delete, since the entries are already gone when the hook runs.
 */
package kd.bos.permission.service;

import static kd.bos.permission.TestSupport.compress;
import static kd.bos.permission.TestSupport.diff;
import static kd.bos.permission.TestSupport.logs;
import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.TestSupport;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.comrole.get.ComRoleOperationReq;
import kd.bos.permission.model.perm.req.comrole.get.GetComRoleFuncPermReq;
import kd.bos.permission.service.comrole.ComRoleFuncPermService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ComRoleFuncPermServiceTest {

    /**
     * Looked up by name from the factory and cast to the extension interface, so the tests can
     * call the save and delete hooks directly.
     */
    private final IPermExt service = (IPermExt) PermServiceFactory.getService("ComRoleFuncPermService");

    @BeforeEach
    void setUp() {
        // Seeds the numbers and names that the query test expects to find joined into each entry:
        // roles and items go to the permission route, app and entity to the meta route.
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fname) values ('R1', 'R1n', 'Role 1'), ('R2', 'R2n', 'Role 2')");
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber, fname) values ('A1', 'app1', 'App 1')");
        DB.execute(DBRoute.meta, "insert into t_meta_entityobject (fid, fnumber, fname, fbizappid) values ('cr_bill', 'cr_bill', 'Bill', 'A1')");
        DB.execute(DBRoute.permission, "insert into t_perm_permitem (fid, fnumber, fname) values ('P1', 'PI01', 'View'), ('P2', 'PI02', 'Edit')");
    }

    @AfterEach
    void clean() {
        DB.execute(DBRoute.permission, "delete from t_perm_role where fid in ('R1', 'R2')");
        // The detail, header and log tables are cleared whole, because the service generates their
        // ids and the tests cannot delete by a known id.
        DB.execute(DBRoute.permission, "delete from t_perm_rolepermdetial");
        DB.execute(DBRoute.permission, "delete from t_perm_roleperm");
        DB.execute(DBRoute.permission, "delete from t_perm_permitem where fid in ('P1', 'P2')");
        DB.execute(DBRoute.meta, "delete from t_meta_bizapp where fid = 'A1'");
        DB.execute(DBRoute.meta, "delete from t_meta_entityobject where fid = 'cr_bill'");
        DB.execute(DBRoute.base, "delete from t_bd_log");
        // Only the form-closing test inserts these user-role rows; deleting them here keeps them
        // out of later tests.
        DB.execute(DBRoute.permission, "delete from t_perm_userrole where fid in ('UR1', 'UR2')");
    }

    @Test
    void queriesListEntriesWithNumbersAndNamesAndFilterByRoleAndItemNumber() {
        // R1 gets two entries and R2 one; e2 is kept so the filtered query can be shown to return
        // exactly that entry.
        save("R1", "P1");
        String e2 = save("R1", "P2");
        save("R2", "P1");

        // A null request returns every entry, grouped by role id: R1 maps to a set of two, R2 to a
        // set of one.
        Map<String, Set<ComRoleFuncPerm>> byRole = ComRoleFuncPermService.getComRoleFuncPermSetMap(null);
        assertEquals(Set.of("R1", "R2"), byRole.keySet());
        assertEquals(2, byRole.get("R1").size());

        // Filters by role number R1n and permission item number PI02, which only e2 matches; this
        // map is keyed by entry id, not by role.
        Map<String, ComRoleFuncPerm> byEntry = ComRoleFuncPermService.getComRoleFuncPermMap(
            new GetComRoleFuncPermReq(null, null, Set.of("R1n"), null, null, null, null, Set.of("PI02"), null));
        assertEquals(Set.of(e2), byEntry.keySet());
        ComRoleFuncPerm one = byEntry.get(e2);
        // The entry carries numbers and names looked up from the role, app, entity and item rows
        // seeded in setUp, joined here in that order.
        assertEquals("R1n|Role 1|app1|App 1|cr_bill|Bill|PI02|Edit", String.join("|", one.getRoleNumber(), one.getRoleName(),
            one.getAppNumber(), one.getAppName(), one.getEntityNumber(), one.getEntityName(), one.getPermItemNumber(), one.getPermItemName()));
    }

    @Test
    void afterSaveCreatesTheSchemeHeaderAndLogsTheAddedEntries() {
        String e1 = save("R1", "P1");

        // Saving the entry writes no header; the after-save hook creates it, and the snapshot
        // string is null because nothing existed before.
        assertTrue(service.afterMainEntitySave(req(Set.of(e1), null)).isOk());

        List<String> header = rows("select fid, froleid, fstatus, fenable, fmasterid from t_perm_roleperm");
        assertEquals(1, header.size());
        // The header id is generated, so it is read from the first column and then expected again
        // as the master id, with status C and enable flag 1.
        String fid = header.get(0).split("\\|")[0];
        assertEquals(fid + "|R1|C|1|" + fid, header.get(0));
        // The detail row points at the new header through its fid.
        assertEquals(List.of(fid), rows("select fid from t_perm_rolepermdetial"));
        List<JSONObject> logs = logs();
        assertEquals(1, logs.size());
        assertEquals("R1n", logs.get(0).getString("op_item_number"));
        // With no earlier state the diff has an empty delPermItem list and one addPermItem, item
        // PI01.
        JSONObject diff = diff(logs.get(0));
        assertEquals(0, diff.getJSONArray("delPermItem").size());
        assertEquals("PI01", diff.getJSONArray("addPermItem").getJSONObject(0).getString("permItemNumber"));
    }

    @Test
    void twoSchemeIdsForOneRoleFailAndWriteNothing() {
        // A header H1 exists for R1 while the saved detail row is moved to H2, so R1 now has two
        // scheme ids.
        DB.execute(DBRoute.permission, "insert into t_perm_roleperm (fid, froleid) values ('H1', 'R1')");
        String e1 = save("R1", "P1");
        DB.execute(DBRoute.permission, "update t_perm_rolepermdetial set fid = 'H2'");

        // The hook throws rather than returning a failed result, and the message names the role id
        // R1.
        KDBizException e = assertThrows(KDBizException.class, () -> service.afterMainEntitySave(req(Set.of(e1), null)));

        assertEquals("通用角色（R1）存在多条功能权限方案，请检查并修复数据。", e.getMessage());
        // Header, detail and log tables are unchanged, so the check runs before any write.
        assertEquals(List.of("H1|R1"), rows("select fid, froleid from t_perm_roleperm"));
        assertEquals(List.of("H2"), rows("select fid from t_perm_rolepermdetial"));
        assertTrue(logs().isEmpty());
    }

    @Test
    void afterDeleteReportsTheRemovedEntryAndDropsTheHeaderWithTheLastOne() throws Exception {
        String e1 = save("R1", "P1");
        String e2 = save("R1", "P2");
        // Both entries go through one after-save call, which writes the first of the three logs.
        service.afterMainEntitySave(req(Set.of(e1, e2), null));

        // The snapshot has to be taken before the delete, while e2 still exists.
        String pre = snapshot();
        DeleteServiceHelper.delete("perm_rolefuncperm", new QFilter("id", "=", e2).toArray());
        assertTrue(service.afterDel(req(Set.of(e2), pre)).isOk());
        // The header survives because e1 still belongs to it.
        assertEquals(1, rows("select fid from t_perm_roleperm").size());

        pre = snapshot();
        DeleteServiceHelper.delete("perm_rolefuncperm", new QFilter("id", "=", e1).toArray());
        service.afterDel(req(Set.of(e1), pre));
        // Removing the last entry of the role also drops its header.
        assertTrue(rows("select fid from t_perm_roleperm").isEmpty());

        List<JSONObject> logs = logs();
        // One log from the save plus one per delete, each delete log listing only the item it
        // removed.
        assertEquals(3, logs.size());
        assertEquals("PI02", onlyRemoved(logs.get(1)));
        assertEquals("PI01", onlyRemoved(logs.get(2)));
    }

    @Test
    void changedRolesCloseTheFormsOfTheirUsers() throws Exception {
        // User 31 holds R1 and user 33 holds R2; the cancelled sets are static, so they are
        // cleared before each phase.
        DB.execute(DBRoute.permission, "insert into t_perm_userrole (fid, froleid, fuserid) values ('UR1', 'R1', 31), ('UR2', 'R2', 33)");
        List.of(31L, 33L).forEach(userId -> FormConfigFactory.cancelled(userId).clear());
        String e1 = save("R1", "P1");
        service.afterMainEntitySave(req(Set.of(e1, save("R2", "P1")), null));
        // Saving entries for both roles marks every form ("*") as cancelled for the users of both
        // roles.
        assertTrue(FormConfigFactory.cancelled(31L).contains("*") && FormConfigFactory.cancelled(33L).contains("*"));

        List.of(31L, 33L).forEach(userId -> FormConfigFactory.cancelled(userId).clear());
        String pre = snapshot();
        DeleteServiceHelper.delete("perm_rolefuncperm", new QFilter("id", "=", e1).toArray());
        service.afterDel(req(Set.of(e1), pre));
        // Deleting R1's entry touches only R1's users, so user 33's set stays empty.
        assertEquals(Set.of("*"), FormConfigFactory.cancelled(31L));
        assertTrue(FormConfigFactory.cancelled(33L).isEmpty());
    }

    /**
     * Asserts the diff holds only a delPermItem list with one element and returns that element's
     * item number.
     */
    private static String onlyRemoved(JSONObject log) {
        JSONObject diff = diff(log);
        assertEquals(Set.of("delPermItem"), diff.keySet());
        assertEquals(1, diff.getJSONArray("delPermItem").size());
        return diff.getJSONArray("delPermItem").getJSONObject(0).getString("permItemNumber");
    }

    /** The role's entries before a change, as the host's form hands them in. */
    private static String snapshot() throws Exception {
        // Limited to R1, the only role the delete tests change; compress turns the map into the
        // string form the request carries.
        Map<String, Set<ComRoleFuncPerm>> pre = ComRoleFuncPermService.getComRoleFuncPermSetMap(
            new GetComRoleFuncPermReq(null, Set.of("R1"), null, null, null, null, null, null, null));
        return compress(pre);
    }

    /**
     * Every entry shares app A1 and entity cr_bill, so only role and item vary; the id is read
     * after saving because the save assigns it.
     */
    private static String save(String roleId, String permItemId) {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("perm_rolefuncperm");
        entry.set("role", roleId);
        entry.set("bizapp", "A1");
        entry.set("entity", "cr_bill");
        entry.set("permitem", permItemId);
        SaveServiceHelper.save(new DynamicObject[]{entry});
        return entry.getString("id");
    }

    /**
     * preDataMapStr is null for saves and the pre-delete snapshot for deletes; the log request is
     * the same for every call.
     */
    private static ComRoleOperationReq req(Set<String> entryIds, String preDataMapStr) {
        ComRoleOperationReq req = new ComRoleOperationReq();
        req.setMainIdSet(entryIds);
        req.setPreDataMapStr(preDataMapStr);
        req.setPermLogReq(TestSupport.logReq("perm_userrole", "common_role_assignorguser"));
        return req;
    }
}
