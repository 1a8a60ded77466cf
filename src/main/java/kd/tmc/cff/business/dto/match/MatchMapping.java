/*
 * Describes how one business field maps to one forecast-system dimension. It gives the field or
 * expression to read, an optional assist-code field, the match type, the member mapping to apply,
 * whether empty values are skipped and a default member. BillMatchRule holds a list of these and
 * looks them up by bizProp.
 */
package kd.tmc.cff.business.dto.match;

import java.io.Serializable;

import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.common.enums.ControlMatchType;
import kd.tmc.cff.common.enums.MatchPropType;

public class MatchMapping implements Serializable {

    private static final long serialVersionUID = -2529903101950006522L;
    /**
     * Id of the dimension this mapping fills.
     */
    private Long dimId;
	//表体字段
	private String bizProp;
	//助记码字段名称
	private String assistBizProp;
	//匹配类型
	private ControlMatchType matchType;
	//映射
	private DimMemberMapping dimMapping;
	//是否跳过空值
	private boolean skipNullVal;
	//匹配类型是字段还是表达式
	private MatchPropType matchPropType;
	//默认成员
	private Long defMember;
	
	public Long getDimId() {
		return dimId;
	}
	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}
	/**
	 * BillMatchRule.getTureMatchProp compares this value with entry.prop paths, so a mapping for
	 * an entry field is found there only if the value carries the entry prefix.
	 */
	public String getBizProp() {
		return bizProp;
	}
	public void setBizProp(String bizProp) {
		this.bizProp = bizProp;
	}
	public String getAssistBizProp() {
		return assistBizProp;
	}
	public void setAssistBizProp(String assistBizProp) {
		this.assistBizProp = assistBizProp;
	}

	public DimMemberMapping getDimMapping() {
		return dimMapping;
	}
	public void setDimMapping(DimMemberMapping dimMapping) {
		this.dimMapping = dimMapping;
	}
	public boolean isSkipNullVal() {
		return skipNullVal;
	}
	public void setSkipNullVal(boolean skipNullVal) {
		this.skipNullVal = skipNullVal;
	}
	public ControlMatchType getMatchType() {
		return matchType;
	}
	public void setMatchType(ControlMatchType matchType) {
		this.matchType = matchType;
	}

	public MatchPropType getMatchPropType() {
		return matchPropType;
	}

	public void setMatchPropType(MatchPropType matchPropType) {
		this.matchPropType = matchPropType;
	}

	public Long getDefMember() {
		return defMember;
	}

	public void setDefMember(Long defMember) {
		this.defMember = defMember;
	}
}
