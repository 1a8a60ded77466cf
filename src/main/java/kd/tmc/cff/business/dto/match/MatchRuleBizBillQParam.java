/*
 * Carries what is needed to query business bills for a match rule: the entity to query, a base
 * filter and the values each business property must take. Per-property lookup maps, keyed by
 * property name, give the property type, member mapping, assist-code property and allowed optional
 * member ids. Extra properties to select travel in otherQueryPropS. Every field starts null, so
 * callers set each map before use.
 */
package kd.tmc.cff.business.dto.match;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.common.enums.MatchPropType;

public class MatchRuleBizBillQParam implements Serializable {

	private String entityType;
	private String baseCondition;
	/**
	 * Maps a business property name to the list of values accepted for it.
	 */
	private Map<String,List<Object>> bizPropNameAndVal;
	/**
	 * Says for each property whether it is a field or an expression, as MatchMapping does.
	 */
	private Map<String, MatchPropType> bizPropAndPropType;
	private List<String> otherQueryPropS;
	/**
	 * Unlike BillMatchRule elsewhere in this package, the rule here is a MatchRuleDTO.
	 */
	private MatchRuleDTO matchRule;
	private FundPlanSystem fundPlanSystem;
	/**
	 * This map and the next two are keyed by business property name like bizPropNameAndVal. One
	 * name therefore looks up its member mapping, its assist property and its optional member ids.
	 */
	private Map<String,DimMemberMapping> bizPropAndDimMemberMapping;
	private Map<String,String> bizPropAndAssistBizProp;
	private Map<String, List<Long>> bizPropDimMemberMappingOptionalValMap;
	
	public String getEntityType() {
		return entityType;
	}
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
	public String getBaseCondition() {
		return baseCondition;
	}
	public void setBaseCondition(String baseCondition) {
		this.baseCondition = baseCondition;
	}
	public Map<String, List<Object>> getBizPropNameAndVal() {
		return bizPropNameAndVal;
	}
	public void setBizPropNameAndVal(Map<String, List<Object>> bizPropNameAndVal) {
		this.bizPropNameAndVal = bizPropNameAndVal;
	}

	public Map<String, MatchPropType> getBizPropAndPropType() {
		return bizPropAndPropType;
	}
	public void setBizPropAndPropType(Map<String, MatchPropType> bizPropAndPropType) {
		this.bizPropAndPropType = bizPropAndPropType;
	}
	public List<String> getOtherQueryPropS() {
		return otherQueryPropS;
	}
	public void setOtherQueryPropS(List<String> otherQueryPropS) {
		this.otherQueryPropS = otherQueryPropS;
	}

	public Map<String, DimMemberMapping> getBizPropAndDimMemberMapping() {
		return bizPropAndDimMemberMapping;
	}

	public void setBizPropAndDimMemberMapping(Map<String, DimMemberMapping> bizPropAndDimMemberMapping) {
		this.bizPropAndDimMemberMapping = bizPropAndDimMemberMapping;
	}

	public Map<String, String> getBizPropAndAssistBizProp() {
		return bizPropAndAssistBizProp;
	}

	public void setBizPropAndAssistBizProp(Map<String, String> bizPropAndAssistBizProp) {
		this.bizPropAndAssistBizProp = bizPropAndAssistBizProp;
	}

	public Map<String, List<Long>> getBizPropDimMemberMappingOptionalValMap() {
		return bizPropDimMemberMappingOptionalValMap;
	}

	public void setBizPropDimMemberMappingOptionalValMap(Map<String, List<Long>> bizPropDimMemberMappingOptionalValMap) {
		this.bizPropDimMemberMappingOptionalValMap = bizPropDimMemberMappingOptionalValMap;
	}

	public MatchRuleDTO getMatchRule() {
		return matchRule;
	}
	public void setMatchRule(MatchRuleDTO matchRule) {
		this.matchRule = matchRule;
	}
	public FundPlanSystem getFundPlanSystem() {
		return fundPlanSystem;
	}
	public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
		this.fundPlanSystem = fundPlanSystem;
	}
	
}
