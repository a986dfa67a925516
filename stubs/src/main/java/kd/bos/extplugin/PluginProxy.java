// Stand-in for the host platform: the extension plugins registered under an interface.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 扩展插件代理：以 java.util.ServiceLoader 查找接口下登记的插件（META-INF/services），默认没有登记任何插件。
 */
public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(Class<T> type) {
        ServiceLoader.load(type).forEach(plugins::add);
    }

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(type);
    }

    /**
     * 依次调用每个插件，返回各自的结果（可为 null）；没有插件时返回空列表。列表可修改。
     */
    public <R> List<R> callReplaceIfPresent(PluginCall<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.call(plugin));
        }
        return results;
    }
}
