// Stand-in for the platform class kd.bos.entity.filter.FilterBuilder: turns the rows of a FilterCondition (see
// CRCondition for the shape) into one QFilter, resolving entry prefixes and date values from the entity metadata
// (a null type: field names kept as written).
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.MemoryStore;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignored) {
        this.type = type;
        this.condition = condition;
    }

    /** OR of the row groups, each the AND of its rows; no rows gives the always-true filter "1" = 1. */
    public void buildFilter(boolean ignored) {
        Map<String, String> entryOfField = entryOfField();
        QFilter result = null;
        for (List<SimpleFilterRow> group : condition.toOrGroups()) {
            QFilter groupFilter = null;
            for (SimpleFilterRow row : group) {
                String field = row.getFieldName();
                String prefix = entryOfField.get(field.split("\\.")[0]);
                QFilter f = new QFilter(prefix == null ? field : prefix + "." + field,
                        row.getCompareType().toLowerCase(), value(field, row.getValue()));
                groupFilter = groupFilter == null ? f : groupFilter.and(f);
            }
            result = result == null ? groupFilter : result.or(groupFilter);
        }
        qFilter = result == null ? new QFilter("1", "=", 1) : result;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** Entry key of each field that an entry declares and the main entity does not (link entries skipped). */
    private Map<String, String> entryOfField() {
        Map<String, String> map = new HashMap<>();
        if (type == null) {
            return map;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getKey().equals(type.getName()) || e.getValue() instanceof LinkEntryType) {
                continue;
            }
            for (String field : e.getValue().getFields().keySet()) {
                if (!type.getFields().containsKey(field)) {
                    map.put(field, e.getKey());
                }
            }
        }
        return map;
    }

    /**
     * JSON values as the store compares them: fractions as BigDecimal, "yyyy-MM-dd[ HH:mm:ss]" strings as dates
     * unless the metadata declares the field as a non-date.
     */
    private Object value(String field, Object value) {
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(value(field, v)));
            return list;
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        Object date = value instanceof String ? MemoryStore.parseDate((String) value) : null;
        Object prop = type == null ? null : type.getAllFields().get(field);
        if (date != null && (prop == null || prop instanceof DateProp)) {
            return date;
        }
        return value;
    }
}
