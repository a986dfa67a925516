/*
 * Engine shared by the upgrade tools. upgrade creates one instance, which loads every strategy
 * entry id once, then passes each non-empty row to the tool's RowGrant. The callback calls grant
 * or grantLike, which check entry ids against that snapshot and hand each entry, app, entity and
 * item combination to add. The instance carries the message buffer, missing ids and insert count
 * across all rows.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.PermResult;
import kd.bos.util.StringUtils;

/**
 * 为管理员方案的策略分录补齐权限项（t_perm_adminscheme_perm：分录、应用、实体、权限项），供补齐权限项的升级工具共用。
 * 已有的授权不再写入，所以重复执行不会重复授权；未指明应用的授权记为应用 ' '。
 * 不存在的策略分录记入处理信息并使结果失败，其余行照常处理。
 */
final class AdminSchemePermGrant {

    /**
     * 处理一行
     */
    interface RowGrant {
        void grant(Object[] row, AdminSchemePermGrant grant);
    }

    private static final String BLANK_APP = " ";

    private final StringBuilder info;

    /**
     * Snapshot taken in the constructor, so entries created during the run are treated as missing.
     */
    private final Set<Long> knownEntryIds = new HashSet<>();

    /**
     * Each missing id is reported only once per run, however many rows name it.
     */
    private final Set<Long> missingEntryIds = new HashSet<>();

    /**
     * Counts only real inserts, not combinations that already existed.
     */
    private int added;

    private AdminSchemePermGrant(StringBuilder info) {
        this.info = info;
        DB.query(DBRoute.permission, "select fentryid from t_perm_adminscheme_entry", rs -> {
            while (rs.next()) {
                knownEntryIds.add(rs.getLong(1));
            }
            return null;
        });
    }

    /**
     * 逐行补齐，跳过空行；处理信息写入 processInfo（可为 null），末尾为新增的授权数
     */
    static PermResult upgrade(List<Object[]> rows, StringBuilder processInfo, RowGrant rowGrant) {
        StringBuilder info = processInfo == null ? new StringBuilder() : processInfo;
        AdminSchemePermGrant grant = new AdminSchemePermGrant(info);
        for (Object[] row : rows) {
            if (row != null && row.length > 0) {
                rowGrant.grant(row, grant);
            }
        }
        info.append(String.format(ResManager.loadKDString("新增授权%1$s条。", "AdminSchemePermGrant_1",
                "bos-mservice-permission", new Object[0]), grant.added));
        return grant.missingEntryIds.isEmpty() ? PermResult.ok(info) : PermResult.fail(info);
    }

    /**
     * 给各策略分录授予应用 app 中实体 entity 的权限项 item
     */
    void grant(Object entryIds, Object app, Object entity, Object item) {
        for (Long entryId : entryIds(entryIds)) {
            add(entryId, str(app), str(entity), str(item));
        }
    }

    /**
     * 旧实体为空时同 grant；否则只在分录已有旧授权（旧应用、旧权限项为空时不限）处授予新授权，
     * 新应用、新权限项为空时沿用旧授权的
     */
    void grantLike(Object entryIds, Object oldApp, Object oldEntity, Object oldItem, Object newApp, Object newEntity, Object newItem) {
        // This check uses isBlank, while the old app and item below use isNotEmpty. An old app of
        // " " is therefore not empty and filters on fbizappid = ' ', matching grants stored
        // without an app.
        if (StringUtils.isBlank(str(oldEntity))) {
            grant(entryIds, newApp, newEntity, newItem);
            return;
        }
        for (Long entryId : entryIds(entryIds)) {
            StringBuilder sql = new StringBuilder("select fbizappid, fpermitemid from t_perm_adminscheme_perm where fentryid = ? and fentitytypeid = ?");
            List<Object> params = new ArrayList<>(Arrays.asList(entryId, str(oldEntity)));
            if (StringUtils.isNotEmpty(str(oldApp))) {
                sql.append(" and fbizappid = ?");
                params.add(str(oldApp));
            }
            if (StringUtils.isNotEmpty(str(oldItem))) {
                sql.append(" and fpermitemid = ?");
                params.add(str(oldItem));
            }
            // All old grants for this entry are read before any are added, so rows inserted in
            // this loop are not picked up by this query.
            List<String[]> olds = DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
                List<String[]> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(new String[]{rs.getString(1), rs.getString(2)});
                }
                return list;
            });
            // Example: old grants (app1, view) and (app1, edit), with an empty new app and new
            // item X, both yield (app1, newEntity, X). add's existence check keeps one row and
            // counts one.
            for (String[] old : olds) {
                String app = StringUtils.isEmpty(str(newApp)) ? old[0] : str(newApp);
                String item = StringUtils.isEmpty(str(newItem)) ? old[1] : str(newItem);
                add(entryId, app, str(newEntity), item);
            }
        }
    }

    /**
     * 一个值、数组或集合转为列表
     */
    static Collection<?> values(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        // A null value becomes a one-element list holding null.
        return value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
    }

    private List<Long> entryIds(Object value) {
        List<Long> entryIds = new ArrayList<>();
        for (Object one : values(value)) {
            // Numbers are narrowed with longValue, and anything else goes through its string form.
            // A null or non-numeric value therefore throws NumberFormatException and stops the
            // run.
            Long entryId = one instanceof Number ? ((Number) one).longValue() : Long.valueOf(str(one));
            if (knownEntryIds.contains(entryId)) {
                entryIds.add(entryId);
            } else if (missingEntryIds.add(entryId)) {
                info.append(String.format(ResManager.loadKDString("管理员方案的策略分录不存在：%1$s。", "AdminSchemePermGrant_0",
                        "bos-mservice-permission", new Object[0]), entryId));
            }
        }
        return entryIds;
    }

    private void add(Long entryId, String app, String entity, String item) {
        Object[] params = {entryId, StringUtils.isBlank(app) ? BLANK_APP : app, entity, item};
        // The check and the insert share one params array, so the blank-app substitution applies
        // to both and a repeated combination matches its earlier insert.
        boolean exists = DB.query(DBRoute.permission, "select 1 from t_perm_adminscheme_perm where fentryid = ? "
                + "and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?", params, rs -> rs.next());
        if (!exists) {
            DB.execute(DBRoute.permission, "insert into t_perm_adminscheme_perm (fentryid, fbizappid, fentitytypeid, fpermitemid) "
                    + "values (?, ?, ?, ?)", params);
            added++;
        }
    }

    static String str(Object value) {
        // Null becomes the empty string, which the blank and empty checks then treat as "not
        // given".
        return value == null ? "" : value.toString();
    }
}
