// Stand-in for the platform class kd.bos.entity.filter.FilterCondition: the filter rows of a condition.
// JSON shape: see CRCondition.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    /**
     * The rows split at each row whose logic is "or": the condition is the OR of these groups, each group the
     * AND of its rows (AND binds tighter than OR). Shared by FilterBuilder and CRCondition.
     */
    public List<List<SimpleFilterRow>> toOrGroups() {
        List<List<SimpleFilterRow>> groups = new ArrayList<>();
        for (SimpleFilterRow row : filterRow) {
            if (groups.isEmpty() || "or".equalsIgnoreCase(row.getLogic())) {
                groups.add(new ArrayList<>());
            }
            groups.get(groups.size() - 1).add(row);
        }
        return groups;
    }
}
