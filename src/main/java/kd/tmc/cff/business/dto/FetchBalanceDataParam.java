/*
 * Holds the inputs for a balance fetch: a date range, organization and config id lists, and a
 * fetch log bean. Every setter returns this, so a caller can chain them when building the
 * parameter.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;

/**
 * 抓取余额输入参数
 */
public class FetchBalanceDataParam implements Serializable {

	private Date beginDate;
	private Date endDate;
	private List<Long> orgIds;
	private List<Long> configIds;
	/**
	 * Created eagerly so getFetchDataLog returns a bean without any setup; only
	 * setFetchDataLog(null) makes it null.
	 */
	private FetchDataLogBean fetchDataLog = new FetchDataLogBean();

	public Date getBeginDate() {
		return beginDate;
	}
	public FetchBalanceDataParam setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
		return this;
	}
	public Date getEndDate() {
		return endDate;
	}
	public FetchBalanceDataParam setEndDate(Date endDate) {
		this.endDate = endDate;
		return this;
	}
	public List<Long> getConfigIds() {
		return configIds;
	}
	public FetchBalanceDataParam setConfigIds(List<Long> configIds) {
		this.configIds = configIds;
		return this;
	}
	public List<Long> getOrgIds() {
		return orgIds;
	}
	public FetchBalanceDataParam setOrgIds(List<Long> orgIds) {
		this.orgIds = orgIds;
		return this;
	}

	public FetchDataLogBean getFetchDataLog() {
		return fetchDataLog;
	}

	public FetchBalanceDataParam setFetchDataLog(FetchDataLogBean fetchDataLog) {
		this.fetchDataLog = fetchDataLog;
		return this;
	}
}
