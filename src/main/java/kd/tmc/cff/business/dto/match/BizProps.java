/*
 * Pairs a business field name with its value, plus the record id when the field is base data. The
 * two-argument constructor fills the field and value and leaves baseDataId null.
 */
package kd.tmc.cff.business.dto.match;

import java.io.Serializable;

public class BizProps implements Serializable{
	//创建构造函数
	public BizProps() {
	}
	public BizProps(String prop,Object value) {
		this.bizProp=prop;
		this.value=value;
	}
	//表体字段
	private String bizProp;
	//值
	private Object value;
	//基础资料时
	private Long baseDataId;

	
	
	public String getBizProp() {
		return bizProp;
	}
	public void setBizProp(String bizProp) {
		this.bizProp = bizProp;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public Long getBaseDataId() {
		return baseDataId;
	}
	public void setBaseDataId(Long baseDataId) {
		this.baseDataId = baseDataId;
	}
	@Override
	public String toString() {
		return "BizProps{" +
				"bizProp='" + bizProp + '\'' +
				", value=" + value + '\'' +
				", baseDataId=" + baseDataId +
				'}';
	}
}
