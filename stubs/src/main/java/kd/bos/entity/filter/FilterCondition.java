// Stand-in for the host platform: a filter condition as a list editor saves it (JSON bean).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * 过滤条件：若干过滤行。
 */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
