package kd.bos.permission.service.admingroup;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.TestSupport;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.user.PermUser;

/**
 * Test data: the three-strategy scheme 3 enabled; groups 101 (G101, system admins, admin 11, freely
 * assigned user 12), 102 (G102, security admins, admin 25) and the top-level group 900 (system admins,
 * admin 1, the current user). Users 12, 13, 20 are enabled internal users; 21 is forbidden, 23 disabled,
 * 24 external.
 */
final class AdmGroupData {

    private static final String[] TABLES = {"t_sec_user", "t_perm_admingroup", "t_perm_useradmingroup",
        "t_perm_admingroupadduser", "t_bd_log"};

    static void insert() {
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, fname, fusername, fusertype, fenable, fisforbidden) values "
            + "(11, 'u11', 'U11', 'n11', '1', '1', '0'), (12, 'u12', 'U12', 'n12', '1', '1', '0'), (13, 'u13', 'U13', 'n13', '1,2', '1', '0'), "
            + "(20, 'u20', 'U20', 'n20', '1', '1', '0'), (21, 'u21', 'U21', 'n21', '1', '1', '1'), (23, 'u23', 'U23', 'n23', '1', '0', '0'), "
            + "(24, 'u24', 'U24', 'n24', '2', '1', '0'), (25, 'u25', 'U25', 'n25', '1', '1', '0')");
        DB.execute(DBRoute.permission, "update t_perm_adminscheme set fenable = '1' where fid = 3");
        DB.execute(DBRoute.permission, "insert into t_perm_admingroup (fid, fnumber, fname, flevel, fadminschemeid, fadmintype) values "
            + "(101, 'G101', 'Group 101', 2, 3, 301), (102, 'G102', 'Group 102', 2, 3, 303), (900, 'TOP', 'Top', 1, 3, 301)");
        DB.execute(DBRoute.permission, "insert into t_perm_useradmingroup (fid, fusergroupid, fuserid) values (1, 101, 11), (2, 102, 25), (3, 900, 1)");
        DB.execute(DBRoute.permission, "insert into t_perm_admingroupadduser (fid, fusergroupid, fuserid) values (1, 101, 12)");
        fillCache();
    }

    /** Puts an entry into a permission cache, for cacheCleared(). */
    static void fillCache() {
        CacheMrg.getCache("test").put("key", "value");
    }

    static void clean() {
        for (String table : TABLES) {
            DB.execute(DBRoute.base, "delete from " + table);
        }
        DB.execute(DBRoute.permission, "update t_perm_adminscheme set fenable = '0'");
        CacheMrg.clearAllCache();
    }

    /** Whether the permission caches were cleared since the last fillCache(). */
    static boolean cacheCleared() {
        return CacheMrg.getCache("test").isEmpty();
    }

    /** The request of the host's operation plugin after saving or deleting the rows of mainIdSet. */
    static PermOperationReq req(PermOperationReq req, Set<String> mainIdSet, String preDataMapStr, String needClearAllCache) {
        req.setMainIdSet(mainIdSet);
        req.setPreDataMapStr(preDataMapStr);
        req.setNeedClearAllCache(needClearAllCache);
        req.setPermLogReq(TestSupport.logReq("perm_admingroup", "admingroup"));
        return req;
    }

    /** A user as the pickers list them. */
    static PermUser user(Long id) {
        return new PermUser(id, null, null);
    }
}
