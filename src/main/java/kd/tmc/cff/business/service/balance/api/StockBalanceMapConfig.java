/*
 * Describes how a source entity maps onto balance data: which of its fields hold the organization,
 * currency, business date and amount, plus extra dimension fields paired with balance fields. It
 * also holds a filter, the entry that receives balances, and an optional plugin. The
 * group-property helpers turn this into lists of grouping keys. One list uses the source's own
 * field names and the other uses fixed org and currency names, and both end with the dimension
 * balance fields in insertion order.
 */
package kd.tmc.cff.business.service.balance.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class StockBalanceMapConfig implements Serializable {

    private Long id;
    /**
     * 目标实体标识
     */
    private String billEntity;
    /**
     * 组织(org属性)
     */
    private String orgProp;
    /**
     * 币别(currency属性)
     */
    private String currencyProp;
    /**
     * 业务日期(bizdate属性)
     */
    private String bizDateProp;
    /**
     * 金额属性
     */
    private String balanceProp;

    /**
     * 维度字段：映射字段 -> 对应的余额字段
     */
    private final Map<String, String> dimenProps = new LinkedHashMap<>(8);

    /**
     * 过滤条件
     */
    private QFilter billFilter;

    /**
     * 将余额数据追加到单据里的分录标识
     */
    private String billBalEntity;

    private String dataPlugin;

    /**
     * A later call with the same dimension field replaces its balance field but keeps its original
     * position, since the map is a LinkedHashMap.
     */
    public void addDimenProp(String dimProp, String balProp) {
        dimenProps.put(dimProp, balProp);
    }

    /**
     * Keys are orgProp, currencyProp, then each dimension's balance field, so two dimensions give
     * a list of 4 entries.
     */
    public List<String> getGroupProps() {
        // 按组织、币别及维度字段分组
        List<String> groupProps = new ArrayList<>(2 + getDimenProps().size());
        groupProps.add(getOrgProp());
        groupProps.add(getCurrencyProp());
        groupProps.addAll(getDimenProps().values());

        return groupProps;
    }

    public List<String> getStockBalanceGroupProps() {
        // 按固定的org、currency字段及维度字段分组
        List<String> groupProps = new ArrayList<>(2 + getDimenProps().size());
        groupProps.add("org");
        groupProps.add("currency");
        groupProps.addAll(getDimenProps().values());

        return groupProps;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public StockBalanceMapConfig setBillEntity(String billEntity) {
        this.billEntity = billEntity;
        return this;
    }

    public String getOrgProp() {
        return orgProp;
    }

    public StockBalanceMapConfig setOrgProp(String orgProp) {
        this.orgProp = orgProp;
        return this;
    }

    public String getCurrencyProp() {
        return currencyProp;
    }

    public StockBalanceMapConfig setCurrencyProp(String currencyProp) {
        this.currencyProp = currencyProp;
        return this;
    }

    public String getBizDateProp() {
        return bizDateProp;
    }

    public StockBalanceMapConfig setBizDateProp(String bizDateProp) {
        this.bizDateProp = bizDateProp;
        return this;
    }

    /**
     * The amount field may be a query expression with an alias: for "amt as bal" this returns
     * "bal", the column name in the result, while getQueryBalanceProp returns the whole expression
     * for the select. balanceProp must be set, since contains is called on it.
     */
    public String getBalanceProp() {
        if (balanceProp.contains(" as ")) {
            String[] split = balanceProp.split(" as ");
            return split[1].trim();
        }
        return balanceProp;
    }

    public String getQueryBalanceProp() {
        return this.balanceProp;
    }

    public StockBalanceMapConfig setBalanceProp(String balanceProp) {
        this.balanceProp = balanceProp;
        return this;
    }

    /**
     * Returns the live map, so changes made by callers also change this config's grouping keys.
     */
    public Map<String, String> getDimenProps() {
        return dimenProps;
    }

    public QFilter getBillFilter() {
        return billFilter;
    }

    public StockBalanceMapConfig setBillFilter(QFilter billFilter) {
        this.billFilter = billFilter;
        return this;
    }

    public String getBillBalEntity() {
        return billBalEntity;
    }

    public StockBalanceMapConfig setBillBalEntity(String billBalEntity) {
        this.billBalEntity = billBalEntity;
        return this;
    }

    public String getDataPlugin() {
        return dataPlugin;
    }

    public StockBalanceMapConfig setDataPlugin(String dataPlugin) {
        this.dataPlugin = dataPlugin;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
