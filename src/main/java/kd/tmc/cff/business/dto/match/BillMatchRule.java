/*
 * Holds one rule that matches a business entity to a forecast system. It keeps the entity type,
 * the filter conditions, the entry whose fields are mapped and a list of MatchMapping entries that
 * tie business fields to system dimensions. getTureMatchProp searches those mappings, and
 * isBillHead tells whether the mapped entry is the bill head itself.
 */
package kd.tmc.cff.business.dto.match;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class BillMatchRule implements Serializable {
	
	private Long id;
	
	private Long systemId;
	
	private String name;
	
	private String number;
	//实体
	private String entityType;
	//额外条件
	private String extraCondition;
	//可用的条件
	private String applyCondition;
	//映射
	private String mappingEntryNumber;
	//业务字段与预测体系字段
	private List<MatchMapping> mappings;
	//拉取用途
	private String fetchPurpose;
	
	private boolean enable;
	
	//是否是单据头
	public boolean isBillHead() {
		// True when the mapping entry number equals the entity type, meaning the mappings read
		// head fields. Two nulls also count as equal.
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

	public String getTureMatchProp(String nonEntrySignProp,String entryNumber) {
		// mappings must be set and must hold a match. The first mapping whose bizProp equals
		// entryNumber.nonEntrySignProp is returned; if none matches, get() throws
		// NoSuchElementException. For example, prop amount in entry e1 returns e1.amount.
		return mappings.stream().filter(Objects::nonNull).filter(o -> o.getBizProp().equals(String.format("%s.%s", entryNumber,nonEntrySignProp))).findFirst().get().getBizProp();
	}

	@Override
    public String toString() {
        // Only the system id, name and number are printed.
        return "BillMatchRule{" +
                "systemId=" + systemId +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
}
