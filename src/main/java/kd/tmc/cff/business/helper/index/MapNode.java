/*
 * Stores, for one dimension, a map from member id to a bitmap of data indices. addData sets the
 * given index in that member's BitSet and creates the BitSet on first use.
 */
package kd.tmc.cff.business.helper.index;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class MapNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<Long, BitSet> dimAndMemberMap;

    private final int dataCnt;

    public MapNode(int dataCnt) {
        this.dataCnt = dataCnt;
        this.dimAndMemberMap = new HashMap<>(8);
    }

    public Map<Long, BitSet> getDimAndMemberMap() {
        return dimAndMemberMap;
    }

    public void setDimAndMemberMap(Map<Long, BitSet> dimAndMemberMap) {
        this.dimAndMemberMap = dimAndMemberMap;
    }

    public void addData(Long memberId, Integer idx) {
        // dataCnt is only an initial size hint, because BitSet grows when idx is beyond it. idx
        // must be non-negative.
        BitSet bitSet = dimAndMemberMap.computeIfAbsent(memberId, key -> new BitSet(dataCnt));
        bitSet.set(idx);

    }

}
