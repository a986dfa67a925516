// Stand-in for the host platform: the event center's caches of events and subscriptions, by event group.
package kd.bos.bec.engine.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 事件中心缓存。事件分组为事件编码第一个点之前的部分（没有点时为 defaultGroup）。
 * 分组的事件和订阅在首次读取时从事件表、订阅表加载，清除后下次读取时重新加载。
 */
public class EvtCacheHelper {

    private static final Map<String, Map<String, String>> EVENTS = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, List<String>>> SUBSCRIPTIONS = new ConcurrentHashMap<>();

    /**
     * 分组的事件：事件编码 -> 事件名称。
     */
    public static Map<String, String> getCacheEvent(String group) {
        return EVENTS.computeIfAbsent(group, key -> DB.query(DBRoute.workflow,
            "SELECT fnumber, fname FROM t_evt_event ORDER BY fid", rs -> {
                Map<String, String> events = new LinkedHashMap<>();
                while (rs.next()) {
                    if (key.equals(group(rs.getString(1)))) {
                        events.put(rs.getString(1), rs.getString(2));
                    }
                }
                return events;
            }));
    }

    /**
     * 分组的订阅：事件编码 -> 订阅编码。
     */
    public static Map<String, List<String>> getCacheSubscriptionMap(String group) {
        return SUBSCRIPTIONS.computeIfAbsent(group, key -> DB.query(DBRoute.workflow,
            "SELECT feventnumber, fnumber FROM t_evt_subscription ORDER BY fid", rs -> {
                Map<String, List<String>> subscriptions = new LinkedHashMap<>();
                while (rs.next()) {
                    if (key.equals(group(rs.getString(1)))) {
                        subscriptions.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
                    }
                }
                return subscriptions;
            }));
    }

    /**
     * 清除分组的事件缓存。
     */
    public static void removeCacheEvent(String group) {
        EVENTS.remove(group);
    }

    /**
     * 清除各分组的事件缓存。
     */
    public static void removeCacheEventMap(List<String> groups) {
        groups.forEach(EVENTS::remove);
    }

    /**
     * 清除各分组的订阅缓存。
     */
    public static void removeCacheSubscriptionMap(List<String> groups) {
        groups.forEach(SUBSCRIPTIONS::remove);
    }

    private static String group(String eventNumber) {
        return eventNumber != null && eventNumber.contains(".") ? eventNumber.split("\\.")[0] : "defaultGroup";
    }
}
