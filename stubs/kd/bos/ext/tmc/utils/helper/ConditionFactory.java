// Stand-in for the platform class kd.bos.ext.tmc.utils.helper.ConditionFactory: evaluates a CRCondition (see its
// class comment for the shape) in memory, as the QFilter that FilterBuilder builds from it, over bare field names.
package kd.bos.ext.tmc.utils.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

public class ConditionFactory {

    private QFilter filter;

    public void init(CRCondition condition, String entityNumber) {
        FilterBuilder builder = new FilterBuilder(null, condition.getFilterCondition(), true);
        builder.buildFilter(true);
        filter = builder.getQFilter();
    }

    /** The distinct field names of the rows, in row order. */
    public List<String> getAllFields(CRCondition condition) {
        List<String> fields = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
            if (!fields.contains(row.getFieldName())) {
                fields.add(row.getFieldName());
            }
        }
        return fields;
    }

    /** A flat object holding src.get(field) under each field name (dotted names kept literally). */
    public DynamicObject convertToPlainObject(DynamicObject src, List<String> fields) {
        DynamicObjectType type = new DynamicObjectType("PlainObject");
        DynamicObject obj = new DynamicObject(type, true);
        for (String field : fields) {
            DynamicSimpleProperty prop = new DynamicSimpleProperty(field, Object.class, null);
            type.registerSimpleProperty(prop);
            prop.setValueFast(obj, src.get(field));
        }
        return obj;
    }

    /** The condition tested on obj.get(fieldName); false when the factory was not initialised. */
    public boolean isMatchCondition(DynamicObject obj) {
        return filter != null && filter.test(obj::get);
    }
}
