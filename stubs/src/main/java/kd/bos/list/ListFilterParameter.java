// Stand-in for the host platform: the filter of a list form.
package kd.bos.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 列表过滤：过滤条件与排序。
 */
public class ListFilterParameter {

    private final List<QFilter> qFilters;

    private final String orderBy;

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
