package kd.bos.permission.service.admingroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;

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
        PermLogReq logReq = new PermLogReq();
        logReq.setFormIdentity("perm_admingroup");
        logReq.setBusiType("admingroup");
        logReq.setOp("save");
        req.setMainIdSet(mainIdSet);
        req.setPreDataMapStr(preDataMapStr);
        req.setNeedClearAllCache(needClearAllCache);
        req.setPermLogReq(logReq);
        return req;
    }

    /** The state before an operation, as the host hands it over. */
    static String compress(Object preData) throws JsonProcessingException {
        return StrUtil.compress(new ObjectMapper().writeValueAsString(preData));
    }

    /** The permission logs written, each with its diff_content uncompressed under "diff". */
    static List<JSONObject> logs() {
        return DB.query(DBRoute.base, "select fcontent from t_bd_log where flogtype = 'perm' order by fid", rs -> {
            List<JSONObject> logs = new ArrayList<>();
            while (rs.next()) {
                JSONObject log = JSON.parseObject(rs.getString(1));
                log.put("diff", JSON.parseObject(StrUtil.uncompress(log.getString("diff_content"))));
                logs.add(log);
            }
            return logs;
        });
    }

    static List<String> rows(String sql) {
        return DB.query(DBRoute.base, sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + "|" + rs.getString(2));
            }
            return rows;
        });
    }
}
