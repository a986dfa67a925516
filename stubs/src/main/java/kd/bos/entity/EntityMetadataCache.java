// Stand-in for the host platform: entity metadata, read from the host's and the module's metadata files.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;

/**
 * 实体元数据。每个实体写作：
 * {"table": 表名, "pk": "主键字段 [string]", "fields": {属性: "字段 [类型]" 或 "字段 ref 实体" 或 分录}}，
 * 分录写作 {"table": 表名, "pk": 分录主键字段, "parent": 上级主键字段, "fields": {...}}。
 * 类型为 string（默认）、long、int、boolean（存 '1'/'0'）、date。
 * 引用的目标实体写作 "@属性" 时，目标实体为该对象此属性的值（如维度对象随维度类型而变），其主键为长整数。
 * 实体的操作可写作 "operations": [{"key": 操作标识, "name": {语言: 名称}}]。
 */
public class EntityMetadataCache {

    private static final String[] FILES = {"metadata/host.json", "metadata/permission.json"};

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private static final Map<String, List<Map<String, Object>>> OPERATIONS = new HashMap<>();

    static {
        for (String file : FILES) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                if (in == null) {
                    continue;
                }
                JSONObject entities = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField, Feature.AllowComment);
                for (String entity : entities.keySet()) {
                    JSONObject meta = entities.getJSONObject(entity);
                    String[] pk = meta.getString("pk") == null ? new String[]{"fid"} : meta.getString("pk").split("\\s+");
                    TYPES.put(entity, new MainEntityType(entity, meta.getString("table"), pk[0],
                        pk.length > 1 && "string".equals(pk[1]), props(meta.getJSONObject("fields"))));
                    List<Map<String, Object>> operations = new ArrayList<>();
                    JSONArray operationArray = meta.getJSONArray("operations");
                    if (operationArray != null) {
                        operationArray.forEach(operation -> operations.add((JSONObject) operation));
                    }
                    OPERATIONS.put(entity, operations);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * 实体的类型；没有该实体时抛出异常。
     */
    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName.startsWith("@")) {
            return new MainEntityType(entityName, null, null, false, new HashMap<>());
        }
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityName);
        }
        return type;
    }

    /**
     * 实体的操作，每项有 key（操作标识）和 name（语言 -> 名称）；没有该实体时抛出异常。
     */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        getDataEntityType(entityName);
        return OPERATIONS.get(entityName);
    }

    private static Map<String, Prop> props(JSONObject fields) {
        Map<String, Prop> props = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                JSONObject entry = (JSONObject) field.getValue();
                DynamicObjectType entryType = new DynamicObjectType(name, entry.getString("table"),
                    entry.getString("pk"), false, entry.getString("parent"), props(entry.getJSONObject("fields")));
                props.put(name, new Prop(name, null, Kind.ENTRY, null, entryType));
                continue;
            }
            String[] spec = field.getValue().toString().split("\\s+");
            if (spec.length == 3 && "ref".equals(spec[1])) {
                props.put(name, new Prop(name, spec[0], Kind.REF, spec[2], null));
            } else {
                props.put(name, new Prop(name, spec[0], spec.length > 1 ? Kind.valueOf(spec[1].toUpperCase()) : Kind.STRING, null, null));
            }
        }
        return props;
    }
}
