// Stand-in for the host platform: one call made on each extension plugin.
package kd.bos.extplugin;

/**
 * 对一个扩展插件的调用。
 */
@FunctionalInterface
public interface PluginCall<T, R> {

    R call(T plugin);
}
