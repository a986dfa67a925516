/*
 * Tests the service behind user/business-role assignments: queries keyed by pair or by id, the
 * import pre-save check, and the save/delete hooks with their logs and cache clearing. Business
 * role 2002 (BR1), linked to common role R1, is seeded with the admin scope rows, and user 5 is
 * set as the current user. The after-delete hook gets a snapshot of the assignments taken before
 * the delete, since the rows are gone by then.
 */
package kd.bos.permission.service;

import static kd.bos.permission.TestSupport.checkReq;
import static kd.bos.permission.TestSupport.delReq;
import static kd.bos.permission.TestSupport.logs;
import static kd.bos.permission.TestSupport.rows;
import static kd.bos.permission.TestSupport.saveReq;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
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
import kd.bos.permission.AdminScopeData;
import kd.bos.permission.TestSupport;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.imp.UserBusiRoleImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserBusiRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserBusiRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.userbusirole.GetUserBusiRoleReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UserBusiRoleServiceTest {

    /**
     * Columns the tests compare, ordered by user so that multi-row results come back in a fixed
     * order.
     */
    private static final String ROWS = "select fuserid, fbizroleid, fstarttime, ffromtypedesc from t_perm_userbizrole order by fuserid";

    @BeforeEach
    void setUp() {
        AdminScopeData.insert();
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fname) values ('R1', 'R1n', 'Role 1')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrole (fid, fnumber, fname) values (2002, 'BR1', 'Biz 1')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (1, 2002, 'R1')");
        // Runs each test as user 5; clean clears it.
        System.setProperty("ctx.user.id", "5");
    }

    @AfterEach
    void clean() {
        AdminScopeData.clean();
        DB.execute(DBRoute.permission, "delete from t_perm_bizrole");
        DB.execute(DBRoute.permission, "delete from t_perm_bizrolecomrole");
        DB.execute(DBRoute.permission, "delete from t_perm_userbizrole");
        DB.execute(DBRoute.base, "delete from t_bd_log");
        System.clearProperty("ctx.user.id");
    }

    @Test
    void queryKeysTwoAssignmentsByUserAndRoleOrById() {
        // Two assignments of BR1, to users 11 and 12.
        DB.execute(DBRoute.permission, "insert into t_perm_userbizrole (fid, fuserid, fbizroleid) values (71, 11, 2002), (72, 12, 2002)");

        // With mode 1 the map is keyed "userId|busiRoleId"; filtering by number BR1 returns both
        // rows.
        Map<String, UserBusiRole> byPair = UserBusiRoleService.getUserBusiRoleMap(new GetUserBusiRoleReq(1, null, null, null, null, Set.of("BR1")));
        assertEquals(Set.of("11|2002", "12|2002"), byPair.keySet());
        assertEquals("71", byPair.get("11|2002").getId());
        // With mode 2 the map is keyed by assignment id; the id and user-number filters leave only
        // 72.
        Map<String, UserBusiRole> byId = UserBusiRoleService.getUserBusiRoleMap(new GetUserBusiRoleReq(2, Set.of("72"), null, Set.of("u12"), null, null));
        assertEquals(Set.of("72"), byId.keySet());
        assertEquals("2002", byId.get("72").getBusiRoleId());
    }

    @Test
    void beforeSaveCheckPassesAValidLineAndRejectsAnUnknownBusinessRole() {
        UserBusiRoleImportBean valid = importBean(1, "u11", "BR1");
        UserBusiRoleImportBean unknown = importBean(2, "u11", "BRX");

        PermCheckResp resp = service().beforeSaveCheck(checkReq(List.of(valid, unknown), new HashMap<>()));

        // One failed line makes the response fail; passes are keyed by line number, and errors by
        // line number and again by business-role number.
        assertFalse(resp.isPass());
        assertEquals(Map.of(1, valid), resp.getPassedMap());
        assertEquals(Map.of(2, List.of("业务角色编码“BRX”不存在。")), resp.getFailedErrorMap());
        assertEquals(Map.of("BRX", List.of("业务角色编码“BRX”不存在。")), resp.getNumFailedErrorMap());
    }

    @Test
    void beforeSaveCheckUsesTheAssignmentsTheCallerHandsIn() {
        Map<String, Object> params = new HashMap<>();
        params.put("userBusiRoleMap", Map.of("11|2002", new UserBusiRole()));

        PermCheckResp resp = service().beforeSaveCheck(checkReq(List.of(importBean(1, "u11", "BR1")), params));

        assertEquals(Map.of(1, List.of("数据已存在。")), resp.getFailedErrorMap());
    }

    @Test
    void saveAndDeleteHooksStoreAndRemoveTheAssignmentAndLogBoth() {
        IPermExt service = service();
        // The row is only built in memory; the save hook stores it.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
        row.set("user", 11L);
        row.set("bizrole", 2002L);
        row.set("starttime", Timestamp.valueOf("2024-01-02 03:04:05"));
        row.set("fromtypedesc", "import");
        assertTrue(service.save(saveReq("perm_userbizrole", row)).isOk());
        // Puts an entry in a test cache to show that after-save clears it.
        CacheMrg.getCache("userbizrole-test").put("k", "v");
        UserBusiRoleAfterSaveReq afterSave = new UserBusiRoleAfterSaveReq();
        afterSave.setMainIdSet(Set.of(row.getString("id")));
        afterSave.setPermLogReq(logReq());
        assertTrue(service.afterMainEntitySave(afterSave).isOk());
        // Start time and source description are stored as given.
        assertEquals(List.of("11|2002|2024-01-02 03:04:05|import"), rows(ROWS));
        assertTrue(CacheMrg.getCache("userbizrole-test").isEmpty());

        // The snapshot is taken before deleting, keyed by id, and passed to the after-delete hook.
        Map<String, UserBusiRole> snapshot = UserBusiRoleService.getUserBusiRoleMap(new GetUserBusiRoleReq(2, Set.of(row.getString("id")), null, null, null, null));
        assertTrue(service.del(delReq("perm_userbizrole", row.getString("id"))).isOk());
        UserBusiRoleAfterDelReq afterDel = new UserBusiRoleAfterDelReq();
        afterDel.setDelUserBusiRoleMap(snapshot);
        afterDel.setPermLogReq(logReq());
        assertTrue(service.afterDel(afterDel).isOk());

        assertTrue(rows(ROWS).isEmpty());
        // The first diff comes from the save, the second from the delete.
        List<JSONObject> diffs = logs().stream().map(TestSupport::diff).toList();
        assertEquals(2, diffs.size());
        JSONObject added = diffs.get(0).getJSONArray("add").getJSONObject(0);
        assertEquals("2002", added.getString("busiRoleId"));
        assertEquals("import", added.getString("fromTypeDesc"));
        // The delete log lists the removed id and an empty add list.
        assertEquals(row.getString("id"), diffs.get(1).getJSONArray("del").getJSONObject(0).getString("id"));
        assertTrue(diffs.get(1).getJSONArray("add").isEmpty());
    }

    private static IPermExt service() {
        return (IPermExt) PermServiceFactory.getService("UserBusiRoleService");
    }

    /**
     * Sets only line number, user number and business-role number, the fields these checks read.
     */
    private static UserBusiRoleImportBean importBean(int lineNum, String userNumber, String busiRoleNum) {
        UserBusiRoleImportBean bean = new UserBusiRoleImportBean();
        bean.setLineNum(lineNum);
        bean.setUserNumber(userNumber);
        bean.setBusiRoleNum(busiRoleNum);
        return bean;
    }

    private static PermLogReq logReq() {
        return TestSupport.logReq("perm_userbizrole", "user_assign_bizrole");
    }
}
