// Stand-in for the host platform: hands out the implementation of a service interface.
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务工厂：实现由 java.util.ServiceLoader 按接口找到（META-INF/services），每个接口一个实例。
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(SERVICES.computeIfAbsent(clazz, key -> ServiceLoader.load(key).findFirst()
            .orElseThrow(() -> new IllegalStateException("no implementation of " + key.getName()))));
    }
}
