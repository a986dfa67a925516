// Stand-in for the host platform: the filter of a list form.
package kd.bos.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 列表过滤：过滤条件。排序只影响列表显示，这里不记。
 */
public class ListFilterParameter {

    private final List<QFilter> qFilters;

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
