/*
 * Tests the event-center bindings behind user-group sync. createListenEvent registers an event for
 * an entity operation, subscribes the sync plugin to it and drops the subscription of an old
 * operation. deleteUsrGrpEventData releases the subscriptions of a group's sync rules. Each test
 * checks the workflow tables and the per-entity subscription cache in EvtCacheHelper, which must
 * match the tables after every call.
 */
package kd.bos.permission.service;

import static kd.bos.permission.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class EventCenterServiceTest {

    @AfterEach
    void clean() {
        DB.execute(DBRoute.workflow, "delete from t_evt_event");
        DB.execute(DBRoute.workflow, "delete from t_evt_subscription");
        DB.execute(DBRoute.permission, "delete from t_perm_usrgrpsync_rule");
        DB.execute(DBRoute.permission, "delete from t_perm_usrgrprel_ruleent");
    }

    @Test
    void createListenEventReplacesTheOldSubscriptionAndRefreshesTheCache() {
        // A null old operation only adds; the cache at once holds bos_user.submit.
        EventCenterService.createListenEvent("bos_user", "submit", null);
        assertEquals(Set.of("bos_user.submit"), EvtCacheHelper.getCacheSubscriptionMap("bos_user").keySet());

        // Swapping submit for save removes submit's subscription but keeps its event row.
        EventCenterService.createListenEvent("bos_user", "save", "submit");

        assertEquals(Set.of("bos_user.save"), EventCenterService.getSourceEntitySubscription("bos_user").keySet());
        // Event names join the entity and operation names, and the source is base.
        assertEquals(List.of("bos_user.submit|人员.提交|base", "bos_user.save|人员.保存|base"),
            rows("select fnumber, fname, fsource from t_evt_event order by fid"));
        // The subscription number is the event number plus ".executePlugin", linked to
        // bos_user.save.
        assertEquals(List.of("bos_user.save.executePlugin|人员.保存.自动同步|bos_user.save"),
            rows("select fnumber, fname, feventnumber from t_evt_subscription"));
        assertEquals(Map.of("bos_user.save", List.of("bos_user.save.executePlugin")),
            EvtCacheHelper.getCacheSubscriptionMap("bos_user"));

        // Repeating the same call adds no second event or subscription.
        EventCenterService.createListenEvent("bos_user", "save", "submit");

        assertEquals(2, rows("select fid from t_evt_event").size());
        assertEquals(1, rows("select fid from t_evt_subscription").size());
    }

    @Test
    void removingOnlyASubscriptionRefreshesTheCache() {
        // Two separate calls leave two subscriptions in the cache.
        EventCenterService.createListenEvent("bos_user", "save", null);
        EventCenterService.createListenEvent("bos_user", "submit", null);
        assertEquals(Set.of("bos_user.save", "bos_user.submit"), EvtCacheHelper.getCacheSubscriptionMap("bos_user").keySet());

        // Removing only submit's subscription still refreshes the cache, leaving bos_user.save
        // alone.
        EventCenterService.createListenEvent("bos_user", "save", "submit");
        assertEquals(Set.of("bos_user.save"), EvtCacheHelper.getCacheSubscriptionMap("bos_user").keySet());

        // Group 7's sync rule uses bos_user.save; no rule entry uses it, so deleting group 7's
        // data releases it and the cache empties.
        DB.execute(DBRoute.permission, "insert into t_perm_usrgrpsync_rule (fid, fusergroupid, fsourceentity, foper) values (1, 7, 'bos_user', 'save')");
        EventCenterService.deleteUsrGrpEventData(7L);
        assertEquals(Map.of(), EvtCacheHelper.getCacheSubscriptionMap("bos_user"));
    }

    @Test
    void onlyThisPluginsSubscriptionsAreFoundAndUnknownOperationsHaveNoName() {
        // An event whose subscription names another plugin class in its service config.
        DB.execute(DBRoute.workflow, "insert into t_evt_event (fid, fentity, fnumber) values (1, 'bos_user', 'bos_user.audit')");
        DB.execute(DBRoute.workflow, "insert into t_evt_subscription (fid, fevent, fserviceconfig) values (2, 1, '{\"class\":\"other.Plugin\"}')");

        // Subscriptions of other plugins are not returned.
        assertEquals(Map.of(), EventCenterService.getSourceEntitySubscription("bos_user"));
        // The operation name comes from the entity's operations; audit has none here, so the
        // result is null.
        assertEquals("保存", EventCenterService.getOperationName("bos_user", "save"));
        assertNull(EventCenterService.getOperationName("bos_user", "audit"));
    }

    @Test
    void deletingAGroupReleasesItsRulesSubscriptionOnceNoRuleEntryUsesIt() {
        // Group 7's rule and a rule entry under another record (fid 9) both use bos_user.save.
        DB.execute(DBRoute.permission, "insert into t_perm_usrgrpsync_rule (fid, fusergroupid, fsourceentity, foper) values (1, 7, 'bos_user', 'save')");
        DB.execute(DBRoute.permission, "insert into t_perm_usrgrprel_ruleent (fentryid, fid, fsrcentity, foper) values (1, 9, 'bos_user', 'save')");
        EventCenterService.createListenEvent("bos_user", "save", null);

        // Group 8 has no rule, and group 7's subscription is still used by the rule entry, so both
        // calls keep it.
        EventCenterService.deleteUsrGrpEventData(8L);
        EventCenterService.deleteUsrGrpEventData(7L);
        assertEquals(Set.of("bos_user.save"), EventCenterService.getSourceEntitySubscription("bos_user").keySet());

        // With the entry gone, deleting group 8 still removes nothing, as it owns no rule.
        DB.execute(DBRoute.permission, "delete from t_perm_usrgrprel_ruleent");
        EventCenterService.deleteUsrGrpEventData(8L);
        assertEquals(1, rows("select fid from t_evt_subscription").size());

        // Now group 7 releases the subscription, while its event row stays in place.
        EventCenterService.deleteUsrGrpEventData(7L);
        assertEquals(Map.of(), EventCenterService.getSourceEntitySubscription("bos_user"));
        assertEquals(List.of("bos_user.save"), rows("select fnumber from t_evt_event"));
    }
}
