/*
 * Pairs a dimension with the value found for it during matching, and keeps the source text or
 * base-data id the value came from and whether an empty value may be skipped. All constructors
 * delegate to the five-argument one, which also sets the matched flag from the value.
 */
package kd.tmc.cff.business.dto.match;

import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 匹配值
 */
public class MatchValue {

    /**
     * 属性
     */
    private Dimension dimension;

    /**
     * 如果匹配的值为空，是否跳过赋值该属性（设置为跳过时，该属性与其他维度匹配组成的原始值无交集）
     */
    private boolean skipIfEmpty;

    /**
     * 匹配值
     */
    private Object matchValue;

    /**
     * 源匹配值
     */
    private String originalValue;

    /**
     * 源基础资料id
     */
    private Long originalBaseDataId;

    /**
     * 是否可以已匹配
     */
    private boolean matched;

    /**
     * The shorter constructors fill omitted arguments with an empty originalValue, a null
     * originalBaseDataId and skipIfEmpty set to false.
     */
    public MatchValue(Dimension dimension, Object matchValue) {
        this(dimension, matchValue, "");
    }

    public MatchValue(Dimension dimension, Object matchValue, String originalValue) {
        this(dimension, matchValue, originalValue, null, false);
    }

    /**
     * With this overload and the next, the caller chooses skipIfEmpty while originalValue stays
     * empty.
     */
    public MatchValue(Dimension dimension, Object matchValue, boolean skipIfEmpty) {
        this(dimension, matchValue, "", null, skipIfEmpty);
    }

    public MatchValue(Dimension dimension, Object matchValue, Long originalBaseDataId, boolean skipIfEmpty) {
        this(dimension, matchValue, "", originalBaseDataId, skipIfEmpty);
    }

    public MatchValue(Dimension dimension, Object matchValue, String originalValue, Long originalBaseDataId, boolean skipIfEmpty) {
        this.dimension = dimension;
        this.matchValue = matchValue;
        this.skipIfEmpty = skipIfEmpty;
        // matched starts as EmptyUtil.isNoEmpty(matchValue). setMatchValue does not recompute it,
        // so callers that replace the value must call setMatched themselves.
        this.matched = EmptyUtil.isNoEmpty(matchValue);
        this.originalValue = originalValue;
        this.originalBaseDataId = originalBaseDataId;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Object getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(Object matchValue) {
        this.matchValue = matchValue;
    }

    public boolean isSkipIfEmpty() {
        return skipIfEmpty;
    }

    public void setSkipIfEmpty(boolean skipIfEmpty) {
        this.skipIfEmpty = skipIfEmpty;
    }

    /**
     * Returns the negation of skipIfEmpty, so it is true for values built without a skipIfEmpty
     * argument.
     */
    public boolean isNotSkipIfEmpty() {
        return !skipIfEmpty;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public Long getOriginalBaseDataId() {
        return originalBaseDataId;
    }

    public void setOriginalBaseDataId(Long originalBaseDataId) {
        this.originalBaseDataId = originalBaseDataId;
    }
}
