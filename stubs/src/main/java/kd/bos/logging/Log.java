// Stand-in for the host platform: its logging facade.
package kd.bos.logging;

/**
 * 日志接口，占位符写作 {}。
 */
public interface Log {

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void warn(Throwable t);

    void warn(String format, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);
}
