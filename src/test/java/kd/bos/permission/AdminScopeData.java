/*
 * Seeds and removes fixed test data for admin-scope tests. insert writes organizations, users,
 * positions, admin groups, the managed organization and the admin memberships. clean empties every
 * table in TABLES, which also lists tables that insert leaves empty.
 */
package kd.bos.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Test data: orgs 100 (A) and 101 (B); users 11 (u11, in org 100) and 12 (u12, in org 101);
 * admin 5 in group 900 (level 2, manages org 100); admin 6 in the top-level group 901.
 */
public final class AdminScopeData {

    /**
     * The tables clean empties, one delete each, in this order.
     */
    private static final String[] TABLES = {"t_org_org", "t_sec_user", "t_sec_userposition", "t_perm_admingroup",
        "t_perm_admingrouporg", "t_perm_useradmingroup", "t_org_position", "t_perm_role", "t_perm_rolepermdetial",
        "t_perm_userrole", "t_perm_roleadmingrp", "t_bd_material", "t_sec_usergroup", "t_sec_usergroupstaff", "t_perm_usrgrprole",
        "t_perm_userbizrole", "t_perm_bizrole", "t_perm_bizroleorg", "t_perm_bizrolecomrole", "t_perm_bizroledisperm", "t_perm_userperm",
        "t_perm_userpermentry", "t_perm_disfunperm", "t_perm_datarule", "t_perm_roledatarule", "t_perm_adminscheme_perm"};

    public static void insert() {
        // Organization and user rows go through the base route; admin-group rows go through the
        // permission route.
        DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname) values (100, 'A', 'Org A'), (101, 'B', 'Org B')");
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fname) values (5, 'u5', 'Admin'), (6, 'u6', 'Top'), (11, 'u11', 'U11'), (12, 'u12', 'U12')");
        DB.execute(DBRoute.base, "insert into t_sec_userposition (fentryid, fid, fdptid) values (1, 11, 100), (2, 12, 101)");
        // Group 900 has level 2, and group 901 has level 1, the top level.
        DB.execute(DBRoute.permission, "insert into t_perm_admingroup (fid, fnumber, fname, flevel) values (900, 'G', 'Group', 2), (901, 'TOP', 'Top', 1)");
        DB.execute(DBRoute.permission, "insert into t_perm_admingrouporg (fentryid, fid, forgid) values (1, 900, 100)");
        // fusergroupid holds the admin group: user 5 joins 900 and user 6 joins 901.
        DB.execute(DBRoute.permission, "insert into t_perm_useradmingroup (fid, fusergroupid, fuserid) values (1, 900, 5), (2, 901, 6)");
    }

    public static void clean() {
        for (String table : TABLES) {
            DB.execute(DBRoute.base, "delete from " + table);
        }
    }
}
