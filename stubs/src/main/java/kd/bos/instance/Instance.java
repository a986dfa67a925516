// Stand-in for the host platform: the running instance.
package kd.bos.instance;

/**
 * 当前实例。
 */
public class Instance {

    /**
     * 应用名，取系统属性 app.name。
     */
    public static String getAppName() {
        return System.getProperty("app.name", "bos-mservice-permission");
    }
}
