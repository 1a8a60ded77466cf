/*
 * Loads members from "cff_member" for a set of dimension ids and groups them by their owning
 * dimension id. Members are loaded whether or not they are enabled.
 */
package kd.tmc.cff.business.repository;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DimMemberRepository {

    /**
     * 根据维度查询所有的成员
     *
     * @param dimensionIds - 维度ID
     */
    public static Map<Long, List<DynamicObject>> queryDimMemberByDimesion(Collection<Long> dimensionIds) {
        if (EmptyUtil.isEmpty(dimensionIds)) {
            // Returns a new mutable HashMap for empty input, unlike the immutable empty results
            // elsewhere.
            return new HashMap<>(0);
        }
        // 不区分可用或不可用
        QFilter qFilter = new QFilter("dimension", "in", dimensionIds);
        Map<Object, DynamicObject> memberArrMap = TmcDataServiceHelper.loadFromCache("cff_member", qFilter.toArray());
        Map<Long, List<DynamicObject>> map = memberArrMap.values().stream()
                .collect(Collectors.groupingBy(item -> item.getLong("dimension.id")));

        // 没有维度成员, 返回值map就没有下面的kv, 会变成空指针, 我们初始化赋值, 返回空数组
        dimensionIds.forEach(d -> map.putIfAbsent(d, Collections.emptyList()));
        return map;
    }
}
