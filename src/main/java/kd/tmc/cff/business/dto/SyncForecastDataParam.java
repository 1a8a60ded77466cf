/*
 * Holds the inputs for syncing forecast data: a date range, subject, prediction model,
 * organization and source id lists, a system id, a fetch log and an overwrite switch. Every setter
 * returns this, so the object is built by chaining calls, and toString renders the fields for
 * logging.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;

/**
 * 参数
 */
public class SyncForecastDataParam implements Serializable {
	private static final long serialVersionUID = 7972189449704225840L;
	private Date beginDate;
	private Date endDate;
	private List<Long> subjects;

	private List<Long> predictionModels;
	/**
	 * Starts null here, so code that writes to the log needs one set first.
	 */
	private FetchDataLogBean fetchDataLog;
	/**
	 * A Long, so an unset system reads as null rather than zero.
	 */
	private Long systemId;

	private List<Long> orgIds;

	private List<String> sourceBillIds; //数据来源

	/**
	 * 增量更新，覆盖已有数据
	 */
	private boolean coverUpdate = false;

	public Long getSystemId() {
		return systemId;
	}

	public SyncForecastDataParam setSystemId(Long systemId) {
		this.systemId = systemId;
		return this;
	}

	public Date getBeginDate() {
		return beginDate;
	}
	public SyncForecastDataParam setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
		return this;
	}
	public Date getEndDate() {
		return endDate;
	}
	public SyncForecastDataParam setEndDate(Date endDate) {
		this.endDate = endDate;
		return this;
	}
	public List<Long> getSubjects() {
		return subjects;
	}
	public SyncForecastDataParam setSubjects(List<Long> subjects) {
		this.subjects = subjects;
		return this;
	}
	public List<Long> getPredictionModels() {
		return predictionModels;
	}
	public SyncForecastDataParam setPredictionModels(List<Long> predictionModels) {
		this.predictionModels = predictionModels;
		return this;
	}



	public FetchDataLogBean getFetchDataLog() {
		return fetchDataLog;
	}

	public SyncForecastDataParam setFetchDataLog(FetchDataLogBean fetchDataLog) {
		this.fetchDataLog = fetchDataLog;
		return this;
	}


	public List<Long> getOrgIds() {
		return orgIds;
	}

	public SyncForecastDataParam setOrgIds(List<Long> orgIds) {
		this.orgIds = orgIds;
		return this;
	}


	public List<String> getSourceBillIds() {
		return sourceBillIds;
	}

	public SyncForecastDataParam setSourceBillIds(List<String> sourceBillIds) {
		this.sourceBillIds = sourceBillIds;
		return this;
	}

	public boolean isCoverUpdate() {
		return coverUpdate;
	}

	/**
	 * Off by default; only an explicit setCoverUpdate(true) turns it on.
	 */
	public SyncForecastDataParam setCoverUpdate(boolean coverUpdate) {
		this.coverUpdate = coverUpdate;
		return this;
	}

	/**
	 * Lists every field except systemId, so two params that differ only in system print the same
	 * text.
	 */
	@Override
	public String toString() {
		return "SyncForecastDataParam{" +
				"beginDate=" + beginDate +
				", endDate=" + endDate +
				", subjects=" + subjects +
				", predictionModels=" + predictionModels +
				", fetchDataLog=" + fetchDataLog +
				", orgIds =" + orgIds +
				", sourceBillIds =" + sourceBillIds +
				", coverUpdate =" + coverUpdate +
				'}';
	}
}
