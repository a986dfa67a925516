/*
 * Tests the service behind user/common-role assignments along a dimension such as an org:
 * role-centric and user-centric batch calls, per-line validation messages, the import pre-save
 * check, the save/delete hooks and the queries. Admin scope rows and role R1 are seeded. Each
 * batch call writes one log with its add and delete diff, and gathers one message line per
 * rejected request line. A call stays ok while at least one line applies.
 */
package kd.bos.permission.service;

import static kd.bos.permission.TestSupport.checkReq;
import static kd.bos.permission.TestSupport.delReq;
import static kd.bos.permission.TestSupport.diff;
import static kd.bos.permission.TestSupport.logs;
import static kd.bos.permission.TestSupport.rows;
import static kd.bos.permission.TestSupport.saveReq;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.imp.UserComRoleImportBean;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UserRoleServiceTest {

    /**
     * Columns the tests compare; fsource tells batch-call rows from rows saved through the hook.
     */
    private static final String ROWS = "select froleid, fuserid, fdimid, fdimtype, fincludesuborg, fsource from t_perm_userrole order by fuserid";

    @BeforeEach
    void setUp() {
        AdminScopeData.insert();
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fname) values ('R1', 'R1n', 'Role 1')");
    }

    @AfterEach
    void clean() {
        AdminScopeData.clean();
        DB.execute(DBRoute.base, "delete from t_bd_log");
        // Only some tests set the current user; clearing it here keeps it out of later tests.
        System.clearProperty("ctx.user.id");
    }

    @Test
    void roleAssignUserDimAddsThenRemovesAndLogs() {
        // Adds users 11 and 12 on org 100 with subordinates; rows store include flag 1 and source
        // 2.
        PermResult added = UserRoleService.roleAssignUserDim(List.of(roleReq("R1", List.of(userDim(11L, 100L), userDim(12L, 100L)), null)), logReq());
        assertTrue(added.isOk());
        assertEquals("", added.getMsg());
        assertEquals(List.of("R1|11|100|bos_org|1|2", "R1|12|100|bos_org|1|2"), rows(ROWS));

        // A second call that only deletes user 12.
        PermResult removed = UserRoleService.roleAssignUserDim(List.of(roleReq("R1", null, List.of(userDim(12L, 100L)))), logReq());
        assertTrue(removed.isOk());
        assertEquals(List.of("R1|11|100|bos_org|1|2"), rows(ROWS));

        List<JSONObject> logs = logs();
        assertEquals(2, logs.size());
        // The first log adds two rows and the second deletes user 12.
        assertEquals(2, diff(logs.get(0)).getJSONArray("add").size());
        assertEquals(12, diff(logs.get(1)).getJSONArray("del").getJSONObject(0).getIntValue("userId"));
        assertEquals("0XWTKVOQW+ML|0QLCSO6KKZC9", logs.get(0).getString("app_id") + "|" + logs.get(0).getString("cloud_id"));
    }

    @Test
    void lineWithEmptyRoleIdIsSkippedAndReportedWhileValidLinesApply() {
        PermResult result = UserRoleService.roleAssignUserDim(List.of(roleReq("", List.of(userDim(11L, 100L)), null),
            roleReq("R1", List.of(userDim(11L, 100L)), null)), logReq());

        assertTrue(result.isOk());
        assertEquals("第0条，角色id为空。" + System.lineSeparator(), result.getMsg());
        assertEquals(List.of("R1|11|100|bos_org|1|2"), rows(ROWS));
    }

    @Test
    void requestWithNothingValidFailsWithTheCollectedMessages() {
        // Three bad lines: empty role id, unknown role, unknown user 99; with nothing valid the
        // call fails and writes no rows.
        PermResult result = UserRoleService.roleAssignUserDim(List.of(roleReq("", List.of(userDim(11L, 100L)), null),
            roleReq("NO_ROLE", List.of(userDim(11L, 100L)), null), roleReq("R1", List.of(userDim(99L, 100L)), null)), logReq());

        assertFalse(result.isOk());
        String sep = System.lineSeparator();
        assertEquals("第0条，角色id为空。" + sep + "角色id为[NO_ROLE]的角色不存在。" + sep
            + "对角色[R1]的分配中，用户[99]，不存在。" + sep, result.getMsg());
        assertTrue(rows(ROWS).isEmpty());
    }

    @Test
    void userAssignDimRoleGivesTheSameRowsAsTheRoleCentricCallWithOnlyAdditionsOrOnlyDeletions() {
        // The user-centric form of the earlier call: user 11 gets R1 on org 100 with subordinates.
        UserAssignDimRoleReq req = new UserAssignDimRoleReq();
        req.setUserId(11L);
        req.setDimType("bos_org");
        DimRoleReq dimRole = new DimRoleReq();
        dimRole.setRoleId("R1");
        dimRole.setDimId(100L);
        dimRole.setIncludeSub(true);
        req.setAddList(List.of(dimRole));

        PermResult result = UserRoleService.userAssignDimRole(List.of(req), logReq());

        assertTrue(result.isOk());
        assertEquals("", result.getMsg());
        assertEquals(List.of("R1|11|100|bos_org|1|2"), rows(ROWS));
        // This call's log nests its diff under diffPURMap.
        assertEquals(1, diff(logs().get(0)).getJSONObject("diffPURMap").getJSONArray("add").size());

        // The same request, turned into a deletion by swapping the lists.
        req.setAddList(null);
        req.setDelList(List.of(dimRole));
        assertTrue(UserRoleService.userAssignDimRole(List.of(req), logReq()).isOk());
        assertTrue(rows(ROWS).isEmpty());
    }

    @Test
    void beforeSaveCheckPassesAValidLineAndFailsAnEmptyIncludeSubOrControlType() {
        System.setProperty("ctx.user.id", "5");
        UserComRoleImportBean valid = importBean(1, "u11", "A", true);
        UserComRoleImportBean noIncludeSub = importBean(2, "u11", "A", null);
        UserComRoleImportBean noControlType = importBean(3, "u11", "A", true);
        noControlType.setDimTypeBig(null);

        PermCheckResp resp = userRoleService().beforeSaveCheck(checkReq(List.of(valid, noIncludeSub, noControlType), new HashMap<>()));

        assertFalse(resp.isPass());
        assertEquals(Map.of(1, valid), resp.getPassedMap());
        assertEquals(Map.of(2, List.of("分配组织及下级不正确，应为是或否。"), 3, List.of("权限控制类型不能为空。")), resp.getFailedErrorMap());
        // Errors are also grouped by role number R1n, in line order.
        assertEquals(Map.of("R1n", List.of("分配组织及下级不正确，应为是或否。", "权限控制类型不能为空。")), resp.getNumFailedErrorMap());
    }

    @Test
    void beforeSaveCheckReportsAUserOutsideTheAdminsScopeWhenTheDimTypeIsEmpty() {
        System.setProperty("ctx.user.id", "5");
        UserComRoleImportBean bean = importBean(1, "u11", "A", true);
        // The dim type is empty and the params are keyed by "", so the check reads them: dim A
        // exists, and the admin's permitted-user map is empty, leaving u11 out of scope.
        bean.setDimType("");
        Map<String, Object> params = new HashMap<>();
        params.put("dimTypeDimNumExistMap", Map.of("", Map.of("A", true)));
        params.put("dimTypeAdminHasPermPermCtrlObjMap", Map.of("", new GetHasPermPermCtrlObjResp(true, Set.of())));
        params.put("dimTypeAdminHasPermUserMap", Map.of());

        PermCheckResp resp = userRoleService().beforeSaveCheck(checkReq(List.of(bean), params));

        assertEquals(Map.of(1, List.of("工号“u11”不在当前管理员行政组织范围内或例外人员范围内。")), resp.getFailedErrorMap());
    }

    @Test
    void saveAndDeleteHooksStoreAndRemoveTheRowAndLogBoth() {
        IPermExt service = userRoleService();
        // Built directly for the hook with include-sub false and no source set.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
        row.set("role", "R1");
        row.set("user", 11L);
        row.set("itemclass", 100L);
        row.set("itemclasstypefield", "bos_org");
        row.set("includesuborg", false);
        assertTrue(service.save(saveReq("perm_userrole_multype", row)).isOk());
        UserComRoleAfterSaveReq afterSave = new UserComRoleAfterSaveReq();
        afterSave.setMainIdSet(Set.of(row.getString("id")));
        afterSave.setPermLogReq(logReq());
        assertTrue(service.afterMainEntitySave(afterSave).isOk());
        // Flag 0 and source null, unlike the batch calls, which store 2.
        assertEquals(List.of("R1|11|100|bos_org|0|null"), rows(ROWS));

        // The snapshot must be read before the delete, keyed by id.
        Map<String, UserRoleDim> snapshot = UserRoleService.getUserRoleDimMap(
            new GetUserRoleDimReq(2, Set.of(row.getString("id")), null, null, null, null, null, null, null));
        assertTrue(service.del(delReq("perm_userrole_multype", row.getString("id"))).isOk());
        UserComRoleAfterDelReq afterDel = new UserComRoleAfterDelReq();
        afterDel.setDelUserRoleDimMap(snapshot);
        afterDel.setPermLogReq(logReq());
        assertTrue(service.afterDel(afterDel).isOk());

        assertTrue(rows(ROWS).isEmpty());
        List<JSONObject> logs = logs();
        assertEquals(2, logs.size());
        assertEquals(row.getString("id"), diff(logs.get(0)).getJSONArray("add").getJSONObject(0).getString("id"));
        assertEquals(row.getString("id"), diff(logs.get(1)).getJSONArray("del").getJSONObject(0).getString("id"));
    }

    @Test
    void queriesKeyAssignmentsBothWaysAndListTheDimTypes() {
        // Users 11 and 12 on orgs 100 and 101.
        UserRoleService.roleAssignUserDim(List.of(roleReq("R1", List.of(userDim(11L, 100L), userDim(12L, 101L)), null)), logReq());
        String id = rows("select fid from t_perm_userrole where fuserid = 11").get(0);

        // Mode 1 keys by "userId|roleId|dimType|dimId"; the filters are user number, role number
        // and dim numbers per dim type.
        GetUserRoleDimReq byUserNumber = new GetUserRoleDimReq(1, null, null, Set.of("u11"), null, Set.of("R1n"), null, null, Map.of("bos_org", Set.of("A")));
        assertEquals(Set.of("11|R1|bos_org|100"), UserRoleService.getUserRoleDimMap(byUserNumber).keySet());
        GetUserRoleDimReq byId = new GetUserRoleDimReq(2, Set.of(id), null, null, null, null, null, null, null);
        assertEquals(Set.of(id), UserRoleService.getUserRoleDimMap(byId).keySet());
        // Lists the dim types R1's assignments use, here only bos_org.
        assertEquals(Set.of("bos_org"), UserRoleService.getDimTypeSet(new GetUserRoleDimReq(1, null, null, null, Set.of("R1"), null, null, null, null)));
    }

    private static IPermExt userRoleService() {
        return (IPermExt) PermServiceFactory.getService("UserRoleService");
    }

    /**
     * Every request uses dim type bos_org.
     */
    private static RoleAssignUserDimReq roleReq(String roleId, List<UserDimReq> addList, List<UserDimReq> delList) {
        RoleAssignUserDimReq req = new RoleAssignUserDimReq();
        req.setRoleId(roleId);
        req.setDimType("bos_org");
        req.setAddList(addList);
        req.setDelList(delList);
        return req;
    }

    /**
     * Include-sub is always true, which the rows show as 1.
     */
    private static UserDimReq userDim(Long userId, Long dimId) {
        UserDimReq req = new UserDimReq();
        req.setUserId(userId);
        req.setDimId(dimId);
        req.setIncludeSub(true);
        return req;
    }

    private static PermLogReq logReq() {
        return TestSupport.logReq("perm_userrole", "common_role_assignorguser");
    }

    /**
     * Every bean uses role R1n with control type DIM_ORG and dim type bos_org.
     */
    private static UserComRoleImportBean importBean(int lineNum, String userNumber, String dimNum, Boolean includeSub) {
        UserComRoleImportBean bean = new UserComRoleImportBean();
        bean.setLineNum(lineNum);
        bean.setUserNumber(userNumber);
        bean.setRoleNum("R1n");
        bean.setDimTypeBig("DIM_ORG");
        bean.setDimType("bos_org");
        bean.setDimNum(dimNum);
        bean.setIncludeSub(includeSub);
        return bean;
    }
}
