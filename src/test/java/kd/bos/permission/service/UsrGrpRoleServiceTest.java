/*
 * Tests UsrGrpRoleService, which stores user-group to common-role assignments per dimension in
 * t_perm_usrgrprole. The tests cover its two lookup shapes, the pre-save check of import lines,
 * and the save and delete hooks with their cache and log effects. The save test must run its steps
 * in order: save the row, call afterMainEntitySave, take a snapshot of the row, delete it, then
 * call afterDel with that snapshot. afterDel is handed its data rather than reading the row, which
 * is already gone by then. The ctx.user.id property set by the check test is cleared after each
 * test so it cannot leak into the others.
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
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.imp.UsrGrpComRoleImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UsrGrpComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Besides AdminScopeData: role R1 (R1n), which admin group 900 may modify; user group 21 (G1) with user 11
 * (enabled) and user 12 (valid only from next year).
 */
class UsrGrpRoleServiceTest {

    /**
     * Column order here fixes the order of the pipe-joined values in the expected strings.
     */
    private static final String ROWS = "select fusrgrpid, froleid, fdimtype, fdimid, fincludesub, fstarttime, fendtime from t_perm_usrgrprole";

    @BeforeEach
    void setUp() {
        AdminScopeData.insert();
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fname) values ('R1', 'R1n', 'Role 1')");
        // Links role R1 to admin group 900 as modifiable, which puts R1 within the current admin's
        // scope.
        DB.execute(DBRoute.permission, "insert into t_perm_roleadmingrp (fentryid, fid, fadmingrpid, frolemodifiable) values (1, 'R1', 900, '1')");
        DB.execute(DBRoute.base, "update t_sec_user set fstartdate = DATEADD('YEAR', 1, CURRENT_TIMESTAMP) where fid = 12");
        DB.execute(DBRoute.base, "insert into t_sec_usergroup (fid, fnumber, fname) values (21, 'G1', 'Group 1')");
        DB.execute(DBRoute.base, "insert into t_sec_usergroupstaff (fid, fusergroupid, fuserid) values (1, 21, 11), (2, 21, 12)");
    }

    @AfterEach
    void clean() {
        AdminScopeData.clean();
        for (String table : new String[]{"t_sec_usergroup", "t_sec_usergroupstaff", "t_perm_usrgrprole", "t_bd_log"}) {
            DB.execute(DBRoute.base, "delete from " + table);
        }
        System.clearProperty("ctx.user.id");
    }

    @Test
    void queriesKeyAssignmentsBothWaysAndListTheDimTypes() {
        // Two rows for group 21 and role R1: org 100 with sub-orgs included, and org 101 without.
        DB.execute(DBRoute.permission, "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid, fincludesub)"
            + " values (1001, 21, 'R1', 'bos_org', 100, '1'), (1002, 21, 'R1', 'bos_org', 101, '0')");

        // Query type 1 filters by group number, role number and dimension numbers. It keys results
        // as group|role|dimtype|dimid, and only the row whose dimension number is A (org 100)
        // matches.
        Map<String, UsrGrpRoleDim> byNumbers = UsrGrpRoleService.getUsrGrpRoleDimMap(
            new GetUsrGrpRoleDimReq(1, null, null, Set.of("G1"), null, Set.of("R1n"), null, null, Map.of("bos_org", Set.of("A"))));
        assertEquals(Set.of("21|R1|bos_org|100"), byNumbers.keySet());
        assertTrue(byNumbers.get("21|R1|bos_org|100").getIncludeSub());
        // Query type 2 looks rows up by their own id and keys the result by that id.
        Map<String, UsrGrpRoleDim> byId = UsrGrpRoleService.getUsrGrpRoleDimMap(
            new GetUsrGrpRoleDimReq(2, Set.of("1002"), null, null, null, null, null, null, null));
        assertEquals(Set.of("1002"), byId.keySet());
        assertEquals(101L, byId.get("1002").getDimId());
        // Lists the distinct dimension types assigned to group 21; both rows are bos_org, so one
        // type remains.
        assertEquals(Set.of("bos_org"), UsrGrpRoleService.getDimTypeSet(
            new GetUsrGrpRoleDimReq(1, null, Set.of(21L), null, null, null, null, null, null)));
    }

    @Test
    void beforeSaveCheckPassesAValidLineAndReportsUnknownGroupRoleEmptyIncludeSubAndEmptyControlType() {
        // The check runs as user 5.
        System.setProperty("ctx.user.id", "5");
        UsrGrpComRoleImportBean valid = importBean(1, "G1", "R1n", false);
        UsrGrpComRoleImportBean unknownGroup = importBean(2, "x", "R1n", true);
        UsrGrpComRoleImportBean noIncludeSub = importBean(3, "G1", "R1n", null);
        UsrGrpComRoleImportBean unknownRole = importBean(4, "G1", "R9n", true);
        UsrGrpComRoleImportBean noControlType = importBean(5, "G1", "R1n", true);
        noControlType.setDimTypeBig(null);

        PermCheckResp resp = service().beforeSaveCheck(checkReq(List.of(valid, unknownGroup, noIncludeSub, unknownRole, noControlType), new HashMap<>()));

        // One failing line is enough to fail the whole response; passed lines stay keyed by their
        // line number.
        assertFalse(resp.isPass());
        assertEquals(Map.of(1, valid), resp.getPassedMap());
        // An unknown role reports two errors, since it also falls outside the admin's scope. A
        // null includeSub and a null control type each give one error.
        assertEquals(Map.of(2, List.of("用户组编码“x”不存在。"), 3, List.of("分配组织及下级不正确，应为是或否。"),
            4, List.of("通用角色编码“R9n”不存在。", "通用角色编码“R9n”不在当前管理员管辖范围内。"),
            5, List.of("权限控制类型不能为空。")), resp.getFailedErrorMap());
    }

    @Test
    void saveAndDeleteHooksStoreAndRemoveTheRowClearCachesAndLogBoth() {
        IPermExt service = service();
        // This start time later reappears in the log as epoch milliseconds.
        Timestamp start = Timestamp.valueOf("2025-01-01 08:00:00");
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
        row.set("usrgrpid", 21L);
        row.set("role", "R1");
        row.set("dimtype", "bos_org");
        row.set("dimid", 100L);
        row.set("includesub", false);
        row.set("starttime", start);
        row.set("endtime", Timestamp.valueOf("2999-12-31 00:00:00"));
        // The saved row's id is read afterwards to drive both hooks.
        assertTrue(service.save(saveReq("perm_usrgrprole", row)).isOk());
        // Both caches are filled so the assertions after afterMainEntitySave can show it emptied
        // them.
        CacheMrg.getCache(UserHasPermOrgCache.USER_LOGIN_ORGS).put(12L, Set.of(100L));
        CacheMrg.getCache(CacheMrg.HAS_ENABLE_OLD_ADMIN).put(CacheMrg.HAS_ENABLE_OLD_ADMIN, false);
        UsrGrpComRoleAfterSaveReq afterSave = new UsrGrpComRoleAfterSaveReq();
        afterSave.setMainIdSet(Set.of(row.getString("id")));
        afterSave.setPermLogReq(logReq());
        assertTrue(service.afterMainEntitySave(afterSave).isOk());
        // includesub false is stored as 0.
        assertEquals(List.of("21|R1|bos_org|100|0|2025-01-01 08:00:00|2999-12-31 00:00:00"), rows(ROWS));
        assertTrue(CacheMrg.getCache(UserHasPermOrgCache.USER_LOGIN_ORGS).isEmpty());
        assertTrue(CacheMrg.getCache(CacheMrg.HAS_ENABLE_OLD_ADMIN).isEmpty());

        // The snapshot is taken before deletion, because afterDel logs what it is given rather
        // than rereading the table.
        Map<String, UsrGrpRoleDim> snapshot = UsrGrpRoleService.getUsrGrpRoleDimMap(
            new GetUsrGrpRoleDimReq(2, Set.of(row.getString("id")), null, null, null, null, null, null, null));
        assertTrue(service.del(delReq("perm_usrgrprole", row.getString("id"))).isOk());
        UsrGrpComRoleAfterDelReq afterDel = new UsrGrpComRoleAfterDelReq();
        afterDel.setDelUsrGrpRoleDimMap(snapshot);
        afterDel.setPermLogReq(logReq());
        assertTrue(service.afterDel(afterDel).isOk());

        assertTrue(rows(ROWS).isEmpty());
        // One log is written per hook: the first holds the add diff and the second the delete
        // diff.
        List<JSONObject> diffs = logs().stream().map(TestSupport::diff).toList();
        assertEquals(2, diffs.size());
        JSONObject added = diffs.get(0).getJSONArray("add").getJSONObject(0);
        assertEquals(start.getTime(), added.getLongValue("starttime"));
        assertEquals(21L, added.getLongValue("usrGrpId"));
        assertEquals("R1", diffs.get(1).getJSONArray("del").getJSONObject(0).getString("roleId"));
        // In the delete diff includeSub is logged as the string 0.
        assertEquals("0", diffs.get(1).getJSONArray("del").getJSONObject(0).getString("includeSub"));
    }

    private static IPermExt service() {
        // The service is looked up by name from the factory and used through its IPermExt
        // extension interface.
        return (IPermExt) PermServiceFactory.getService("UsrGrpRoleService");
    }

    private static PermLogReq logReq() {
        return TestSupport.logReq("perm_usrgrprole", "common_role_assignusrgrp");
    }

    /**
     * Every bean targets org control type DIM_ORG, dimension bos_org and number A. includeSub is a
     * Boolean so a line can leave it null.
     */
    private static UsrGrpComRoleImportBean importBean(int lineNum, String usrGrpNumber, String roleNum, Boolean includeSub) {
        UsrGrpComRoleImportBean bean = new UsrGrpComRoleImportBean();
        bean.setLineNum(lineNum);
        bean.setUsrGrpNumber(usrGrpNumber);
        bean.setRoleNum(roleNum);
        bean.setDimTypeBig("DIM_ORG");
        bean.setDimType("bos_org");
        bean.setDimNum("A");
        bean.setIncludeSub(includeSub);
        return bean;
    }
}
