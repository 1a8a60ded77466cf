/*
 * Describes how one value dimension of an opening-value rule is matched: the business entity, the
 * dimension id and name, the mapping relation, one or two business fields with their display
 * names, the match property and an optional dimension-member mapping id. OpeningValueRuleDTO keeps
 * a list of these, and this class only stores values.
 */
package kd.tmc.cff.business.dto.opening;

import java.io.Serializable;

public class OpeningMatchRuleDTO implements Serializable {
    /**
     * Fixed serialization id; changing it stops earlier serialized forms from deserializing.
     */
    private static final long serialVersionUID = 3764044674406633323L;
    /**
     * 业务实体标识
     */
    private String entityType;

    /**
     * 取值维度
     */
    private Long dimId;

    /**
     * 取值维度名称
     */
    private String dimName;

    /**
     * 维度映射规则
     */
    private String mapRelation;

    /**
     * 业务字段
     */
    private String businessField;

    /**
     * 业务字段名称
     */
    private String businessFieldName;

    /**
     * 匹配属性
     */
    private String matchProp;

    /**
     * 第二个业务字段
     */
    private String secondBusinessField;

    /**
     * 第二个业务字段名称
     */
    private String secondBusinessFieldName;

    /**
     * 维度成员映射
     */
    private Long dimMemberMapId;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    /**
     * mapRelation is kept as a plain String, and nothing in this class interprets it.
     */
    public String getMapRelation() {
        return mapRelation;
    }

    public void setMapRelation(String mapRelation) {
        this.mapRelation = mapRelation;
    }

    public String getBusinessField() {
        return businessField;
    }

    public void setBusinessField(String businessField) {
        this.businessField = businessField;
    }

    public String getMatchProp() {
        return matchProp;
    }

    public void setMatchProp(String matchProp) {
        this.matchProp = matchProp;
    }

    /**
     * The second business field and its name are set independently of the first. Either may be
     * null, and nothing here checks them against businessField.
     */
    public String getSecondBusinessField() {
        return secondBusinessField;
    }

    public void setSecondBusinessField(String secondBusinessField) {
        this.secondBusinessField = secondBusinessField;
    }

    /**
     * This is an id reference, not the mapping itself, and it may be null.
     */
    public Long getDimMemberMapId() {
        return dimMemberMapId;
    }

    public void setDimMemberMapId(Long dimMemberMapId) {
        this.dimMemberMapId = dimMemberMapId;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getBusinessFieldName() {
        return businessFieldName;
    }

    public void setBusinessFieldName(String businessFieldName) {
        this.businessFieldName = businessFieldName;
    }

    public String getSecondBusinessFieldName() {
        return secondBusinessFieldName;
    }

    public void setSecondBusinessFieldName(String secondBusinessFieldName) {
        this.secondBusinessFieldName = secondBusinessFieldName;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
