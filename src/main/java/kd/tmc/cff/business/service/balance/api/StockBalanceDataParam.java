/*
 * Query conditions handed to a balance data plugin: a date range, the organization and currency
 * ids to include, and the mapping config that names the target entity and its fields.
 */
package kd.tmc.cff.business.service.balance.api;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Setters return this so conditions can be chained, and the lists are stored by reference as
 * passed in.
 */
public class StockBalanceDataParam implements Serializable {

    /**
     * 开始日期
     */
    private Date beginDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 组织
     */
    private List<Long> orgIds;

    /**
     * 币别
     */
    private List<Long> currencyIds;

    /**
     * 配置
     */
    private StockBalanceMapConfig config;

    public Date getBeginDate() {
        return beginDate;
    }

    public StockBalanceDataParam setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public StockBalanceDataParam setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    /**
     * The config supplies the entity, field names and filter a plugin needs to build its query and
     * to shape the DataSet it returns.
     */
    public StockBalanceMapConfig getConfig() {
        return config;
    }

    public StockBalanceDataParam setConfig(StockBalanceMapConfig config) {
        this.config = config;
        return this;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public StockBalanceDataParam setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public StockBalanceDataParam setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
        return this;
    }
}
