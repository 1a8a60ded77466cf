/*
 * A forecast body system (cff_bodysysmanage) with all its dimensions: the main dimensions of
 * cff_dimension and the detail dimensions (type DETAILDIM) of cff_detailplanfields.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.period.ReportPeriodType;
import kd.tmc.cff.common.enums.DimensionType;

/**
 * Keeps the header fields plus one flat dimList in which main and detail dimensions sit together.
 * The query methods below split that list by DimensionType on every call rather than keeping
 * separate lists.
 */
public class FundPlanSystem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long orgId;
    private Long currencyId;
    private String currencyName;
    private Long exchangeRateId;
    private boolean enable;
    private String shrekKey;
    /**
     * Starts as an empty list, so the stream queries below return empty results on a fresh
     * instance.
     */
    private List<Dimension> dimList = new ArrayList<>();
    /**
     * No initializer, so this stays null until setReportTypeList is called.
     */
    private List<ReportPeriodType> reportTypeList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public Long getExchangeRateId() {
        return exchangeRateId;
    }

    public void setExchangeRateId(Long exchangeRateId) {
        this.exchangeRateId = exchangeRateId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }

    public List<ReportPeriodType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<ReportPeriodType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    /**
     * The main dimensions, i.e. every dimension that is not a detail dimension.
     */
    public List<Dimension> getMainDimList() {
        // A dimension whose dimType is null passes this filter, because null != DETAILDIM, so it
        // counts as a main dimension. Each call returns a new list, so changes to the result do
        // not reach dimList.
        return dimList.stream().filter(d -> d.getDimType() != DimensionType.DETAILDIM).collect(Collectors.toList());
    }

    public Dimension getMainDimensionByDimType(DimensionType dimType) {
        // Rebuilds the main list, then takes the first match in dimList order, or null when there
        // is none. Passing DETAILDIM always gives null, because those dimensions were filtered out
        // first.
        return getMainDimList().stream().filter(d -> d.getDimType() == dimType).findFirst().orElse(null);
    }

    public Dimension getMainDimensionByDimensionId(Long dimId) {
        // Objects.equals lets a null dimId match a main dimension whose id is also null. For
        // example, dimId 5 with main dimension ids [3, 5] returns the second dimension.
        return getMainDimList().stream().filter(d -> Objects.equals(d.getId(), dimId)).findFirst().orElse(null);
    }

    /**
     * The option dimensions (see DimensionType.isOptionDimension), in dimension order.
     */
    public List<Dimension> getOptionDimensionByDimType() {
        // The null check must come first because isOptionDimension is called on the type. Unlike
        // getMainDimList, this filter drops dimensions whose type is null. Detail dimensions are
        // not excluded by this method; isOptionDimension alone decides.
        return dimList.stream().filter(d -> d.getDimType() != null && d.getDimType().isOptionDimension())
                .collect(Collectors.toList());
    }
}
