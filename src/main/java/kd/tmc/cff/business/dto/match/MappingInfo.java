/*
 * Holds a main system id, an assist system id and a member id for one mapping entry. All three
 * start null and are plain get/set values.
 */
package kd.tmc.cff.business.dto.match;

import java.io.Serializable;

/**
 * 映射中主辅体系信息
 */
public class MappingInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long mainId;
	private Long assistId;
	private Long memberId;

	public Long getMainId() {
		return mainId;
	}

	public void setMainId(Long mainId) {
		this.mainId = mainId;
	}

	public Long getAssistId() {
		return assistId;
	}

	public void setAssistId(Long assistId) {
		this.assistId = assistId;
	}

	public Long getMemberId() {
		return memberId;
	}

	public void setMemberId(Long memberId) {
		this.memberId = memberId;
	}
}
