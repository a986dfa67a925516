// Stand-in for the host platform: a form page's cache.
package kd.bos.form;

/**
 * 页面缓存。
 */
public interface IPageCache {
}
