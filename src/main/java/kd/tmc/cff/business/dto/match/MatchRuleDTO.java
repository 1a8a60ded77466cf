/*
 * Holds one rule for matching a business bill against cash-flow detail records: the bill entity,
 * an optional extra condition, the entry whose rows are mapped, the list of bill-to-detail field
 * mappings, scope settings and flags, plus an optional subject-matching rule. It is a serializable
 * carrier that is filled through setters. Its only logic is in isBillHead, which compares the
 * entity type with the mapping entry, and getTureMatchProp, which looks up an entry-prefixed
 * property among the mappings.
 */
package kd.tmc.cff.business.dto.match;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * @description 业务单和现金流量明细匹配规则dto
 */
public class MatchRuleDTO implements Serializable {

    /**
     * 匹配规则id
     */
    private Long id;

    /**
     * 主数据id
     */
    private Long systemId;

    /**
     * 匹配规则名称
     */
    private String name;

    /**
     * 匹配规则编号
     */
    private String number;

    /**
     * 单据标识（业务单）
     */
    private String entityType;

    /**
     * 额外匹配条件
     */
    private String extraCondition;

    /**
     * 单据映射分录
     */
    private String mappingEntryNumber;

    /**
     * 业务单-现金流量明细映射
     */
    private List<MatchMapping> mappings;

    /**
     * 适用业务中心-取数用途
     */
    private String fetchPurpose;

    /**
     * 适用业务中心-适用条件
     */
    private String applyCondition;

    /**
     * 启用标识
     */
    private boolean enable;

    /**
     * 匹配规则标识
     */
    private boolean isMatchRule;

    /**
     * Optional linked subject-matching rule; nothing in this class reads it, so it may stay null.
     */
    private SubjectMatchRuleInfo subjectMatchRuleInfo;

    /**
     * 是否是单据头匹配<br>
     * 如果单据标识与单据分录相同，则为单据头，否则为分录
     * @return 是否单据头
     */
    public boolean isBillHead() {
        // Objects.equals treats two nulls as equal, so a rule with neither entityType nor
        // mappingEntryNumber set counts as a bill-head rule. With entityType "a" and
        // mappingEntryNumber "a_entry" it returns false.
        return Objects.equals(getEntityType(), getMappingEntryNumber());
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getExtraCondition() {
        return extraCondition;
    }

    public void setExtraCondition(String extraCondition) {
        this.extraCondition = extraCondition;
    }

    public List<MatchMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MatchMapping> mappings) {
        this.mappings = mappings;
    }

    public String getMappingEntryNumber() {
        return mappingEntryNumber;
    }

    public void setMappingEntryNumber(String mappingEntryNumber) {
        this.mappingEntryNumber = mappingEntryNumber;
    }

    public String getFetchPurpose() {
        return fetchPurpose;
    }

    public void setFetchPurpose(String fetchPurpose) {
        this.fetchPurpose = fetchPurpose;
    }

    public String getApplyCondition() {
        return applyCondition;
    }

    public void setApplyCondition(String applyCondition) {
        this.applyCondition = applyCondition;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isMatchRule() {
        return isMatchRule;
    }

    public void setMatchRule(boolean matchRule) {
        isMatchRule = matchRule;
    }

    public SubjectMatchRuleInfo getSubjectMatchRuleInfo() {
        return subjectMatchRuleInfo;
    }

    public void setSubjectMatchRuleInfo(SubjectMatchRuleInfo subjectMatchRuleInfo) {
        this.subjectMatchRuleInfo = subjectMatchRuleInfo;
    }

    /**
     * 获取带分录前缀（分录编号.业务属性）的匹配属性
     * @param nonEntrySignProp 业务属性
     * @param entryNumber 分录编号
     */
    public String getTureMatchProp(String nonEntrySignProp, String entryNumber) {
        // Builds the key entryNumber + "." + nonEntrySignProp, so "entry" and "amount" give
        // "entry.amount". It keeps the first non-null mapping whose bizProp equals that key and
        // returns its bizProp, which is therefore equal to the built key. If no mapping matches,
        // get() throws NoSuchElementException. A null mappings list, or a null bizProp on a
        // non-null mapping, throws NullPointerException.
        return mappings.stream().filter(Objects::nonNull)
                .filter(o -> o.getBizProp().equals(String.format("%s.%s", entryNumber, nonEntrySignProp)))
                .findFirst().get().getBizProp();
    }

    @Override
    public String toString() {
        // Prints only systemId, name and number, under the label BillMatchRule.
        return "BillMatchRule{" +
                "systemId=" + systemId +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
}
