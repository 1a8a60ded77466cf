/*
 * Keeps a many-to-many index from keys to values. Each distinct value gets a fixed integer slot in
 * valueIndex and valueList, and each key owns a BitSet whose set bits mark the slots of its
 * values. Lookups by a set of keys AND those bitsets together and map the surviving bit positions
 * back through valueList, so results come out in the order the values were first added. Removal
 * only clears bits, and slots and valueList entries stay until clear resets everything.
 */
package kd.tmc.cff.business.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * BitMap
 */
public class BitMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 值与索引的映射
     */
    private final Map<V, Integer> valueIndex;
    /**
     * 按索引顺序存放
     */
    private final List<V> valueList;
    /**
     * bitmap初始容量
     */
    private final int capacity;
    /**
     * key: value的位图
     * 实时过滤得到value
     * 单独存储value
     */
    private final Map<K, BitSet> bitSetMap;
    /**
     * 下一个可用索引
     */
    private int currentIndex;

    public BitMap() {
        this(16);
    }

    /**
     * capacity only presizes the value map, the value list and every new key BitSet; BitSet and
     * the collections still grow past it.
     */
    public BitMap(int capacity) {
        this.capacity = capacity;
        this.valueIndex = new HashMap<>(capacity);
        this.bitSetMap = new HashMap<>(16);
        this.valueList = new ArrayList<>(capacity);
        this.currentIndex = 0;
    }

    /**
     * 添加一个Key和值
     *
     * @param k key
     * @param v 值
     */
    public void addValue(K k, V v) {
        // Empty keys or values are dropped silently, so they can never be found later.
        if (EmptyUtil.isEmpty(v)) {
            return;
        }
        if (EmptyUtil.isEmpty(k)) {
            return;
        }

        // 如果值不存在，那么需要重新构建一个索引
        Integer i = valueIndex.get(v);
        // A new value takes the next slot, keeping valueList.get(i) equal to the value whose index
        // is i. Slots are never reused, so after adding X and then Y, X is slot 0 and Y is slot 1
        // for good.
        if (Objects.isNull(i)) {
            //值不存在
            i = currentIndex;
            currentIndex++;
            valueIndex.put(v, i);
            valueList.add(v);
        }

        BitSet bitSet = bitSetMap.computeIfAbsent(k, s -> new BitSet(capacity));
        bitSet.set(i);
    }

    /**
     * 添加一个key集合对应一个value
     *
     * @param keys key集合
     * @param v    值
     */
    public void addValue(Set<K> keys, V v) {
        for (K k : keys) {
            addValue(k, v);
        }
    }

    /**
     * 获取一个Value对应的Key
     *
     * @param v 值
     * @return key集合
     */
    public Set<K> getKeys(V v) {
        // Scans every key's bitset, so the cost grows with the number of keys, not with the number
        // of matches.
        Integer integer = valueIndex.get(v);
        if (Objects.isNull(integer)) {
            return new HashSet<>(8);
        }
        if (integer < 0) {
            throw new KDBizException("value: " + v + " is not exists");
        }

        Set<K> keys = new HashSet<>(16);
        for (Map.Entry<K, BitSet> entry : bitSetMap.entrySet()) {
            BitSet bitSet = entry.getValue();
            if (bitSet.get(integer)) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    /**
     * 批量移除数据
     *
     * @param keys 需要移除的key集合
     * @param v    需要移除的值
     * @return 是否有任意一个key执行了删除
     */
    public boolean removeAll(Set<K> keys, V v) {
        boolean result = false;
        for (K k : keys) {
            boolean remove = remove(k, v);
            result = result || remove;
        }
        return result;
    }

    /**
     * 移除key对应的值，将该key位图中值的索引位更新为0
     *
     * @param k 待移除的key
     * @param v 待移除的值
     * @return 是否需要执行删除操作
     */
    public boolean remove(K k, V v) {
        if (EmptyUtil.isEmpty(v)) {
            return false;
        }
        if (EmptyUtil.isEmpty(k)) {
            return false;
        }

        Integer integer = valueIndex.get(v);
        if (Objects.isNull(integer)) {
            //值不存在
            return false;
        }

        BitSet bitSet = bitSetMap.get(k);
        //判断该key的位图是否存在
        if (Objects.isNull(bitSet)) {
            return false;
        }
        //更新为0索引
        bitSet.set(integer, false);
        // Returns true whenever the key has a bitmap and the value is known, even if that bit was
        // already clear.
        return true;
    }

    /**
     * 按照Key查询唯一值
     */
    public V findOne(K key) {
        return findOne(Collections.singleton(key));
    }

    /**
     * 按照Key集合查询交叉值
     */
    public V findOne(Set<K> keys) {
        // The first set bit is the lowest slot, so the earliest-added common value wins: with
        // a→{X,Y} and b→{Y}, findOne({a,b}) yields Y and findOne(a) yields X.
        BitSet bitSet = getBitSet(keys);
        if (bitSet == null) {
            return null;
        }
        int idx = bitSet.nextSetBit(0);
        if (idx != -1) {
            return valueList.get(idx);
        }
        return null;
    }


    /**
     * 按照Key集合查询交叉到的值集合
     *
     * @param keys key
     * @return 值
     */
    public List<V> findList(Set<K> keys) {
        BitSet bitSet = getBitSet(keys);
        int idx = 0;
        List<V> resultList = new LinkedList<>();
        if (bitSet == null) {
            return resultList;
        }

        for (int i = bitSet.nextSetBit(idx); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            V data = valueList.get(i);
            resultList.add(data);
        }
        return resultList;
    }

    /**
     * 按照Key集合查询交叉到的值集合
     *
     * @param keys key集合
     */
    public Set<V> findSet(Set<K> keys) {
        BitSet bitSet = getBitSet(keys);
        int idx = 0;
        Set<V> results = new HashSet<>(16);
        if (bitSet == null) {
            return results;
        }

        for (int i = bitSet.nextSetBit(idx); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            V data = valueList.get(i);
            results.add(data);
        }
        return results;
    }

    /**
     * 获取所有值
     */
    public Set<V> values() {
        // Built from valueList, so values whose bits were all cleared by remove are still
        // returned.
        return new HashSet<>(valueList);
    }

    /**
     * Stays false even after every bit has been removed, because only clear empties valueList.
     */
    public boolean isEmpty() {
        return EmptyUtil.isEmpty(valueList);
    }

    /**
     * Returns null when any non-empty key has no bitmap, otherwise the intersection. An empty key
     * set, or one holding only empty keys, gives an empty BitSet rather than null.
     */
    private BitSet getBitSet(Set<K> keys) {
        BitSet bitSet = new BitSet(capacity);
        BitSet currentBitSet = null;
        boolean first = false;
        for (K k : keys) {
            if (EmptyUtil.isEmpty(k)) {
                continue;
            }

            if (currentBitSet == null) {
                //代表首次执行时执行
                first = true;
            }
            currentBitSet = bitSetMap.get(k);
            if (currentBitSet == null) {
                //只要有其中一个Key没找到，那么则不会存在结果
                return null;
            }
            // The first bitmap is copied into the fresh BitSet with or, so the later and calls
            // change only that copy and never the stored per-key bitmaps.
            if (first) {
                //业务兼容第一次数据
                bitSet.or(currentBitSet);
                first = false;
                continue;
            }
            bitSet.and(currentBitSet);
        }
        return bitSet;
    }

    /**
     * 移除所有
     */
    public void clear() {
        this.valueIndex.clear();
        this.bitSetMap.clear();
        this.valueList.clear();
        this.currentIndex = 0;
    }
}
