// Stand-in for the host platform: a text in several languages.
package kd.bos.dataentity.entity;

/**
 * 多语言文本。
 */
public interface ILocaleString {
}
