/*
 * Exercises UserAdmGrpService's static lookups of admin-group memberships and its IPermExt save
 * and delete hooks. Each test runs against rows from AdmGroupData.insert, and AdmGroupData.clean
 * runs after every test. Lookups are driven by GetUserAdmGrpReq objects in which each test fills
 * only the arguments it is checking. The hook tests change t_perm_useradmingroup with direct SQL,
 * then call the hook. They check three things: the operation logs read through TestSupport.logs,
 * AdmGroupData's cache flag and the per-user cancelled-form sets in FormConfigFactory.
 */
package kd.bos.permission.service.admingroup;

import static kd.bos.permission.TestSupport.compress;
import static kd.bos.permission.TestSupport.diff;
import static kd.bos.permission.TestSupport.logs;
import static kd.bos.permission.service.admingroup.AdmGroupData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.admingroup.UserAdmGrp;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.model.perm.user.PermUser;

class UserAdmGrpServiceTest {

    @BeforeEach
    void setUp() {
        AdmGroupData.insert();
    }

    @AfterEach
    void clean() {
        AdmGroupData.clean();
    }

    @Test
    void adminUserIdsWithAndWithoutFreelyAssignedUsers() {
        // With the flag true, group 101 yields users 11 and 12, and with false only 11, so the
        // flag decides whether user 12 counts. An empty group set returns an empty map, not null.
        assertEquals(Map.of(101L, Set.of(11L, 12L)), UserAdmGrpService.getAdmGrpUserIdSetMap(Set.of(101L), true));
        assertEquals(Map.of(101L, Set.of(11L)), UserAdmGrpService.getAdmGrpUserIdSetMap(Set.of(101L), false));
        assertEquals(Map.of(), UserAdmGrpService.getAdmGrpUserIdSetMap(Set.of(), true));
    }

    @Test
    void adminMapsByGroupAndByEntryNarrowedByPair() {
        // Only the group-number argument is set; G101 and G102 resolve to keys 101 and 102, and
        // group 101's set is checked to hold a membership for user 11.
        Map<Long, Set<UserAdmGrp>> byGroup = UserAdmGrpService.getUserAdmGrpSetMap(new GetUserAdmGrpReq(null, null, Set.of("G101", "G102"), null, null, null));
        assertEquals(Set.of(101L, 102L), byGroup.keySet());
        assertEquals(11L, byGroup.get(101L).iterator().next().getUserId());

        // Groups 101 and 102 with users 11 and 25 would match more, but the pair "101|11" cuts the
        // result to the single entry with id 1, so the pair set narrows the match.
        Map<Long, UserAdmGrp> byEntry = UserAdmGrpService.getUserAdmGrpMap(new GetUserAdmGrpReq(null, Set.of(101L, 102L), null, Set.of(11L, 25L), null, Set.of("101|11")));
        assertEquals(Set.of(1L), byEntry.keySet());
        // User number u25 alone resolves to group 102 only.
        assertEquals(Set.of(102L), UserAdmGrpService.getAdmGrpIdSet(new GetUserAdmGrpReq(null, null, null, null, Set.of("u25"), null)));
    }

    @Test
    void groupOrUserNumbersThatMatchNothingFindNoAdmins() {
        // Numbers that match nothing give empty results rather than null or an exception.
        assertEquals(Map.of(), UserAdmGrpService.getUserAdmGrpSetMap(new GetUserAdmGrpReq(null, null, Set.of("NO_GROUP"), null, null, null)));
        assertEquals(Set.of(), UserAdmGrpService.getAdmGrpIdSet(new GetUserAdmGrpReq(null, null, null, null, Set.of("NO_USER"), null)));
    }

    @Test
    void userAdmGrpDynArrWithinScheme() {
        // User 11's membership in group 101 appears under a second argument of 3 but not 1, so
        // that argument restricts which rows count.
        assertEquals(1, UserAdmGrpService.getUserAdmGrpDynArr(11L, 3L).length);
        assertEquals(101L, UserAdmGrpService.getUserAdmGrpDynArr(11L, 3L)[0].getLong("usergroup_id"));
        assertEquals(0, UserAdmGrpService.getUserAdmGrpDynArr(11L, 1L).length);
    }

