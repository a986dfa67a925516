/*
 * Checks the QFilters that PermFilterUtil builds by querying an entity through each filter with
 * QueryServiceHelper and comparing the numbers returned. setUp loads AdminScopeData and sets
 * ctx.user.id to 5. The admin-scope filters are checked under that setting, and one test passes
 * userId 6 to change the result. The view-filter tests give user 11 permission through own roles,
 * user groups, business roles and direct grants, and take it away with denials, checking which
 * orgs' rows pass. The params helper always sets enableJustShowAdminCharged to true.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.AdminScopeData;
import kd.bos.servicehelper.QueryServiceHelper;

class PermFilterUtilTest {

    @BeforeEach
    void setUp() {
        AdminScopeData.insert();
        System.setProperty("ctx.user.id", "5");
    }

    @AfterEach
    void clean() {
        // Cleared so the acting user set in setUp never reaches other tests.
        System.clearProperty("ctx.user.id");
        AdminScopeData.clean();
    }

    @Test
    void viewFilterKeepsRowsOfTheOrgsTheUserMayView() {
        // Positions P100 and P101 belong to departments 100 and 101.
        DB.execute(DBRoute.base, "insert into t_org_position (fid, fnumber, fdptid) values (1, 'P100', 100), (2, 'P101', 101)");
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber) values ('R1', 'R1')");
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid)"
            + " values ('E1', 'R1', 'app1', 'bos_position', '47150e89000000ac')");
        // Role R1 reaches user 11 only on org 100, so only P100 passes.
        DB.execute(DBRoute.permission, "insert into t_perm_userrole (fid, froleid, fuserid, fdimid, fdimtype) values ('UR1', 'R1', 11, 100, 'bos_org')");

        QFilter filter = PermFilterUtil.getViewPermFilter(11L, "app1", "bos_position");

        assertEquals(Set.of("P100"), numbers("bos_position", "number", filter));
    }

    @Test
    void viewFilterCountsOwnRolesUserGroupsBusinessRolesAndDirectPermissionsLessDirectDenials() {
        grantMaterialViewInAByOwnRoleBByUserGroupCByBusinessRole();
        // Org A comes from the own role, B from group 21 and C from business role 31; M_D1 in org
        // 103 is never granted.
        assertEquals(Set.of("M_A1", "M_A2", "M_B1", "M_C1"), materials());

        // A denial on business role 31 removes org C.
        DB.execute(DBRoute.permission, "insert into t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid)"
            + " values (1, 31, 'app1', 'bd_material', '47150e89000000ac')");
        assertEquals(Set.of("M_A1", "M_A2", "M_B1"), materials());

        // A direct grant to user 11 on org 102 brings org C back.
        DB.execute(DBRoute.permission, "insert into t_perm_userperm (fid, fuserid, fisincludesuborg, fdimtype, fdimid) values (1, 11, '0', 'DIM_ORG', 102)");
        DB.execute(DBRoute.permission, "insert into t_perm_userpermentry (fentryid, fid, fbizappid, fentitytypeid, fpermitemid)"
            + " values (1, 1, 'app1', 'bd_material', '47150e89000000ac')");
        assertEquals(Set.of("M_A1", "M_A2", "M_B1", "M_C1"), materials());

        // A direct denial for user 11 on org 102 removes C again, even though the direct grant is
        // still present.
        DB.execute(DBRoute.permission, "insert into t_perm_disfunperm (fid, fuserid, fisincludesuborg, fdimtype, forgid, fbizappid, fentitytypeid, fpermitemid)"
            + " values (1, 11, '0', 'bos_org', 102, 'app1', 'bd_material', '47150e89000000ac')");
        assertEquals(Set.of("M_A1", "M_A2", "M_B1"), materials());
    }

    @Test
    void viewFilterNarrowsByTheDataRuleOfTheRoleThatGivesTheOrg() {
        grantMaterialViewInAByOwnRoleBByUserGroupCByBusinessRole();
        // Rule 41 allows only M_A1 and is attached to R1's view of bd_material.
        DB.execute(DBRoute.permission, "insert into t_perm_datarule (fid, fnumber, fentitynum, frule) values (41, 'DR', 'bd_material',"
            + " '{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"in\",\"value\":[\"M_A1\"]}]}')");
        DB.execute(DBRoute.permission, "insert into t_perm_roledatarule (fid, froleid, fbizappid, fentitytypeid, fpermitemid, fdataruleid)"
            + " values (1, 'R1', 'app1', 'bd_material', '47150e89000000ac', 41)");

        // The rule cuts only org A, which R1 gives, so M_A2 drops out while B and C, given through
        // R2, stay whole.
        assertEquals(Set.of("M_A1", "M_B1", "M_C1"), materials());

        // "not in" with an empty list excludes nothing, so M_A2 returns.
        DB.execute(DBRoute.permission, "update t_perm_datarule set frule ="
            + " '{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"not in\",\"value\":[]}]}' where fid = 41");
        assertEquals(Set.of("M_A1", "M_A2", "M_B1", "M_C1"), materials());
    }

    /** User 11 may view bd_material in org A (100) through an own role R1, in B (101) through user group 21's R2, in C (102) through business role 31's R2. */
    private static void grantMaterialViewInAByOwnRoleBByUserGroupCByBusinessRole() {
        DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname) values (102, 'C', 'Org C')");
        DB.execute(DBRoute.base, "insert into t_bd_material (fid, fnumber, forgid) values (1, 'M_A1', 100), (2, 'M_A2', 100), (3, 'M_B1', 101),"
            + " (4, 'M_C1', 102), (5, 'M_D1', 103)");
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber) values ('R1', 'R1'), ('R2', 'R2')");
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid)"
            + " values ('E1', 'R1', 'app1', 'bd_material', '47150e89000000ac'), ('E2', 'R2', 'app1', 'bd_material', '47150e89000000ac')");
        DB.execute(DBRoute.permission, "insert into t_perm_userrole (fid, froleid, fuserid, fdimid, fdimtype) values ('UR1', 'R1', 11, 100, 'bos_org')");
        DB.execute(DBRoute.base, "insert into t_sec_usergroup (fid, fnumber, fenable) values (21, 'G1', '1')");
        DB.execute(DBRoute.base, "insert into t_sec_usergroupstaff (fid, fusergroupid, fuserid) values (1, 21, 11)");
        // Sub-orgs are not included, so the grant covers org 101 alone.
        DB.execute(DBRoute.permission, "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid, fincludesub) values (1, 21, 'R2', 'bos_org', 101, '0')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrole (fid, fnumber, fenable) values (31, 'BR', '1')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizroleorg (fentryid, fid, fdimid, fdimtype, fisincludesuborg) values (1, 31, 102, 'bos_org', '0')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (1, 31, 'R2')");
        DB.execute(DBRoute.permission, "insert into t_perm_userbizrole (fid, fuserid, fbizroleid) values (1, 11, 31)");
    }

    private static Set<String> materials() {
        // Always asks for user 11 viewing bd_material in app1.
        return numbers("bd_material", "number", PermFilterUtil.getViewPermFilter(11L, "app1", "bd_material"));
    }

    @Test
    void dimTypeUserFilterKeepsManagedOrgsAndUsersAndOtherTypes() {
        // Rows a and b are user 11 on orgs 100 and 101, c is user 12 on org 100, and d is user 12
        // on a dimension type other than bos_org.
        DB.execute(DBRoute.permission, "insert into t_perm_userrole (fid, froleid, fuserid, fdimid, fdimtype) values"
            + " ('a', 'R', 11, 100, 'bos_org'), ('b', 'R', 11, 101, 'bos_org'), ('c', 'R', 12, 100, 'bos_org'), ('d', 'R', 12, 7, 'other')");
        // Maps the filter's type, id and user fields onto perm_userrole_multype's columns.
        Map<String, Object> params = params("dimTypeField", "itemclasstypefield", "dimIdField", "itemclass", "userField", "user");

        QFilter filter = PermFilterUtil.getDimTypeUserDataQfilter(params);

        // Traced for acting user 5: a passes, since both org 100 and user 11 are managed. b fails
        // on org 101 and c fails on user 12. d passes because its type is not bos_org.
        assertEquals(Set.of("a", "d"), numbers("perm_userrole_multype", "id", filter));
    }

    @Test
    void adminChargeUserFilterKeepsManagedUsers() {
        // Only u11 is among the users that acting user 5 manages.
        QFilter filter = PermFilterUtil.getAdminChargeUserQfilter(params("userField", "id"));

        assertEquals(Set.of("u11"), numbers("bos_user", "number", filter));
    }

    @Test
    void dimObjFilterKeepsManagedOrgsAndNoneForTopAdmin() {
        // Acting user 5 manages only org A.
        assertEquals(Set.of("A"), numbers("bos_org", "number", PermFilterUtil.getDimObjQfilter(params("dimObjIdField", "id"))));

        Map<String, Object> top = params("dimObjIdField", "id");
        top.put("userId", 6L);
        // For user 6, who has all-dimension permission, the method returns null instead of a
        // filter.
        assertNull(PermFilterUtil.getDimObjQfilter(top));
    }

    @Test
    void comRoleFilterKeepsRolesOfTheAdminsGroupsOfTheDimType() {
        // R1 is DIM_ORG and R2 has a blank type. R3 is DIM_ORG but unlinked, and R4 has another
        // type. WF is DIM_ORG but numbered WFADMINS.
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fdimtypeid) values ('R1', 'R1', 'DIM_ORG'), ('R2', 'R2', ' '),"
            + " ('R3', 'R3', 'DIM_ORG'), ('R4', 'R4', 'DIM_X'), ('WF', 'WFADMINS', 'DIM_ORG')");
        DB.execute(DBRoute.permission, "insert into t_perm_roleadmingrp (fentryid, fid, fadmingrpid) values (1, 'R1', 900), (2, 'R2', 900), (3, 'R4', 900), (4, 'WF', 900)");
        Map<String, Object> params = params("roleIdField", "id");
        params.put("dimType", "bos_org");

        // Only R1 and R2 are linked to group 900 and of a matching or blank type; WFADMINS is left
        // out despite its link.
        assertEquals(Set.of("R1", "R2"), numbers("perm_role", "number", PermFilterUtil.getComRoleQfilter(params)));
    }

    @Test
    void comRoleFilterKeepsNoRoleWhenNoneQualifies() {
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fnumber, fdimtypeid) values ('R1', 'R1', 'DIM_ORG'), ('R4', 'R4', 'DIM_X')");
        Map<String, Object> params = params("roleIdField", "id", "dimType", "bos_org");
        assertEquals(Set.of(), numbers("perm_role", "number", PermFilterUtil.getComRoleQfilter(params)));

        // R4 is linked but of type DIM_X, so the result stays empty.
        DB.execute(DBRoute.permission, "insert into t_perm_roleadmingrp (fentryid, fid, fadmingrpid) values (1, 'R4', 900)");
        assertEquals(Set.of(), numbers("perm_role", "number", PermFilterUtil.getComRoleQfilter(params)));
    }

    @Test
    void eachFilterIsNullWithoutItsRequiredKey() {
        // Each call drops the one key its filter needs, so the expected null comes from that
        // missing key.
        assertNull(PermFilterUtil.getDimTypeUserDataQfilter(params("dimTypeField", "itemclasstypefield", "dimIdField", "itemclass")));
        assertNull(PermFilterUtil.getAdminChargeUserQfilter(params()));
        assertNull(PermFilterUtil.getDimObjQfilter(params()));
        assertNull(PermFilterUtil.getComRoleQfilter(params()));
    }

    private static Map<String, Object> params(String... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Set in every map, so every filter here runs with that option on.
        params.put("enableJustShowAdminCharged", true);
        // Reads key and value pairs, so an odd count of arguments would index past the array's
        // end.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static Set<String> numbers(String entity, String field, QFilter filter) {
        return QueryServiceHelper.query(entity, field, new QFilter[]{filter}).stream().map(row -> row.getString(field)).collect(Collectors.toSet());
    }
}
