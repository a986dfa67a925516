// Stand-in for the host platform: the request's language.
package kd.bos.context;

/**
 * 请求语言。
 */
public enum RequestContextLang {
    zh_CN, zh_TW, en_US
}