    @Test
    void addUserPickerLeavesOutAdminsForbiddenDisabledAndOtherAdminTypes() {
        Map<Long, Set<PermUser>> users = UserAdmGrpService.getAdmGrpAddUserF7Map(Set.of(101L));
        assertEquals(Map.of(101L, Set.of(user(12L), user(13L), user(20L))), users);
        assertEquals(Map.of(), UserAdmGrpService.getAdmGrpAddUserF7Map(Set.of()));

        // With a null second argument, the returned parameter opens bos_user with the
        // isOrgBaseAdmin flag and exactly four list filters.
        ListShowParameter lsp = UserAdmGrpService.getAdmGrpAddUserF7LspMap(Set.of(101L), null).get(101L);
        assertEquals("bos_user", lsp.getBillFormId());
        assertEquals(Boolean.TRUE, lsp.getCustomParam("isOrgBaseAdmin"));
        assertEquals(4, lsp.getListFilterParameter().getQFilters().size());
    }

    @Test
    void afterSaveAndAfterDeleteLogEachChangedGroupWithItsOwnAdminsCloseTheirFormsAndClearCaches() throws Exception {
        // The service is fetched by name from the factory, so the hook is tested as registered
        // rather than through a direct constructor.
        IPermExt service = (IPermExt) PermServiceFactory.getService("UserAdmGrpService");
        // Adds entry 4 (user 20 into group 101) and entry 5 (user 13 into group 102) outside the
        // service, so the save hook sees them as newly saved.
        DB.execute(DBRoute.permission, "insert into t_perm_useradmingroup (fid, fusergroupid, fuserid) values (4, 101, 20), (5, 102, 13)");
        // Emptied first so that the "*" checked below can only come from this save.
        List.of(13L, 20L).forEach(userId -> FormConfigFactory.cancelled(userId).clear());
        assertTrue(service.afterMainEntitySave(AdmGroupData.req(new PermOperationReq(), Set.of("4", "5"), null, null)).isOk());
        assertTrue(AdmGroupData.cacheCleared());
        assertTrue(FormConfigFactory.cancelled(13L).contains("*") && FormConfigFactory.cancelled(20L).contains("*"));
        // Each changed group gets its own log naming the added user and the affected users; for
        // example, entry 4 gives 101:20:["20"].
        assertEquals(List.of("101:20:[\"20\"]", "102:13:[\"13\"]"), changes("addUserAdmGrp", logs()));

        // The snapshot is taken while entries 4 and 5 still exist, because after the delete
        // afterDel can learn about them only from this compressed value.
        String pre = compress(UserAdmGrpService.getUserAdmGrpSetMap(new GetUserAdmGrpReq(Set.of("4", "5"), null, null, null, null, null)));
        DB.execute(DBRoute.permission, "delete from t_perm_useradmingroup where fid in (4, 5)");
        // Refilled so that a false cacheCleared afterwards shows afterDel left the cache in place.
        AdmGroupData.fillCache();
        assertTrue(service.afterDel(AdmGroupData.req(new PermOperationReq(), Set.of("4", "5"), pre, "0")).isOk());
        assertFalse(AdmGroupData.cacheCleared());
        // The first two logs are the add logs from the save above, so only the last two are the
        // delete logs.
        assertEquals(List.of("101:20:[\"20\"]", "102:13:[\"13\"]"), changes("delUserAdmGrp", logs().subList(2, 4)));
    }

    @Test
    void unchangedGroupOrEmptyIdsWriteNothing() throws Exception {
        IPermExt service = (IPermExt) PermServiceFactory.getService("UserAdmGrpService");
        // The snapshot matches entry 1's current state, so the save hook sees no change.
        String pre = compress(UserAdmGrpService.getUserAdmGrpSetMap(new GetUserAdmGrpReq(Set.of("1"), null, null, null, null, null)));
        assertTrue(service.afterMainEntitySave(AdmGroupData.req(new PermOperationReq(), Set.of("1"), pre, null)).isOk());
        assertTrue(service.afterDel(AdmGroupData.req(new PermOperationReq(), Set.of(), pre, null)).isOk());
        assertFalse(AdmGroupData.cacheCleared());
        // Neither the unchanged save nor the delete with no ids writes a log.
        assertEquals(0, logs().size());
    }

    /** Each log as "group:changed user:the users it lists", sorted. */
    private static List<String> changes(String key, List<JSONObject> logs) {
        // Only the first element of the key's array is read, so each log is expected to carry one
        // changed user; sorting makes the result independent of log order.
        return logs.stream().map(log -> log.getString("op_item_id") + ":" + diff(log).getJSONArray(key).getJSONObject(0).getLong("userId")
            + ":" + diff(log).getJSONArray("influenUserIdSet")).sorted().collect(Collectors.toList());
    }
}
