/*
 * Builds an in-memory bitmap index over report data. Each new data id gets the next dense integer
 * index, and each dimension's MapNode records which indices carry each member. Queries take one
 * member per dimension, intersect the matching bitmaps and map the set bits back to data ids.
 */
package kd.tmc.cff.business.helper.index;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

/**
 * 报表数据索引查询器
 */
public class ReportDataIndexQueryMap<T> {


    //  维度-成员-数据位图 映射
    private Map<Long, MapNode> dimensionMap;

    private Map<T, Integer> dataIdToIdxMap;

    private List<T> dataIdList;


    private final int dataCnt;


    public ReportDataIndexQueryMap(int dataCnt) {
        this.dataCnt = dataCnt;
        this.dimensionMap = new HashMap<>(8);
        this.dataIdToIdxMap = new HashMap<>(dataCnt);
        this.dataIdList = new ArrayList<>(dataCnt);
    }


    public void addData(List<Long> dimList, List<Object> dimValList, T dataId) {

        for (int i = 0; i < dimList.size(); i++) {
            Long dimId = dimList.get(i);
            // dimValList must be at least as long as dimList and hold Long values, or the cast
            // fails.
            Long memberId = (Long) dimValList.get(i);
            addData(dimId, memberId, dataId);
        }
    }

    public void addData(Long dimensionId, Long memberId, T dataId) {
        MapNode mapNode = dimensionMap.computeIfAbsent(dimensionId, key -> new MapNode(dataCnt));

        // A data id keeps the same index across all dimensions, which is what lets combine
        // intersect bitmaps from different dimensions.
        Integer idx = dataIdToIdxMap.get(dataId);
        // 如果不存在，则为新数据
        if (idx == null) {

            dataIdList.add(dataId);
            idx = dataIdList.size() - 1;
            dataIdToIdxMap.put(dataId, idx);
        }

        mapNode.addData(memberId, idx);
    }

    public long getCardinality() {
        long cnt = 0;

        // Counts (dimension, member, data) entries, so three data ids under two dimensions give 6.
        // Re-adding the same triple sets a bit that is already set and adds nothing.
        for (MapNode value : dimensionMap.values()) {
            for (BitSet bitSet : value.getDimAndMemberMap().values()) {
                cnt += bitSet.cardinality();
            }
        }

        return cnt;
    }

    public long getDataReportDataCnt() {
        return dataIdList.size();
    }

    public List<Long> listDimensionId() {
        return new ArrayList<>(dimensionMap.keySet());
    }

    public T find(DimensionInfoBean dimensionInfo) {
        BitSet bitSet = combine(dimensionInfo);
        if (bitSet == null) {
            return null;
        }
        // The lowest set bit is the earliest-added matching data id.
        int idx = bitSet.nextSetBit(0);
        if (idx != -1) {
            return dataIdList.get(idx);
        }
        return null;
    }

    public List<T> findList(DimensionInfoBean dimensionInfo) {
        BitSet bitSet = combine(dimensionInfo);
        int idx = 0;
        List<T> resultList = new LinkedList<>();
        if (bitSet == null) {
            return resultList;
        }
        for (int i = bitSet.nextSetBit(idx); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            T data = dataIdList.get(i);
            resultList.add(data);
        }

        return resultList;
    }

    private BitSet combine(DimensionInfoBean dimensionInfo) {
        BitSet bitSet = new BitSet(dataCnt);
        for (int i = 0; i < dimensionInfo.getDimensionIdList().size(); i++) {
            Long dimensionId = dimensionInfo.getDimensionIdList().get(i);
            // Query members are parsed from their string form, so any value that prints as a long
            // can match.
            Long memberId = Long.valueOf(dimensionInfo.getMemberIdList().get(i).toString());
            MapNode node = dimensionMap.get(dimensionId);
            if (node == null) {
                return null;
            }
            BitSet curBitSet = node.getDimAndMemberMap().get(memberId);

            if (curBitSet == null) {
                return null;
            }

            // The first bitmap is ORed into a fresh set so that the later and calls never alter
            // the stored bitmaps. For example, d0 (A=1,B=2) and d1 (A=1,B=3) give A/1={0,1} and
            // B/2={0}, so the query A=1,B=2 yields d0. An empty query yields an empty set.
            if (i == 0) {
                bitSet.or(curBitSet);
            } else {
                bitSet.and(curBitSet);
            }
        }

        return bitSet;
    }
}
