/*
 * Keeps event-center subscriptions for user-group sync in step with the operation a sync rule
 * listens to on a source entity. getSourceEntitySubscription finds the subscriptions bound to the
 * UgStdEvtListenPlugin class, keyed by event number. deleteSubscription drops the one for an old
 * operation once no rule row uses it. createListenEvent reuses or creates the evt_event for the
 * new operation and adds a subscription through createSubscription. Each path that changes
 * subscriptions collects their ids in one list and ends with eventCacheHandle, which clears and
 * refills the event caches per group.
 */
package kd.bos.permission.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 事件中心服务
 */
public class EventCenterService {

    private static final Log logger = LogFactory.getLog(EventCenterService.class);




    /**
     * 用户组删除事件处理
     * @param userGroupId 用户组Id
     */
    public static void deleteUsrGrpEventData(Long userGroupId) {

        // The sync rule bound to this group is read from cache; without one there is no
        // subscription to drop.
        DynamicObject syncRule = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_usrgrpsync_rule",
                new QFilter[]{
                        new QFilter("usergroup", "=", userGroupId)
                });
        if(syncRule==null){
            return;
        }
        // The rule's entity number and operation key give the event number entity.operation that
        // deleteSubscription looks for; it still removes nothing while t_perm_usrgrprel_ruleent
        // holds a row for that pair.
        String entityNum = syncRule.getString("source_entity.number");
        String operation = syncRule.getString("oper");

        Map<String, Long[]> existOperation = getSourceEntitySubscription(entityNum);
        Set<String> existOperationNum = existOperation.keySet();
        List<Long> updateCacheIds = new ArrayList<Long>(10);

        deleteSubscription(entityNum, operation, existOperation, existOperationNum, updateCacheIds);

