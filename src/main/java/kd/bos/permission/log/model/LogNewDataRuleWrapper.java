/*
 * Collects the app and entity pairs that a role's data rule plan touches, in insertion order. It
 * exposes them either as the live list of one-entry maps or as a fresh, deduplicated set of
 * "app|entity" strings.
 */
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 角色数据规则方案的日志信息：方案涉及的应用与实体
 */
public class LogNewDataRuleWrapper {

    private final List<Map<String, String>> newDRAppEntityList = new ArrayList<>(8);

    /**
     * 加入一个应用与实体
     */
    public void addAppEntity(String appId, String entityNumber) {
        // Each pair gets its own immutable single-entry map, so the same app id can appear in
        // several entries without overwriting earlier ones.
        newDRAppEntityList.add(Collections.singletonMap(appId, entityNumber));
    }

    /**
     * 应用与实体，每项为 {应用id: 实体编码}
     */
    public List<Map<String, String>> getNewDRAppEntityList() {
        return newDRAppEntityList;
    }

    /**
     * 应用与实体，每项为 "应用id|实体编码"
     */
    public Set<String> getNewDRAppEntitySet() {
        Set<String> set = new LinkedHashSet<>(8);
        // The order follows insertion and duplicates collapse; for example, adding ("a","e") twice
        // yields a single "a|e".
        newDRAppEntityList.forEach(m -> m.forEach((app, entity) -> set.add(app + "|" + entity)));
        return set;
    }
}
