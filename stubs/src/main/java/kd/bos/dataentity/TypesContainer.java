// Stand-in for the host platform: creates and keeps one instance per class name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 类型容器：按类名反射创建单例。
 */
public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new KDException(e instanceof Exception ? (Exception) e : null,
                    new ErrorCode("bos.typescontainer", "cannot create " + name + ": " + e));
            }
        });
    }
}