        eventCacheHandle(updateCacheIds);
    }


    /**
     * 创建要侦听的事件
     * @param sourceNum  源实体
     * @param newOperationKey 新侦听的操作
     * @param oldOperationKey 老侦听的操作
     */

    public static void createListenEvent(String sourceNum, String newOperationKey, String oldOperationKey) {

        //操作未修改，直接退出
        if (newOperationKey.equals(oldOperationKey)) {
            return;
        }

        // Collects the ids of both the removed old subscription and the new one for the cache
        // refresh; deleteSubscription has already cleared the removed one's group.
        List<Long> updateCacheIds = new ArrayList(10);

        //老操作的订阅需要删除
        Map<String, Long[]> existOperation = getSourceEntitySubscription(sourceNum);
        Set<String> existOperationNum = existOperation.keySet();
        // Runs before the new event is checked so a changed operation first releases its old
        // subscription; existOperationNum is a live key view of the map loaded just above.
        deleteSubscription(sourceNum, oldOperationKey, existOperation, existOperationNum, updateCacheIds);

        //事件处理
        String eventNum = sourceNum + "." + newOperationKey;
        // The key set was read before the deletion and holds only subscriptions bound to the
        // plugin. A match means the new operation is already subscribed, and the method returns
        // without calling eventCacheHandle. Example: sourceNum bos_user and key save give
        // bos_user.save.
        if (existOperationNum.contains(eventNum)) {
            return;
        }

        //加载已经存在的事件, 格式为FORMID.OPERATIONKEY
        DynamicObject[] events = BusinessDataServiceHelper.load("evt_event", "id,number",
                new QFilter[]{
                        new QFilter("entity", "=", sourceNum)
                });
        // Maps each stored event number of the entity to its id, so an existing event for the new
        // operation is reused and not created twice.
        Map<String, Long> existEventNum = new HashMap(16);
        for (DynamicObject event : events) {
            Long id = event.getLong("id");
            String number = event.getString("number");
            existEventNum.put(number, id);
        }

        //读取实体名称和操作名称信息
        DynamicObject sourceEntity = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_entityobject",
                "id,number,name",
                new QFilter[]{
                        new QFilter("number", "=", sourceNum)
                });

        // Both parts are display names. getOperationName returns null when the key is not among
        // the entity's operations, and string concatenation then writes the text null into the
        // event name.
        String entityName = sourceEntity.getString("name");
        String operationName = getOperationName(sourceNum, newOperationKey);
        // The app id becomes the source of a newly created event.
        String appId = BizAppServiceHelp.getAppIdByFormNum(sourceNum);
        String eventName = entityName + "." + operationName;
        Long eventId;
        //事件不存在，则进行创建
        if (existEventNum.containsKey(eventNum)) {
            eventId = existEventNum.get(eventNum);
        } else {
            Object[] eventInfo = createEvent(sourceNum, appId, operationName, newOperationKey, eventNum, eventName);
            // Only the id is used from the id and number pair that createEvent returns.
            eventId = (Long) eventInfo[0];
        }

        //创建订阅
        Long subscriptionId = createSubscription(eventId, eventNum, eventName);

        // The new subscription id joins any id removed above, so a single cache refresh covers
        // both.
        updateCacheIds.add(subscriptionId);

        //更新缓存
        eventCacheHandle(updateCacheIds);

    }

    /**
     * Removes this plugin's subscription for the old operation. It acts only when the old key is
     * non-empty, its event number is in existOperation, and t_perm_usrgrprel_ruleent has no row
     * for the entity and operation. The removed id is appended to updateCacheIds, and the
     * subscription cache of the entity's group is cleared, as the removed id no longer loads. The
     * event record itself is kept.
     */
    public static void deleteSubscription(String sourceNum, String oldOperationKey, Map<String, Long[]> existOperation, Set<String> existOperationNum, List<Long> updateCacheIds) {
        //要删除 加载已经存在的订阅事件,格式为FORMID.OPERATIONKEY
        String oldEventNum = sourceNum + "." + oldOperationKey;

        //旧操作不存在订阅，不需要处理
        if (StringUtils.isNotEmpty(oldOperationKey) && existOperationNum.contains(oldEventNum)) {
            // 判断该操作是否仍被用户组同步规则使用
            String sql = " SELECT count(1) FROM t_perm_usrgrprel_ruleent WHERE fsrcentity = ? and foper = ? ";
            // The handler returns the count from the first row, or 0 when the query yields no row.
            int count = DB.query(DBRoute.permission, sql, new Object[]{sourceNum, oldOperationKey},
                    (ResultSet rs) -> {
                        int result = 0;
                        if (rs.next()) {
                            return rs.getInt(1);
                        }
                        return result;
                    });
            // 没有使用时才删除
            if (count == 0) {
                // Index 1 of the pair from getSourceEntitySubscription is the subscription id;
                // index 0 is the event id.
                Long subscriptionId = existOperation.get(oldEventNum)[1];
                updateCacheIds.add(subscriptionId);
                DeleteServiceHelper.delete("evt_subscription", new QFilter[]{new QFilter("id", "=", subscriptionId)});
                // Clears by entity number, which is the group eventCacheHandle derives from
                // entity.operation when the entity number itself has no dot.
                EvtCacheHelper.removeCacheSubscriptionMap(List.of(sourceNum));
            }
        }
    }


    /**
     * Returns a map from event number to event id and subscription id for the entity's
     * subscriptions whose service config names UgStdEvtListenPlugin. That is the class
     * createSubscription writes, so subscriptions of other services are ignored. If one event
     * number has several such rows, the last row read wins. This query uses the workflow route,
     * while the rule-usage count uses the permission route.
     */
    public static Map<String, Long[]> getSourceEntitySubscription(String sourceNum) {

        String sql = " SELECT a.fid event_id, a.fnumber, b.fid subscription_id FROM t_evt_event a INNER JOIN t_evt_subscription b ON a.fid = b.fevent WHERE a.fentity = ? AND b.fserviceconfig LIKE '%kd.bos.permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin%' ";
        return DB.query(DBRoute.workflow, sql, new Object[]{sourceNum}, new ResultSetHandler<Map<String, Long[]>>() {
            public Map<String, Long[]> handle(ResultSet rs) throws Exception {
                Map<String, Long[]> result = new HashMap<>(16);
                while (rs.next()) {
                    result.put(rs.getString(2), new Long[]{rs.getLong(1), rs.getLong(3)});
                }
                return result;
            }
        });
    }

    /**
     * The group is the text before the first dot of the event number, or "defaultGroup" when there
     * is no dot. For example, "bos_user.save" gives the group "bos_user". Ids of subscriptions
     * already deleted match no row here; deleteSubscription clears their group itself.
     */
    public static void eventCacheHandle(List<Long> ids) {
        DynamicObject[] savedSubscriptions = BusinessDataServiceHelper.load("evt_subscription",
                "eventnumber",
                new QFilter[]{new QFilter("id", "in", ids)});

        Map<String, List<String>> needCachedEvtNums = new HashMap();
        List<String> groupNumList = new ArrayList(16);
        for (DynamicObject subscription : savedSubscriptions) {
            String evtNumber = subscription.getString("eventnumber");
            String groupNumber;
            if (evtNumber.contains(".")) {
                // Example: bos_user.audit gives bos_user; a number with more dots still keeps only
                // the first segment.
                groupNumber = evtNumber.split("\\.")[0];
            } else {
                groupNumber = "defaultGroup";
            }
            List<String> groupEvtNums = needCachedEvtNums.computeIfAbsent(groupNumber, k -> new ArrayList<>());
            groupEvtNums.add(evtNumber);
            // Clearing per group drops stale cached events before the numbers are added back
            // below. groupNumList gets one entry per subscription, so a group can appear more than
            // once.
            EvtCacheHelper.removeCacheEvent(groupNumber);
            groupNumList.add(groupNumber);
        }
        EvtCacheHelper.removeCacheSubscriptionMap(groupNumList);
        EvtCacheHelper.removeCacheEventMap(groupNumList);
        // The workflow distributed cache is scoped by account with keys such as
        // account.evt.cacheEvent.bos_user. Each group's event numbers are added to its set with
        // Integer.MAX_VALUE as the timeout argument.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy(true, true));
        StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
        for (Map.Entry<String, List<String>> entry : needCachedEvtNums.entrySet()) {
            String cacheKey = String.format("%s.%s", sb, entry.getKey());
            cache.addToSet(cacheKey, entry.getValue().toArray(new String[0]), Integer.MAX_VALUE);
        }


    }


    /**
     * Builds and saves a subscription numbered eventNum.executePlugin that calls the executePlugin
     * service, with the UgStdEvtListenPlugin class in its serviceconfig;
     * getSourceEntitySubscription matches on that class name later. The name appends a localized
     * suffix to the event name, and the primary key read after the save is returned.
     */
    private static Long createSubscription(Long eventId, String eventNum, String eventName) {

        DynamicObject opEventSubscrpObj = BusinessDataServiceHelper.newDynamicObject("evt_subscription");
        opEventSubscrpObj.set("event", eventId);
        opEventSubscrpObj.set("service", 904236026388547584L);
        opEventSubscrpObj.set("number", eventNum + ".executePlugin");
        opEventSubscrpObj.set("eventnumber", eventNum);
        opEventSubscrpObj.set("isconcurrent", "1");
        opEventSubscrpObj.set("status", "1");
        opEventSubscrpObj.set("errorstrategy", "retry");
        opEventSubscrpObj.set("servicenumber", "executePlugin");
        opEventSubscrpObj.set("name", eventName + ResManager.loadKDString(".自动同步",
                "EventCenterService_0", "bos-mservice-permission", new Object[0]));
        opEventSubscrpObj.set("ispreinsdata", "0");
        opEventSubscrpObj.set("ismodified", "1");
        opEventSubscrpObj.set("serviceconfig",
                "{\"scriptid\":\"\",\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"base\\\",\\\"class\\\":\\\"kd.bos.permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin\\\"}\"}");

        SaveServiceHelper.save(ArrayUtils.toArray(opEventSubscrpObj));

        Long subscriptionId = (Long) opEventSubscrpObj.getPkValue();

        return subscriptionId;
    }

    /**
     * Saves a new cosmic operate event whose number and numberview are both entity.operation, the
     * form that createListenEvent and getSourceEntitySubscription key on. The event name also
     * serves as its description.
     */
    private static Object[] createEvent(String entityNum, String appId, String operationName, String operationKey, String eventNum, String eventName) {

        //事件信息
        DynamicObject opEventObj = BusinessDataServiceHelper.newDynamicObject("evt_event");
        opEventObj.set("type", "cosmic");
        opEventObj.set("entity", entityNum);
        opEventObj.set("source", appId);
        opEventObj.set("operation", operationName);
        opEventObj.set("opernumber", operationKey);
        opEventObj.set("scene", "operate");
        opEventObj.set("numberview", eventNum);
        opEventObj.set("number", eventNum);
        opEventObj.set("name", eventName);
        opEventObj.set("description", eventName);
        opEventObj.set("status", "1");
        opEventObj.set("ismodified", "1");
        opEventObj.set("ispreinsdata", "0");

        SaveServiceHelper.save(ArrayUtils.toArray(opEventObj));

        //返回生成后的事件Id和事件Number
        return new Object[]{opEventObj.getPkValue(), opEventObj.getString("number")};
    }

    /**
     * Scans the entity's operation metadata for the entry whose key matches. Its name map is
     * round-tripped through JSON into a LocaleString and turned into text with toString. Returns
     * null when the key is empty or no entry matches.
     */
    public static String getOperationName(String entityNum, String operationKey) {
        String operationName = null;
        List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(entityNum);
        if (StringUtils.isNotEmpty(operationKey)) {
            for (Map<String, Object> operationInfo : operationList) {
                String key = (String) operationInfo.get("key");
                if (key.equals(operationKey)) {
                    Map operationNameMap = (Map) operationInfo.get("name");
                    LocaleString operationLocaleName = (LocaleString) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap), LocaleString.class);
                    operationName = operationLocaleName.toString();
                    break;
                }
            }
        }

        return operationName;
    }
}
