// Stand-in for the host platform: the current request, read from system properties.
package kd.bos.context;

/**
 * 请求上下文：当前用户、组织、语言和客户端信息。
 * 系统属性 ctx.user.id、ctx.org.id、ctx.lang、ctx.account.id、ctx.client、ctx.ip 可改默认值。
 */
public class RequestContext {

    /**
     * One process-wide context from system properties, unlike the platform, which keeps one per
     * request thread.
     */
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public String getUserId() {
        return System.getProperty("ctx.user.id", "1");
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("ctx.org.id", "100000"));
    }

    public RequestContextLang getLang() {
        return RequestContextLang.valueOf(System.getProperty("ctx.lang", "zh_CN"));
    }

    public String getAccountId() {
        return System.getProperty("ctx.account.id", "permission");
    }

    public String getClient() {
        return System.getProperty("ctx.client", "web");
    }

    public String getLoginIP() {
        return System.getProperty("ctx.ip", "127.0.0.1");
    }
}
