/*
 * Tests AdmGrpOrgAddUserService, which manages the users freely assigned to admin groups in
 * t_perm_admingroupadduser. The tests cover its lookup maps, the has-permission query, the user
 * pickers, batch save through saveByAdmGrp, and the IPermExt save and delete hooks. Setup layers
 * two extra links on AdmGroupData, so group 101 holds users 12 and 13 and group 102 holds user 12.
 * The hook tests compare the pre-change map passed in against the table, and they check the
 * per-group logs and the cache flag from AdmGroupData.
 */
package kd.bos.permission.service.admingroup;

import static kd.bos.permission.TestSupport.compress;
import static kd.bos.permission.TestSupport.diff;
import static kd.bos.permission.TestSupport.logs;
import static kd.bos.permission.TestSupport.rows;
import static kd.bos.permission.service.admingroup.AdmGroupData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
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
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AdmGrpOrgAddUserServiceTest {

    private static final String ROWS = "select fusergroupid, fuserid from t_perm_admingroupadduser order by fusergroupid, fuserid";

    @BeforeEach
    void setUp() {
        AdmGroupData.insert();
        // Entries 2 and 3 join entry 1 from AdmGroupData, giving 101 users 12 and 13 and giving
        // 102 user 12.
        DB.execute(DBRoute.permission, "insert into t_perm_admingroupadduser (fid, fusergroupid, fuserid) values (2, 101, 13), (3, 102, 12)");
    }

    @AfterEach
    void clean() {
        AdmGroupData.clean();
    }

    @Test
    void freelyAssignedMapsByGroupByEntryAndByGroupNumber() {
        // Asking only for group 101 returns only that key, with both of its users.
        Map<Long, Set<AdmGrpOrgAddUser>> byGroup = AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap(new GetAdmGrpOrgAddUserReq(Set.of(101L)));
        assertEquals(Set.of(12L, 13L), userIds(byGroup.get(101L)));
        assertEquals(Set.of(101L), byGroup.keySet());

        // Filters by group ids, user ids and group|user keys at once; entries 2 and 3 match, while
        // entry 1 (101|12) is not among the keys.
        Map<Long, AdmGrpOrgAddUser> byEntry = AdmGrpOrgAddUserService.getAdmGrpOrgAddUserMap(
            new GetAdmGrpOrgAddUserReq(null, Set.of(101L, 102L), null, Set.of(12L, 13L), null, Set.of("101|13", "102|12")));
        assertEquals(Set.of(2L, 3L), byEntry.keySet());
        // An unknown group number is left out of the result rather than mapped to an empty set.
        assertEquals(Map.of("G101", Set.of(12L, 13L)), AdmGrpOrgAddUserService.getAdmGrpUserIdSetMap(Set.of("G101", "NOPE")));
    }

    @Test
    void hasPermForKnownGroupsAndNoneForAnUnknownOne() {
        // The set is mutable because the call below is shown to remove the 0 from it in place.
        Set<Long> groupIds = new HashSet<>(List.of(101L, 999L, 0L));
        Map<Long, AdmGrpHasPermResp> resp = AdmGrpOrgAddUserService.getAdmGrpHasPerm(groupIds);
        assertFalse(resp.get(101L).isHasAllOrgAddUser());
        assertEquals(Set.of(12L, 13L), userIds(resp.get(101L).getOrgAddUserSet()));
        // Unknown group 999 gets no entry at all.
        assertNull(resp.get(999L));
        assertEquals(Set.of(101L, 999L), groupIds);
        // A set holding only 0 yields an empty map.
        assertEquals(Map.of(), AdmGrpOrgAddUserService.getAdmGrpHasPerm(new HashSet<>(List.of(0L))));
    }

    @Test
    void userPickersCarryTheirFilters() {
        // The picker opens bos_user with all external user types allowed, the org-base-admin flag
        // set and exactly one list filter.
        ListShowParameter lsp = AdmGrpOrgAddUserService.getUserF7LspMap(null, Set.of(21L));
        assertEquals("bos_user", lsp.getBillFormId());
        assertEquals("all", lsp.getCustomParam("externalUserType"));
        assertEquals(Boolean.TRUE, lsp.getCustomParam("isOrgBaseAdmin"));
        assertEquals(1, lsp.getListFilterParameter().getQFilters().size());

        Set<PermUser> users = AdmGrpOrgAddUserService.orgAddUserF7AddRange(Set.of(20L));
        // Users 11, 12, 13, 24 and 25 are offered. The passed user 20, the forbidden 21 and the
        // disabled 23 are left out, while external user 24 stays.
        assertEquals(Set.of(user(11L), user(12L), user(13L), user(24L), user(25L)), users);
    }

    @Test
    void saveByAdmGrpDeletesOnlyTheNamedPairsAndAddsThroughOperationsWithOrWithoutTheUserCache() {
        AdmGrpOperationReq req = new AdmGrpOperationReq();
        // Pair 102|13 does not exist, so only 101|12 is actually removed.
        req.setWillDelOrgAddUserMap(Map.of("101", Set.of(link(101L, 12L)), "102", Set.of(link(102L, 13L))));
        // The link filed under the empty key is not written, so user 21 never appears in the
        // table.
        req.setWillAddOrgAddUserMap(Map.of("101", Set.of(link(101L, 20L)), "102", Set.of(link(102L, 11L)), "", Set.of(link(101L, 21L))));
        GetBaseDataDynMapResp users = new GetBaseDataDynMapResp();
        // Only user 20 comes with a preloaded object; user 11 is still added without one.
        users.setUserDynMap(Map.of(20L, BusinessDataServiceHelper.loadSingleFromCache(20L, "bos_user")));
        req.setBaseDataDynMapResp(users);
        assertTrue(AdmGrpOrgAddUserService.saveByAdmGrp(req).isOk());
        assertEquals(List.of("101|13", "101|20", "102|11", "102|12"), rows(ROWS));
    }

    @Test
    void afterSaveAndAfterDeleteReportEachGroupsChangedUsers() throws Exception {
        IPermExt service = (IPermExt) PermServiceFactory.getService("AdmGrpOrgAddUserService");
        DB.execute(DBRoute.permission, "insert into t_perm_admingroupadduser (fid, fusergroupid, fuserid) values (4, 101, 20)");
        // Entry 4 is inserted directly, and the hook receives its id with an empty pre-change map,
        // so everything found counts as added.
        assertTrue(service.afterMainEntitySave(AdmGroupData.req(new AdmGrpOperationReq(), Set.of("4"), compress(Map.of()), null)).isOk());
        assertTrue(AdmGroupData.cacheCleared());
        List<JSONObject> logs = logs();
        assertEquals(1, logs.size());
        // Logs are written per group, with the group id as the item id.
        assertEquals("101", logs.get(0).getString("op_item_id"));
        assertEquals(20L, diff(logs.get(0)).getJSONArray("addAdmGrpOrgAddUser").getJSONObject(0).getLongValue("userId"));
        assertTrue(diff(logs.get(0)).getJSONArray("delAdmGrpOrgAddUser").isEmpty());

        // The pre-change state of both groups is captured before entries 1 and 3 are deleted, so
        // afterDel can work out what was removed.
        String pre = compress(AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap(new GetAdmGrpOrgAddUserReq(Set.of(101L, 102L))));
        DB.execute(DBRoute.permission, "delete from t_perm_admingroupadduser where fid in (1, 3)");
        assertTrue(service.afterDel(AdmGroupData.req(new AdmGrpOperationReq(), Set.of("1", "3"), pre, null)).isOk());
        logs = logs();
        assertEquals(3, logs.size());
        // Logs 2 and 3 belong to the delete, one per group, and each removes user 12.
        Map<String, Long> removed = logs.subList(1, 3).stream().collect(Collectors.toMap(log -> log.getString("op_item_id"),
            log -> diff(log).getJSONArray("delAdmGrpOrgAddUser").getJSONObject(0).getLongValue("userId")));
        assertEquals(Map.of("101", 12L, "102", 12L), removed);
    }

    @Test
    void hooksNeedAnAdminGroupRequestAndSomeIds() {
        IPermExt service = (IPermExt) PermServiceFactory.getService("AdmGrpOrgAddUserService");
        PermOperationReq plain = new PermOperationReq();
        plain.setMainIdSet(Set.of("1"));
        // A plain PermOperationReq is rejected; the hook needs the admin-group request type.
        assertThrows(KDBizException.class, () -> service.afterMainEntitySave(plain));
        // An empty id set returns ok without clearing caches or writing logs.
        assertTrue(service.afterDel(AdmGroupData.req(new AdmGrpOperationReq(), Set.of(), null, null)).isOk());
        assertFalse(AdmGroupData.cacheCleared());
        assertEquals(0, logs().size());
    }

    private static AdmGrpOrgAddUser link(Long groupId, Long userId) {
        // Only the group and user ids are set, which is all the save and compare paths above need.
        return new AdmGrpOrgAddUser(null, groupId, null, null, userId, null, null, null);
    }

    private static Set<Long> userIds(Set<AdmGrpOrgAddUser> links) {
        return links.stream().map(AdmGrpOrgAddUser::getUserId).collect(Collectors.toSet());
    }
}
